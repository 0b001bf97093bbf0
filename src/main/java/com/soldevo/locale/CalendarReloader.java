/*
 * Reloads calendar events on the background looper it is given and holds the newest load until
 * takeEventManager collects it. requestReload begins the wakeLock session and queues message 0.
 * handleMessage builds a fresh CalendarEvents from the current wall and elapsed times, stores it,
 * broadcasts a situation update and ends the session, so each begin is paired with one end.
 */
package com.soldevo.locale;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;

import com.soldevo.locale.service.SituationService;

final class CalendarReloader extends Handler{

    /**
     * Static, so the handoff of eventManager is guarded by one lock across all instances.
     */
    private static final Object sLock[] = new Object[0];
    private final Context context;
    private final Time timeScratchpad = new Time();
    private CalendarEvents eventManager;
	private final AnalyticsSession wakeLock;

    public CalendarReloader(Looper looper, Context context)
    {
        super(looper);
        eventManager = null;
            if(context == null)
                throw new IllegalArgumentException("context cannot be null");
        wakeLock = new AnalyticsSession(context, CalendarMonitor.class.getName(), true);
        this.context = context;
    }

    public final void requestReload()
    {
        wakeLock.begin();
        sendMessage(obtainMessage(0, null));
    }

    public final CalendarEvents takeEventManager()
    {
        Object lock = sLock;
        CalendarEvents events;
        
        synchronized (lock){
            try{
                    events = eventManager;
            }
        finally{
            // Clearing in finally means each load is consumed once; a second take before the next
            // reload returns null.
            eventManager = null;
        }
        
        }   
        return events;
    }

    @Override
    public final void handleMessage(Message message)
    {
            Object args[] = new Object[1];
            args[0] = message;
        switch(message.what)
        {
        default:
            // requestReload only ever posts message 0, so any other what value throws
            // AssertionError.
            throw new AssertionError();

        case 0:
            timeScratchpad.setToNow();
            timeScratchpad.switchTimezone(Time.getCurrentTimezone());
            long nowMillis = timeScratchpad.toMillis(false);
            CalendarEvents events = new CalendarEvents(context, SystemClock.elapsedRealtime(), nowMillis);
			Object lock = sLock;
            
            synchronized (lock){
                    eventManager = events;
            }
            
            SituationService.sendUpdateBroadcast(context, null, false);

            wakeLock.end();
            break;
        }
    }


}
