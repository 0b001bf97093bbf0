/*
 * Forwards each content change, whatever selfChange says, to a CalendarReloader as a reload
 * request; CalendarMonitor registers it on calendar instances with descendants included.
 */
package com.soldevo.locale;

import android.database.ContentObserver;
import android.os.Handler;

final class CalendarContentObserver extends ContentObserver {

    private final CalendarReloader calendarReloader;

    public CalendarContentObserver(Handler handler, CalendarReloader calendarReloader)
    {
        super(handler);
        this.calendarReloader = calendarReloader;
    }

    @Override
    public final void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        calendarReloader.requestReload();
    }


}
