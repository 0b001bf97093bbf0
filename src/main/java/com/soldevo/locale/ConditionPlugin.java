package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

/**
 * Base class of condition plug-ins, which create {@link ConditionState}s from their settings.
 */
public abstract class ConditionPlugin extends PluginComponent
{
    /**
     * @see PluginComponent
     */
    public ConditionPlugin(final String packageName, final String className)
    {
        // Both names are passed to PluginComponent unchanged. Subclasses pair onRequery with
        // stopListening, and ContactCondition.stopListening releases only what onRequery created,
        // so it must not run first.
        super(packageName, className);
    }

    /**
     * @param bundle The settings of the condition.
     * @return A state for the settings.
     */
    public abstract ConditionState createState(final Bundle bundle);

    /**
     * Handles an Intent received while the plug-in is listening.
     *
     * @param context A Context
     * @param intent The received Intent, which may be null.
     */
    public abstract void onIntentReceived(final Context context, final Intent intent);

    /**
     * Starts listening for changes relevant to the given states.
     *
     * @param context A Context
     * @param states The states to listen for
     */
    public abstract void onRequery(final Context context, final List states);

    /**
     * Stops listening and releases what {@link #onRequery(Context, List)} acquired.
     */
    public abstract void stopListening(final Context context);
}
