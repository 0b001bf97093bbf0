/*
 * Re-judges every monitored battery condition on each battery broadcast and asks for one situation
 * update when any of them changed. The factory's conditions map is the shared state: each key is a
 * BatteryCondition and each value is its last Boolean result, which this receiver overwrites in
 * place. A null map means nothing is tracked, and the broadcast is dropped.
 */
package com.soldevo.locale.conditions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.soldevo.locale.service.SituationService;

import java.util.Iterator;
import java.util.Map;

/**
 * Watches the battery broadcast and asks for a situation update when a monitored battery condition
 * changes between holding and not holding.
 */
final class BatteryLevelReceiver extends BroadcastReceiver
{
    private final BatteryConditionFactory factory;
    private final Context context;

    BatteryLevelReceiver(final BatteryConditionFactory factory, final Context context)
    {
        this.factory = factory;
        this.context = context;
    }

    @Override
    public void onReceive(final Context receiverContext, final Intent intent)
    {
        final Map conditions = factory.conditions;
        if (null == conditions)
            return;
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Gives a percentage of the reported scale with integer division: level 45 on scale 50
        // gives 90. A scale of 0 is replaced by 1 to avoid dividing by zero.
        final int level = 100 * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / (0 == scale ? 1 : scale);
        final boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        boolean changed = false;
        for (final Iterator i = conditions.entrySet().iterator(); i.hasNext();)
        {
            final Map.Entry entry = (Map.Entry) i.next();
            final Boolean satisfied = Boolean.valueOf(((BatteryCondition) entry.getKey()).isSatisfied(level, plugged));
            // Boolean.equals(null) is false, so an entry whose value is still null counts as
            // changed on its first pass.
            if (!satisfied.equals(entry.getValue()))
            {
                entry.setValue(satisfied);
                changed = true;
            }
        }
        if (changed)
            SituationService.sendUpdateBroadcast(context, null, false);
    }
}
