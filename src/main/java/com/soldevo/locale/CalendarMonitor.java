/*
 * Watches for alarm, clock, timezone and calendar-content changes and sends each to one
 * CalendarReloader running on a shared background thread. The constructor registers a lookahead
 * alarm receiver, time-set and timezone receivers, and a content observer on CalendarContract
 * instances. reschedule sets the alarm, takeEventManager hands over the newest background load,
 * and stop undoes the registrations.
 */
package com.soldevo.locale;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.CalendarContract;

final class CalendarMonitor
{
    /**
     * Static, so every monitor's reloader shares this one thread and its looper.
     */
    private static final HandlerThread sHandlerThread = LocaleHelper.createHandlerThread(CalendarMonitor.class.getSimpleName(), 10);
    private final Context context;
    private final ClockDriftReceiver timeSetReceiver;
    private final BroadcastReceiver timezoneReceiver;
    private final BroadcastReceiver lookaheadReceiver;
	private final CalendarReloader mCalendarReloader;
	private final ContentObserver contentObserver;
    private final PendingIntent mPendingIntent;


    public CalendarMonitor(Context context)
    {
            if(context == null)
                throw new IllegalArgumentException("context cannot be null");
            this.context = context;            
            // The same PendingIntent is used to set and cancel the alarm, so the cancel calls in
            // stop and reschedule match it.
            mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.soldevo.locale.intent.action.CALENDAR_LOOKAHEAD_EXPIRING"), 0);
            mCalendarReloader = new CalendarReloader(sHandlerThread.getLooper(), context);
			// new Handler() binds to the constructing thread's Looper, so the monitor must be
			// built on a thread that has one. The time-set and timezone receivers and the content
			// observer run there and only queue work for the reloader.
			Handler handler = new Handler();
         	lookaheadReceiver = new CalendarReloadReceiver(mCalendarReloader);
            // Only senders holding the internal permission can deliver the lookahead action to
            // this receiver.
            context.registerReceiver(lookaheadReceiver, new IntentFilter("com.soldevo.locale.intent.action.CALENDAR_LOOKAHEAD_EXPIRING"), "com.soldevo.locale.permission.INTERNAL", null);
            timeSetReceiver = new ClockDriftReceiver(mCalendarReloader);
            context.registerReceiver(timeSetReceiver, new IntentFilter("android.intent.action.TIME_SET"), null, handler);
     		timezoneReceiver = new CalendarTimeZoneReceiver(mCalendarReloader);
            context.registerReceiver(timezoneReceiver, new IntentFilter("android.intent.action.TIMEZONE_CHANGED"), null, handler);
			contentObserver = new CalendarContentObserver(handler, mCalendarReloader);
	        context.getContentResolver().registerContentObserver(CalendarContract.Instances.CONTENT_URI, true, contentObserver);


    }

    public final void stop()
    {
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(mPendingIntent);
        context.unregisterReceiver(timeSetReceiver);
        context.unregisterReceiver(timezoneReceiver);
        context.unregisterReceiver(lookaheadReceiver);
        context.getContentResolver().unregisterContentObserver(contentObserver);
    }

    public final void reschedule(CalendarEvents events)
    {
        timeSetReceiver.resetBaseline();
        if(events != null)
        {
            long timeUntilUpdate = events.getRemainingLookaheadMillis(SystemClock.elapsedRealtime());
            // A negative remainder means the events had already expired at rescheduling, which is
            // treated as a broken invariant.
            if(timeUntilUpdate < 0L)
                throw new AssertionError("EventManager expired");
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Example: with 600000 ms left, the alarm fires 540000 ms from now in elapsed-realtime
            // terms and wakes the device. With less than 60000 ms left, the trigger time is
            // already past, and AlarmManager fires it at once.
            alarmManager.cancel(mPendingIntent);
            // fire one minute before the loaded events run out
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (timeUntilUpdate + SystemClock.elapsedRealtime()) - 60000L, mPendingIntent);
        }
    }

    public final CalendarEvents takeEventManager()
    {
        return mCalendarReloader.takeEventManager();
    }

    

}
