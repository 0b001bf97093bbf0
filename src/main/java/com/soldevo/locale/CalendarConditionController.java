/*
 * Coordinates calendar conditions for the host: it validates and describes condition bundles,
 * builds CalendarCondition objects and keeps the state they read. onRequery starts a listening
 * span by creating a CalendarMonitor, a first CalendarEvents load and the current wall time.
 * Later, onIntentReceived swaps in any events the monitor reloaded in the background and refreshes
 * both clock values. stopListening ends the span and clears everything. These calls must run in
 * that order, because onRequery demands the fields be null and stopListening demands they be set.
 * Conditions read mEvents, mCurrentTimeMillis and mStartElapsedRealtime directly through package
 * access.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Time;

import com.soldevo.locale.ui.activities.CalendarConditionActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CalendarConditionController extends ConditionPlugin
{
    /**
     * Lazily created by getInstance; the package name from the first call is kept for all later
     * ones.
     */
    private static CalendarConditionController sInstance;
    private List<CalendarCondition> mConditionList;
    /**
     * Shared with every CalendarCondition; null outside the span from onRequery to stopListening.
     */
    CalendarEvents mEvents;
    private CalendarMonitor mCalendarMonitor;
    /**
     * Reused Time object for reading the wall clock; its null state is also checked to confirm
     * whether onRequery has run.
     */
    private Time mTimeScratchpad;
    /**
     * Wall time in milliseconds from the last onRequery or onIntentReceived; conditions match
     * events against it.
     */
    long mCurrentTimeMillis;
    /**
     * SystemClock.elapsedRealtime() taken alongside the wall time, used by conditions to compute
     * the remaining lookahead.
     */
    long mStartElapsedRealtime;

    private CalendarConditionController(String pluginPackageName)
    {
        super(pluginPackageName, CalendarConditionActivity.class.getName());
            mConditionList = null;
            mEvents = null;
            mCalendarMonitor = null;
            mTimeScratchpad = null;
    }

    /**
     * Builds a default bundle with all four string queries null and all-day events ignored. Its
     * six keys match the count checkBundle demands, and getBlurb renders the null queries as the
     * all-calendars and all-events texts.
     */
    public static Bundle createBundle(boolean ignoreFreeEvents)
    {
        Bundle bundle;
            bundle = new Bundle();
            bundle.putString("com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY", null);
            bundle.putString("com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY", null);
            bundle.putString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY", null);
            bundle.putString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE", null);
            bundle.putBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IS_IGNORE_FREE_EVENTS", ignoreFreeEvents);
            bundle.putBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IGNORE_ALL_DAY_EVENTS", true);
            return bundle;
    }

    public static synchronized CalendarConditionController getInstance(String packageName)
    {
        // Synchronizing on the class keeps two first calls from creating two instances.
        if(sInstance == null)
            sInstance = new CalendarConditionController(packageName);
        return sInstance;
    }

    public static String getBlurb(Context context, Bundle bundle)
    {
            if(context == null)
                throw new IllegalArgumentException("context cannot be null");
            if(bundle == null)
                throw new IllegalArgumentException("bundle cannot be null");
                
            String s;
            String calcache = bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY");
            s = bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY");
            String cacheBlurb;
            // The calendar name takes precedence over the account name: account "work" with a null
            // calendar shows "work", while calendar "home" shows "home" whatever the account. The
            // raw bundle text is shown, not the trimmed, lowercased form the condition uses.
            if(calcache == null && s == null)
                cacheBlurb = context.getString(R.string.calendar_blurb_all_calendars);
            else
            if(s != null)
                cacheBlurb = bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY");
            else
                cacheBlurb = bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY");
            String eventsBlurb = bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY");
            if(eventsBlurb == null)
                eventsBlurb = context.getString(R.string.calendar_blurb_all_events);

            return context.getString(R.string.calendar_blurb_format, cacheBlurb, eventsBlurb);
    }

    @Override
    public final void onIntentReceived(Context context, Intent intent)
    {
        // takeEventManager returns null when no background reload has finished since the last
        // take; in that case mEvents keeps the previous load.
        CalendarEvents calendarevents = mCalendarMonitor.takeEventManager();
        if(calendarevents != null)
            mEvents = calendarevents;
        // Passing the taken value rather than mEvents means a null leaves the current alarm alone
        // and only calls resetBaseline.
        mCalendarMonitor.reschedule(calendarevents);
        // Both clocks are refreshed together, so the lookahead (elapsed time) and the matching
        // time (wall time) describe the same moment.
        mStartElapsedRealtime = SystemClock.elapsedRealtime();
        mTimeScratchpad.setToNow();
        // Switching to the device's current timezone keeps the scratchpad in step with timezone
        // changes made after it was created.
        mTimeScratchpad.switchTimezone(Time.getCurrentTimezone());
        long l = mTimeScratchpad.toMillis(false);
        Logger.log("Current wall time is %d [milliseconds]", Long.valueOf(l));
        mCurrentTimeMillis = l;
    }

    @Override
    public final void onRequery(Context context, List conditionList)
    {
        long l;
            // Every field must be null, meaning this is the first requery or stopListening has run
            // since the last one; a second call without stopListening throws
            // IllegalStateException.
            if(mConditionList!= null)
                throw new IllegalStateException("instances is not null");
            if(mCalendarMonitor != null)
                throw new IllegalStateException("Calendar monitor is not null");
            if(mEvents != null)
                throw new IllegalStateException("Events is not null");
            if(this.mTimeScratchpad != null)
                throw new IllegalStateException("mTimeScratchpad is not null");
        
            ArrayList list= new ArrayList(conditionList.size());

            // Copies and casts each state; any element that is not a CalendarCondition raises
            // ClassCastException. The copy is wrapped as unmodifiable below.
            for(Iterator iterator = conditionList.iterator(); iterator.hasNext(); list.add((CalendarCondition)(ConditionState)iterator.next()));

            mConditionList = Collections.unmodifiableList(list);
            mTimeScratchpad = new Time();
            // The monitor's constructor registers its receivers and content observer, so the
            // monitor must exist before the first reschedule.
            mCalendarMonitor = new CalendarMonitor(context);
            mStartElapsedRealtime = SystemClock.elapsedRealtime();
            mTimeScratchpad.setToNow();
            mTimeScratchpad.switchTimezone(Time.getCurrentTimezone());
            l = mTimeScratchpad.toMillis(false);
            Object args[] = new Object[1];
            args[0] = Long.valueOf(l);
            mCurrentTimeMillis = l;
            // The first load runs on this thread; later loads come from the monitor's reloader and
            // are collected in onIntentReceived.
            mEvents = new CalendarEvents(context, mStartElapsedRealtime, mCurrentTimeMillis);
            // Arms the alarm for this first load.
            mCalendarMonitor.reschedule(mEvents);
    }

    @Override
    public final void checkBundle(Bundle bundle)
        throws BundleException
    {
            super.checkBundle(bundle);
            // Five extras are required by presence. The all-day extra is enforced below by its
            // boolean check, which also rejects it when missing.
            if(!bundle.containsKey("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IS_IGNORE_FREE_EVENTS"))
                throw new BundleException(String.format("Bundle must contain extra %s", new Object[] {
                    "com.soldevo.locale.condition.calendar.extra.BOOLEAN_IS_IGNORE_FREE_EVENTS"
                }));
            if(!bundle.containsKey("com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY"))
                throw new BundleException(String.format("Bundle must contain extra %s", new Object[] {
                    "com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY"
                }));
            if(!bundle.containsKey("com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY"))
                throw new BundleException(String.format("Bundle must contain extra %s", new Object[] {
                    "com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY"
                }));
            if(!bundle.containsKey("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY"))
                throw new BundleException(String.format("Bundle must contain extra %s", new Object[] {
                    "com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY"
                }));
            if(!bundle.containsKey("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE"))
                throw new BundleException(String.format("Bundle must contain extra %s", new Object[] {
                    "com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE"
                }));
            // Exactly six keys are allowed: the five checked above plus the all-day flag, so any
            // additional key is rejected.
            if(bundle.keySet().size() != 6)
                throw new BundleException(String.format("bundle must contain 5 keys, but currently contains %d keys: %s", new Object[] {
                    Integer.valueOf(bundle.keySet().size()), bundle.keySet().toString()
                }));
            // Only in debug mode: a non-null value for which getString returns both the "foo" and
            // the "bar" default cannot be a String, so it is reported as the wrong type.
            if(PluginUtils.isDebugMode())
            {
                // getString() falls back to the default when the stored value is not a String
                if(bundle.get("com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY") != null && "foo".equals(bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY", "foo")) && "bar".equals(bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY", "bar")))
                    throw new BundleException(String.format("Extra %s is the wrong type", new Object[] {
                        "com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY"
                    }));
                if(bundle.get("com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY") != null && "foo".equals(bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY", "foo")) && "bar".equals(bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY", "bar")))
                    throw new BundleException(String.format("Extra %s is the wrong type", new Object[] {
                        "com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY"
                    }));
                if(bundle.get("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY") != null && "foo".equals(bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY", "foo")) && "bar".equals(bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY", "bar")))
                    throw new BundleException(String.format("Extra %s is the wrong type", new Object[] {
                        "com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY"
                    }));
                if(bundle.get("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE") != null && "foo".equals(bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE", "foo")) && "bar".equals(bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE", "bar")))
                    throw new BundleException(String.format("Extra %s is the wrong type", new Object[] {
                        "com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE"
                    }));
            }
            // A null match type is allowed; otherwise only "contains" or "exact" pass, and the
            // comparison is case-sensitive.
            if(bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE") != null && !"contains".equals(bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE")) && !"exact".equals(bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE")))
                throw new BundleException(String.format("Extra %s=%s is not one of the valid values", new Object[] {
                    "com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE", bundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE")
                }));
            // A stored boolean gives the same answer for both defaults. A missing or non-boolean
            // value yields true and false, which differ, so the check fails. For example, the
            // string "yes" stored under this key is rejected.
            if(bundle.getBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IGNORE_ALL_DAY_EVENTS", true) != bundle.getBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IGNORE_ALL_DAY_EVENTS", false))
                throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be a boolean", new Object[] {
                    "com.soldevo.locale.condition.calendar.extra.BOOLEAN_IGNORE_ALL_DAY_EVENTS"
                }));
        // Applies the same two-default test to the ignore-free-events flag, written as an early
        // return on success.
        if(bundle.getBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IS_IGNORE_FREE_EVENTS", true) == bundle.getBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IS_IGNORE_FREE_EVENTS", false)) 	
            return;
        throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be a boolean", new Object[] {
            "com.soldevo.locale.condition.calendar.extra.BOOLEAN_IS_IGNORE_FREE_EVENTS"
        }));	
    }

    @Override
    public final ConditionState createState(Bundle bundle)
    {
        CalendarCondition condition;
            // The constructor calls checkBundle again and turns a failure into an
            // IllegalArgumentException.
            condition = new CalendarCondition(this, bundle);
        return condition;
    }

    @Override
    public final boolean isSupported(Context context)
    {
            if(context == null)
                throw new IllegalArgumentException("context cannot be null");
            // A boolean in the cached generic configuration overrides every later check, including
            // the platform version and the permission.
            if(LocaleApplication.getCache(context).getConfiguration().genericConfig.hasBoolean("brcSwTrXAAtDnAfvv9MuB0orv"))
            {
                boolean supported = LocaleApplication.getCache(context).getConfiguration().genericConfig.getBoolean("brcSwTrXAAtDnAfvv9MuB0orv", true);
                (new Object[1])[0] = Boolean.valueOf(supported);
                return supported;
            }
            // CalendarContract, which CalendarMonitor observes, first shipped in Ice Cream
            // Sandwich.
            if(!PluginUtils.isIceCreamSandwichOrLater())
                return false;
            // -1 is PackageManager.PERMISSION_DENIED; without READ_CALENDAR the plugin reports
            // itself unsupported.
            if(context.getPackageManager().checkPermission("android.permission.READ_CALENDAR", context.getPackageName()) == -1)
            {
                (new Object[1])[0] = "android.permission.READ_CALENDAR";
                return false;
            } else
            {
                return super.isSupported(context);
            }
    }

    @Override
    public final void stopListening(Context context)
    {
            // Requires a prior onRequery. Clearing every field afterwards lets the next onRequery
            // pass its null checks.
            if(mConditionList == null)
                throw new IllegalStateException();
            if(mCalendarMonitor== null)
                throw new IllegalStateException();
            if(mEvents == null)
                throw new IllegalStateException();
            if(this.mTimeScratchpad== null)
                throw new IllegalStateException("mTimeScratchpad is null");
            mConditionList = null;
            mEvents = null;
            // stop cancels the lookahead alarm and unregisters the receivers and content observer,
            // so no new reload triggers fire.
            mCalendarMonitor.stop();
            mCalendarMonitor = null;
            mTimeScratchpad = null;
            mCurrentTimeMillis = 0L;
            mStartElapsedRealtime = 0L;
    }


}
