/*
 * Asks SituationService for an update broadcast on every broadcast it receives; TimeCondition
 * registers it for timezone changes.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.SituationService;

final class TimeZoneReceiver extends BroadcastReceiver
{
  private TimeZoneReceiver()
  {
  }

  TimeZoneReceiver(byte ignored)
  {
    this();
  }

  public final void onReceive(Context context, Intent intent)
  {
    intent.getAction();
    SituationService.sendUpdateBroadcast(context, null, false);
  }
}
