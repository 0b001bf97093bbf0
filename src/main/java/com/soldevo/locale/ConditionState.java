package com.soldevo.locale;

import android.content.Context;

/**
 * State of a single condition instance, created by a {@link ConditionPlugin}.
 */
public interface ConditionState
{
    /**
     * @return The requery behavior of this state.
     */
    RequeryType getRequeryType();

    /**
     * @return The startup delay of this state.
     */
    long getStartupDelay();

    /**
     * @return The plug-in component this state belongs to.
     */
    PluginComponent getPluginSetting();

    /**
     * @param context A non-null {@link Context}
     * @return The polling interval of this state.
     */
    int getPollingInterval(Context context);
}
