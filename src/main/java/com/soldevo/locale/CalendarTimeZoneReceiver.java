package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Requests a calendar reload whenever a broadcast is received.
 */
final class CalendarTimeZoneReceiver extends BroadcastReceiver
{
    private final CalendarReloader calendarReloader;

    /**
     * @param calendarReloader A non-null instance to reload with.
     */
    public CalendarTimeZoneReceiver(final CalendarReloader calendarReloader)
    {
        // Null is rejected here so that onReceive can call the reloader without a check.
        if (null == calendarReloader)
        {
            throw new IllegalArgumentException("calendarReloader cannot be null");
        }

        this.calendarReloader = calendarReloader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        // Every broadcast triggers a reload, whatever its action or extras.
        calendarReloader.requestReload();
    }
}
