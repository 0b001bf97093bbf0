/*
 * Ends the boot-time external storage wait. Both the media-mounted broadcast and its own timeout
 * alarm forward an update broadcast through SituationService without any check, so whichever
 * arrives first ends the wait.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.SituationService;

final class MediaTimeoutReceiver extends BroadcastReceiver
{
  public final String timeoutAction = MediaTimeoutReceiver.class.getName() + ".action.TIMEOUT";

  private MediaTimeoutReceiver()
  {
  }

  MediaTimeoutReceiver(byte ignored)
  {
    this();
  }

  public final void onReceive(Context context, Intent intent)
  {
    LocaleHelper.bundleToString(intent.getExtras());
    SituationService.sendUpdateBroadcast(context, intent, false);
  }
}//finish MediaTimeoutReceiver
