package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.SituationService;

/**
 * Forwards each received intent to SituationService.sendUpdateBroadcast without filtering on its
 * action.
 */
public final class SituationReceiver extends BroadcastReceiver
{
    private SituationReceiver()
    {
    }

    public SituationReceiver(byte b)
    {
        this();
    }

    public final void onReceive(Context paramContext, Intent paramIntent)
    {
      LocaleHelper.bundleToString(paramIntent.getExtras());
      SituationService.sendUpdateBroadcast(paramContext, paramIntent, false);
    }
}
