/*
 * Holds one battery condition's type and threshold, read once from its bundle, and judges it
 * against the battery level and plug state cached on the shared factory. The condition never
 * queries the battery itself, so its result is only as current as the factory fields that the
 * battery receivers keep up to date.
 */
package com.soldevo.locale.conditions;

import android.content.Context;
import android.os.Bundle;

import com.soldevo.locale.ConditionState;
import com.soldevo.locale.PluginComponent;
import com.soldevo.locale.RequeryType;

/**
 * State of one battery condition: INT_TYPE 0 below, 1 above INT_LEVEL percent, 2 unplugged, 3 plugged.
 */
final class BatteryCondition implements ConditionState
{
    private final BatteryConditionFactory factory;
    final int conditionType;
    final int level;

    BatteryCondition(final BatteryConditionFactory factory, final Bundle bundle)
    {
        this.factory = factory;
        // Missing keys read as 0, so an empty bundle gives type 0 with level 0: below zero
        // percent, which a normal reading does not meet.
        conditionType = bundle.getInt("com.soldevo.locale.condition.battery.extra.INT_TYPE");
        level = bundle.getInt("com.soldevo.locale.condition.battery.extra.INT_LEVEL");
    }

    /**
     * @return whether the condition holds for the given battery level and plug state.
     */
    boolean isSatisfied(final int batteryLevel, final boolean plugged)
    {
        switch (conditionType)
        {
            case 0:
                // The comparisons are strict: with level 20, a reading of exactly 20 satisfies
                // neither type 0 nor type 1.
                return batteryLevel < level;
            case 1:
                return batteryLevel > level;
            case 2:
                return !plugged;
            case 3:
                return plugged;
            default:
                return false;
        }
    }

    @Override
    public int getConditionResult(final Context context)
    {
        // Yields 16 when the condition holds and 17 otherwise.
        return isSatisfied(factory.batteryLevel, factory.plugged) ? 16 : 17;
    }

    @Override
    public RequeryType getRequeryType()
    {
        return RequeryType.REQUERY_TYPE_ASYNCHRONOUS;
    }

    @Override
    public long getRequeryDelay()
    {
        return 0L;
    }

    @Override
    public PluginComponent getPluginComponent()
    {
        return factory;
    }
}
