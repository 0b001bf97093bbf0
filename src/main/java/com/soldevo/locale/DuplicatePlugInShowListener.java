/*
 * Runs when its dialog is shown: it dismisses the dialog at once, then launches the editor for the
 * built-in component and afterwards for the plug-in, skipping any that is null. When both are
 * non-null both launches happen, built-in first; when both are null only the dismiss happens.
 */
package com.soldevo.locale;

import android.content.DialogInterface;

/* package */ final class DuplicatePlugInShowListener implements DialogInterface.OnShowListener
{
    private PluginComponent builtInPlugIn;
    private EditSituationFragment fragment;
    private PluginComponent plugInEntry;

    /* package */DuplicatePlugInShowListener(final PluginComponent builtInPlugIn, final EditSituationFragment fragment, final PluginComponent plugInEntry)
    {
        this.builtInPlugIn = builtInPlugIn;
        this.fragment = fragment;
        this.plugInEntry = plugInEntry;
    }

    @Override
    public final void onShow(final DialogInterface dialog)
    {
        dialog.dismiss();

        if (null != builtInPlugIn)
        {
            fragment.launchPluginEditor(null, builtInPlugIn, false, true);
        }

        if (null != plugInEntry)
        {
            fragment.launchPluginEditor(null, plugInEntry, false, true);
        }
    }
}
