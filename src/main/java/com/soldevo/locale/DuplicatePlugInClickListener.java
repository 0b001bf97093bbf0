/*
 * Handles a button press in the duplicate plug-in dialog. It records the button through
 * dialog.trackEventPair, dismisses the dialog, and then opens the fragment's editor for the
 * built-in entry on positive or for the plug-in entry on negative. The neutral button, or any
 * other code, is only recorded and dismissed.
 */
package com.soldevo.locale;

import android.content.DialogInterface;

/* package */final class DuplicatePlugInClickListener implements DialogInterface.OnClickListener
{
    private DuplicatePlugInDialog dialog;
    private EditSituationFragment fragment;
    private PluginComponent builtInPlugIn;
    private PluginComponent plugIn;

    /* package */DuplicatePlugInClickListener(final DuplicatePlugInDialog dialog, final EditSituationFragment fragment, final PluginComponent builtInPlugIn, final PluginComponent plugIn)
    {
        this.dialog = dialog;
        this.fragment = fragment;
        this.builtInPlugIn = builtInPlugIn;
        this.plugIn = plugIn;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which)
    {
        // Fallback label for any button code other than the three standard ones.
        String buttonName = "Button unknown";

        if (DialogInterface.BUTTON_POSITIVE == which)
        {
            buttonName = "Button positive";
        }
        else if (DialogInterface.BUTTON_NEGATIVE == which)
        {
            buttonName = "Button negative";
        }
        else if (DialogInterface.BUTTON_NEUTRAL == which)
        {
            buttonName = "Button neutral";
        }

        this.dialog.trackEventPair("Edit Situation: Duplicate Plug-in dialog", "Action", buttonName);
        // The dialog is dismissed before either editor is launched.
        this.dialog.dismiss();

        if (DialogInterface.BUTTON_POSITIVE == which)
        {
            // Both branches pass null values and the flags false, true, so only the chosen
            // component differs.
            fragment.launchPluginEditor(null, builtInPlugIn, false, true);
        }

        else if (DialogInterface.BUTTON_NEGATIVE == which)
        {
            fragment.launchPluginEditor(null, plugIn, false, true);
        }
    }
}
