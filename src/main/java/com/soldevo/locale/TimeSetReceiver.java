/*
 * Each time a clock-change broadcast arrives, measures how far the wall clock moved relative to
 * elapsed real time and adds that to a running drift. When the drift exceeds one minute, it asks
 * SituationService for an update broadcast. reset() restarts both baselines and zeroes the drift.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.soldevo.locale.service.SituationService;

final class TimeSetReceiver extends BroadcastReceiver
{
  private long drift = 0L;
  private long elapsedStart = SystemClock.elapsedRealtime();
  private long wallStart = System.currentTimeMillis();

  private TimeSetReceiver()
  {
  }

  TimeSetReceiver(byte ignored)
  {
    this();
  }

  public final void reset()
  {
    this.elapsedStart = SystemClock.elapsedRealtime();
    this.wallStart = System.currentTimeMillis();
    this.drift = 0L;
  }

  public final void onReceive(Context context, Intent intent)
  {
    intent.getAction();
    long elapsedDelta = SystemClock.elapsedRealtime() - this.elapsedStart;
    long wallDelta = System.currentTimeMillis() - this.wallStart;
    long jump;
    if (elapsedDelta >= wallDelta)
      jump = -(elapsedDelta - Math.abs(wallDelta));
    else
      jump = wallDelta - elapsedDelta;
    this.elapsedStart = SystemClock.elapsedRealtime();
    this.wallStart = System.currentTimeMillis();
    this.drift += jump;
    Object[] arrayOfObject1 = new Object[1];
    arrayOfObject1[0] = Long.valueOf(jump);
    Object[] arrayOfObject2 = new Object[1];
    arrayOfObject2[0] = Long.valueOf(this.drift);
    // Example: 10,000 ms of elapsed time against 130,000 ms of wall time gives a jump of 120,000,
    // which puts drift above 60,000 and sends an update. Drift keeps accumulating until reset() is
    // called.
    if (this.drift > 60000L)
    {
      SituationService.sendUpdateBroadcast(context, null, false);
    }
  }
}
