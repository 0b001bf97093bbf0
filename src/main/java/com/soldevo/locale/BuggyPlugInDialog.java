/*
 * Shows a warning dialog with a continue and a cancel button for one plug-in. newInstance stores
 * the component type and the registry name in the arguments. onClick reads them back to find the
 * editor fragment and the plug-in, then opens that plug-in's editor.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Warns that the plug-in about to be added is listed as buggy in the plug-in registry; "Continue"
 * opens its editor anyway. Type 0 is conditions, 1 is settings.
 */
public final class BuggyPlugInDialog extends TimedActivity implements DialogInterface.OnClickListener
{
    private static final String ARG_TYPE = BuggyPlugInDialog.class.getName() + ".arg.INT_TYPE";

    private static final String ARG_NAME = BuggyPlugInDialog.class.getName() + ".arg.STRING_REGISTRY_NAME";

    /**
     * Both values go into the arguments Bundle, so they are available again in onClick through
     * getArguments().
     */
    static BuggyPlugInDialog newInstance(final int type, final String registryName)
    {
        final Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_NAME, registryName);
        final BuggyPlugInDialog result = new BuggyPlugInDialog();
        result.setArguments(args);
        return result;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.editsituation_dialog_buggy_plugin_title)
                .setMessage(R.string.editsituation_dialog_buggy_plugin_message)
                .setPositiveButton(R.string.editsituation_dialog_buggy_plugin_button_continue, this)
                .setNegativeButton(android.R.string.cancel, this).create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // Any button other than the positive one, the neutral one included, is recorded as "Button
        // negative".
        trackEventPair("Edit Situation: Buggy Plug-in dialog", "Action", DialogInterface.BUTTON_POSITIVE == which ? "Button positive" : "Button negative");
        if (DialogInterface.BUTTON_POSITIVE == which)
        {
            // Type 0 selects the fragment tagged "conditions"; any other value, not just 1,
            // selects "settings".
            final EditSituationFragment editor = (EditSituationFragment) getFragmentManager().findFragmentByTag(
                    0 == getArguments().getInt(ARG_TYPE) ? "conditions" : "settings");
            final PluginComponent plugIn = editor.factoryMap.get(getArguments().getString(ARG_NAME));
            // If the registry name is not a key of the editor's factoryMap, no editor opens and
            // the dialog just closes.
            if (null != plugIn)
            {
                editor.launchPluginEditor(null, plugIn, false, false);
            }
        }
    }
}
