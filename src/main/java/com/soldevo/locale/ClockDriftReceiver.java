package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

/**
 * {@link BroadcastReceiver} which detects changes to the system wall clock by comparing it against the elapsed
 * realtime clock. If the accumulated drift exceeds one minute, a reload is requested.
 */
/* package */final class ClockDriftReceiver extends BroadcastReceiver
{
    private final CalendarReloader calendarReloader;
    private       long             lastElapsedRealtime;
    private       long             lastWallClockMillis;
    private       long             accumulatedDriftMillis;

    /**
     * @param calendarReloader A non-null instance to reload with.
     */
    public ClockDriftReceiver(final CalendarReloader calendarReloader)
    {
        if (null == calendarReloader)
        {
            throw new IllegalArgumentException("calendarReloader cannot be null");
        }

        this.calendarReloader = calendarReloader;

        lastElapsedRealtime = SystemClock.elapsedRealtime();
        lastWallClockMillis = System.currentTimeMillis();
        accumulatedDriftMillis = 0L;
    }

    /**
     * Resets the baseline clock readings and the accumulated drift.
     */
    public final void resetBaseline()
    {
        lastElapsedRealtime = SystemClock.elapsedRealtime();
        lastWallClockMillis = System.currentTimeMillis();
        accumulatedDriftMillis = 0L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        // Both deltas are measured from the readings taken at construction, at the last
        // resetBaseline or at the previous broadcast. Elapsed realtime keeps counting through
        // sleep, so only a wall clock change makes the two deltas differ.
        final long elapsedRealtimeDeltaMillis = SystemClock.elapsedRealtime() - lastElapsedRealtime;
        final long wallRealtimeDeltaMillis = System.currentTimeMillis() - lastWallClockMillis;

        final long thisDriftMillis;
        // Wall clock fell behind elapsed time, which gives negative drift. For example, elapsed
        // 10000 and wall 4000 give -(10000 - 4000) = -6000.
        if (elapsedRealtimeDeltaMillis >= wallRealtimeDeltaMillis)
        {
            final long absDriftMillis = Math.abs(wallRealtimeDeltaMillis);

            thisDriftMillis = -(elapsedRealtimeDeltaMillis - absDriftMillis);
        }
        else
        {
            // Wall clock ran ahead, which gives positive drift. For example, elapsed 10000 and
            // wall 70000 give +60000.
            thisDriftMillis = (wallRealtimeDeltaMillis - elapsedRealtimeDeltaMillis);
        }

        // The baseline is re-read after the drift is computed, so the next broadcast measures only
        // from this point.
        lastElapsedRealtime = SystemClock.elapsedRealtime();
        lastWallClockMillis = System.currentTimeMillis();

        accumulatedDriftMillis += thisDriftMillis;

        // Only positive drift above one minute triggers a reload. The total is cleared only by
        // resetBaseline, so every later broadcast while it stays above the limit requests a reload
        // again.
        if (accumulatedDriftMillis > DateUtils.MINUTE_IN_MILLIS)
        {
            calendarReloader.requestReload();
        }
    }
}
