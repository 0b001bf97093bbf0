/*
 * Keeps the factory's cached plug state in step with charger broadcasts and asks for a situation
 * update only when that state actually flips.
 */
package com.soldevo.locale.conditions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.soldevo.locale.service.SituationService;

/**
 * Asks for a situation update when the charger is plugged in or unplugged.
 */
final class PowerConnectionReceiver extends BroadcastReceiver
{
    private final BatteryConditionFactory factory;

    PowerConnectionReceiver(final BatteryConditionFactory factory)
    {
        this.factory = factory;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // ACTION_POWER_CONNECTED counts as plugged outright. Otherwise, because && binds tighter
        // than ||, a nonzero EXTRA_PLUGGED counts only when the action is not
        // ACTION_POWER_DISCONNECTED.
        final boolean plugged = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())
                || intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 && !Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction());
        if (plugged != factory.plugged)
        {
            factory.plugged = plugged;
            SituationService.sendUpdateBroadcast(context, null, false);
        }
    }
}
