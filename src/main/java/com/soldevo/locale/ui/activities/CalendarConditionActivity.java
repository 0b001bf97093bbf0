/*
 * Edits a calendar condition through up to four fragments: all-day events, event title query,
 * calendar name and an optional busy-state fragment. On first creation onCreate reads and checks
 * the forwarded bundle and seeds the first three fragments under their class-name tags. The busy
 * fragment is added only when a cached configuration flag allows it; when no configuration is
 * cached, a loader is started instead. finish finds each fragment by the same tags, lets each
 * write into one result Intent and adds a blurb built from the bundle, so the tags are the only
 * link between onCreate and finish.
 */
package com.soldevo.locale.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.BusyFragment;
import com.soldevo.locale.CalendarConditionController;
import com.soldevo.locale.CalendarNameFragment;
import com.soldevo.locale.CalendarLoaderCallbacks;
import com.soldevo.locale.Configuration2;
import com.soldevo.locale.EditCalendarEventFragment;
import com.soldevo.locale.AllDayEventsFragment;
import com.soldevo.locale.LocaleApplication;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;

/**
 * Locale Condition plugin for Calendar Busy-State
 */
public final class CalendarConditionActivity extends AbstractPluginActivity {
    /**
     * Adds the busy-state fragment to the given activity.
     */
    public static void showBusyFragment(final CalendarConditionActivity activity) {
        activity.addBusyFragment();
    }

    /**
     * Free events default to ignored when there is no forwarded bundle; with a bundle, a missing
     * key reads as false.
     */
    private void addBusyFragment() {
        boolean isIgnoreFreeEvents = true;
        if (getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE") != null) {
            isIgnoreFreeEvents =
                    getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE").getBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IS_IGNORE_FREE_EVENTS");
        }

        // commitAllowingStateLoss lets this run even after the activity has saved its state, where
        // commit would throw; the added fragment may then be lost on recreation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_busy, BusyFragment.newInstance(isIgnoreFreeEvents), BusyFragment.class.getName()).commitAllowingStateLoss();
    }

    @Override
    public final void finish() {

        /*
         * Save the state.
         */
        if (!dontSave) {
            /*
             * Save the Intent info
             */
            final Intent resultIntent = new Intent();
            final Bundle resultBundle = new Bundle();
            resultIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", resultBundle);

            // When the busy fragment is not shown, the free-events flag is stored as false rather
            // than left out of the bundle.
            if (getSupportFragmentManager().findFragmentByTag(BusyFragment.class.getName()) != null) {
                ((BusyFragment) getSupportFragmentManager().findFragmentByTag(BusyFragment.class.getName())).writeToIntent(resultIntent);
            } else {
                resultBundle.putBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IS_IGNORE_FREE_EVENTS", false);
            }

            ((AllDayEventsFragment) getSupportFragmentManager().findFragmentByTag(AllDayEventsFragment.class.getName())).writeToIntent(resultIntent);
            ((EditCalendarEventFragment) getSupportFragmentManager().findFragmentByTag(EditCalendarEventFragment.class.getName())).writeToIntent(resultIntent);
            ((CalendarNameFragment) getSupportFragmentManager().findFragmentByTag(CalendarNameFragment.class.getName())).writeToIntent(resultIntent);

            // The blurb is built from resultBundle only after every fragment has written its part.
            resultIntent.putExtra("com.soldevo.locale.intent.extra.BLURB", CalendarConditionController.getBlurb(getApplicationContext(), resultBundle));

            setResult(Activity.RESULT_OK, resultIntent);
        }

        super.finish();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Remove corrupt extras before the Intent extras are read.
         */
        LocaleHelper.clearCorruptExtras(getIntent());
        LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

        setContentView(R.layout.activity_edit_calendar);

        /*
         * Use the app name as title on Honeycomb or later, otherwise the breadcrumb title.
         */
        setTitle(PluginUtils.isHoneycombOrLater() ? getString(R.string.app_name) :
                LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(), getString(R.string.calendar_name)));

        // On recreation the fragment manager restores these fragments with their tags, so they are
        // created only on a fresh start.
        if (savedInstanceState == null) {
            // Getting condition bundle
            final Bundle previousBundle = getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
            String queryCalendarName = null;
            String queryAccountName = null;
            String queryString = null;
            String queryStringType = null;
            // Defaults for a new condition: no queries at all, and all-day events ignored.
            boolean ignoreAllDayEvent = true;

            // if condition not empty
            if (previousBundle != null) {
                final CalendarConditionController controller = CalendarConditionController.getInstance(getPackageName());

                try {
                    controller.checkBundle(previousBundle);
                } catch (BundleException bundleException) {
                    // A bundle that fails the check ends the activity with an exception.
                    throw new RuntimeException(bundleException);
                }

                ignoreAllDayEvent = previousBundle.getBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IGNORE_ALL_DAY_EVENTS");
                previousBundle.getBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IS_IGNORE_FREE_EVENTS");
                queryString = previousBundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY");
                queryStringType = previousBundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE");
                queryAccountName = previousBundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY");
                queryCalendarName = previousBundle.getString("com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY");
            }

            // All three fragments go in one transaction, each tagged with its class name, which is
            // the tag finish uses to find it.
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_all_day, AllDayEventsFragment.newInstance(ignoreAllDayEvent), AllDayEventsFragment.class.getName());
            fragmentTransaction.replace(R.id.frame_event, EditCalendarEventFragment.newInstance(queryString, queryStringType), EditCalendarEventFragment.class.getName());
            fragmentTransaction.replace(R.id.frame_calendar, CalendarNameFragment.newInstance(queryAccountName, queryCalendarName), CalendarNameFragment.class.getName());
            fragmentTransaction.commit();
        }

        // Runs on every creation, so a recreated activity that has no busy fragment checks the
        // configuration again.
        if (getSupportFragmentManager().findFragmentByTag(BusyFragment.class.getName()) == null) {
            final Configuration2 locale = LocaleApplication.getCache(getApplicationContext()).getConfiguration();

            // With no cached configuration, loader 0 is started with CalendarLoaderCallbacks, and
            // the busy fragment is not added here.
            if (locale == null) {
                // Load the configuration first
                getSupportLoaderManager().initLoader(0, null, new CalendarLoaderCallbacks(this, (byte) 0));
            } else if (locale.genericConfig.getBoolean("dgnEZZBAPTL4fC5KKjf7oWFap", false)) {
                // The busy fragment appears only when the cached generic configuration holds true
                // under this key; a missing key counts as false.
                addBusyFragment();
            }
        }
    }
}
