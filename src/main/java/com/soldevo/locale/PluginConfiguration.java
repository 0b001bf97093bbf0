package com.soldevo.locale;

import android.content.Intent;

/**
 * A fragment of a plug-in editor that writes its part of the result (blurb and bundle) into the
 * result Intent.
 */
public interface PluginConfiguration
{
    /**
     * @param intent The result Intent to fill.
     * @return true if the fragment wrote a valid result, false if no result should be set.
     */
    boolean writeToIntent(Intent intent);
}
