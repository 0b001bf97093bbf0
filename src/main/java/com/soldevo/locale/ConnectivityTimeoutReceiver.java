/*
 * Ends the boot-time connectivity wait. The timeout alarm always forwards an update broadcast. A
 * connectivity change forwards one only when ConnectivityChecker reports internet access; any
 * other change is ignored and the wait goes on.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.SituationService;

final class ConnectivityTimeoutReceiver extends BroadcastReceiver
{
  /**
   * Action for the timeout alarm. SituationMonitor builds both its alarm Intent and its receiver
   * filter from this same string.
   */
  public final String timeoutAction = ConnectivityTimeoutReceiver.class.getName() + ".action.TIMEOUT";
  private SituationMonitor monitor;
  
  private ConnectivityTimeoutReceiver(SituationMonitor monitor)
  {
    this.monitor = monitor;
  }
  
  ConnectivityTimeoutReceiver(SituationMonitor monitor, byte ignored)
  {
    this(monitor);
  }
  
  public final void onReceive(Context context, Intent intent)
  {
    LocaleHelper.bundleToString(intent.getExtras());
	if (this.timeoutAction.equals(intent.getAction()))
    {
      SituationService.sendUpdateBroadcast(context, intent, false);
    }
    else if (ConnectivityChecker.hasInternet(context.getApplicationContext()))
    {
      SituationService.sendUpdateBroadcast(context, intent, false);
    }
  }
}
