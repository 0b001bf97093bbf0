/*
 * Turns every broadcast it receives into a reload request on the shared CalendarReloader;
 * CalendarMonitor registers it for the lookahead-expiring action raised by its alarm.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CalendarReloadReceiver extends BroadcastReceiver {

    private final CalendarReloader calendarReloader;

    public CalendarReloadReceiver(CalendarReloader calendarReloader)
    {
            // A null reloader is rejected here rather than failing on the first broadcast.
            if(calendarReloader == null)
                throw new IllegalArgumentException("calendarReloader cannot be null");
            this.calendarReloader = calendarReloader;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
            Object args[] = new Object[1];
            args[0] = intent;
              
            calendarReloader.requestReload();    

    }

    
}
