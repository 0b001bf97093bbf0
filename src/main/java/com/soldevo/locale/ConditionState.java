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
     * @return The delay in milliseconds after which this state asks to be checked again.
     */
    long getRequeryDelay();

    /**
     * @return The plug-in component this state belongs to.
     */
    PluginComponent getPluginComponent();

    /**
     * @param context A non-null {@link Context}
     * @return The result of this state: 16 satisfied, 17 not satisfied, 18 unknown.
     */
    int getConditionResult(Context context);
}
