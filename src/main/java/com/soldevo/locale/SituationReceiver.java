/*
 * Does no filtering of its own: every broadcast it receives, whatever its action, goes to
 * SituationService.sendUpdateBroadcast with false.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.SituationService;

public final class SituationReceiver extends BroadcastReceiver
{
    private SituationReceiver()
    {
    }

    public SituationReceiver(byte ignored)
    {
        this();
    }

    public final void onReceive(Context context, Intent intent)
    {
      LocaleHelper.bundleToString(intent.getExtras());
      SituationService.sendUpdateBroadcast(context, intent, false);
    }
}
