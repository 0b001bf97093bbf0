package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.SituationService;

/**
 * Handles both its own timeout alarm and connectivity changes registered by SituationMonitor.
 */
final class ConnectivityTimeoutReceiver extends BroadcastReceiver
{
  /**
   * Built from the class name; SituationMonitor uses this same action for the alarm, so the
   * strings must stay equal.
   */
  public final String timeoutAction = ConnectivityTimeoutReceiver.class.getName() + ".action.TIMEOUT";
  private SituationMonitor monitor;
  
  private ConnectivityTimeoutReceiver(SituationMonitor paramSituationMonitor)
  {
    this.monitor = paramSituationMonitor;
  }
  
  ConnectivityTimeoutReceiver(SituationMonitor paramSituationMonitor, byte paramByte)
  {
    this(paramSituationMonitor);
  }
  
  public final void onReceive(Context context, Intent paramIntent)
  {
    LocaleHelper.bundleToString(paramIntent.getExtras());
	// A timeout is always forwarded. A connectivity change is forwarded only when internet is
	// available; otherwise it is dropped.
	if (this.timeoutAction.equals(paramIntent.getAction()))
    {
      SituationService.sendUpdateBroadcast(context, paramIntent, false);
    }
    else if (ConnectivityChecker.hasInternet(context.getApplicationContext()))
    {
      SituationService.sendUpdateBroadcast(context, paramIntent, false);
    }
  }
}
