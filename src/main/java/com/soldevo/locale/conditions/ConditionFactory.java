/*
 * Turns ConditionPlugin's callbacks into three hooks that each condition factory implements, and
 * exposes the plugin names plus the receiver class name given at construction. The callback
 * overrides are final, so a subclass changes behaviour only through the abstract methods. A
 * requery starts monitoring with the states list, stopListening stops it, and a received intent
 * refreshes state.
 */
package com.soldevo.locale.conditions;

import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.ConditionPlugin;

import java.util.List;

/**
 * Base of the condition factories: a {@link ConditionPlugin} whose monitoring is started, stopped and
 * refreshed through {@link #startMonitoring}, {@link #stopMonitoring} and {@link #refreshState}.
 */
public abstract class ConditionFactory extends ConditionPlugin
{
    private final String receiverClassName;

    protected ConditionFactory(final String pluginPackageName, final String pluginActivityClassName, final String receiverClassName)
    {
        super(pluginPackageName, pluginActivityClassName);
        this.receiverClassName = receiverClassName;
    }

    public abstract void startMonitoring(Context context, List states);

    public abstract void stopMonitoring(Context context);

    public abstract void refreshState(Context context, Intent intent);

    @Override
    public final void onRequery(final Context context, final List states)
    {
        startMonitoring(context, states);
    }

    @Override
    public final void stopListening(final Context context)
    {
        stopMonitoring(context);
    }

    @Override
    public final void onIntentReceived(final Context context, final Intent intent)
    {
        refreshState(context, intent);
    }

    /**
     * Returns flattenedName, which is inherited from ConditionPlugin.
     */
    public final String getName()
    {
        return flattenedName;
    }

    public final String getPluginPackageName()
    {
        return packageName;
    }

    public final String getPluginActivityClassName()
    {
        return activityClassName;
    }

    public final String getReceiverClassName()
    {
        return receiverClassName;
    }
}
