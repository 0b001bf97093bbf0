/*
 * Asks the user whether to use the built-in component or the plug-in when both are registered for
 * the same type. newInstance validates the type (0 or 1) and both names, then stores them as
 * arguments. onCreateDialog reads them back, looks both names up in the manager's plug-in map for
 * that type, and finds the editor fragment by tag. When both entries are found it builds a
 * two-button dialog wired to DuplicatePlugInClickListener; otherwise it returns a bare dialog
 * whose show listener launches whichever entries exist. Cancelling records a "Cancel" event.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Map;

public final class DuplicatePlugInDialog extends TimedActivity
{
    /**
     * Each argument key is prefixed with the class name.
     */
    private static final String EXTRA_TYPE = DuplicatePlugInDialog.class.getName() +
            ".extra.INT_TYPE";

    private static final String EXTRA_BUILT_IN_NAME = DuplicatePlugInDialog.class.getName() +
            ".extra.STRING_BUILTIN_NAME";

    private static final String EXTRA_PLUG_IN_NAME = DuplicatePlugInDialog.class.getName() +
            ".extra.STRING_PLUGIN_NAME";

    static DuplicatePlugInDialog newInstance(final int type, final String builtInName,
            final String plugInName)
    {
        // Only 0 and 1 are accepted; onCreateDialog maps 0 to the "conditions" tag and 1 to
        // "settings".
        if (type != 0 && type != 1)
        {
            throw new IllegalArgumentException("Unknown type");
        }
        if (builtInName == null)
        {
            throw new IllegalArgumentException("builtInName cannot be null");
        }
        if (plugInName == null)
        {
            throw new IllegalArgumentException("plugInName cannot be null");
        }

        final DuplicatePlugInDialog fragment = new DuplicatePlugInDialog();

        final Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_TYPE, type);
        arguments.putString(EXTRA_BUILT_IN_NAME, builtInName);
        arguments.putString(EXTRA_PLUG_IN_NAME, plugInName);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final int type = getArguments().getInt(EXTRA_TYPE);

        LocaleHelper.clearCorruptBundle(getArguments());
        // Type 0 looks up the fragment tagged "conditions" and any other type looks up "settings";
        // findFragmentByTag returns null when no fragment has that tag.
        final EditSituationFragment editor = (EditSituationFragment)getFragmentManager()
                .findFragmentByTag((type == 0) ? "conditions" : "settings");

        final Map<String, PluginComponent> factoryMap;
        // Type 0 requests plug-ins of kind 0 and any other type requests kind 1, matching the tag
        // chosen above.
        if (type == 0)
        {
            factoryMap = LocaleApplication.getManager(getActivity().getApplicationContext()).getPlugins(
                    0);
        }
        else
        {
            factoryMap = LocaleApplication.getManager(getActivity().getApplicationContext()).getPlugins(
                    1);
        }

        // Each lookup is null when its name is not a key of the map, and that decides the branch
        // below.
        final PluginComponent plugInEntry = factoryMap.get(getArguments().getString(EXTRA_PLUG_IN_NAME));
        final PluginComponent builtInEntry = factoryMap.get(getArguments().getString(EXTRA_BUILT_IN_NAME));

        final Dialog dialog;

        if (null != plugInEntry && null != builtInEntry)
        {
            final DialogInterface.OnClickListener listener = new DuplicatePlugInClickListener(this, editor, builtInEntry, plugInEntry);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.editsituation_dialog_duplicate_plugin_title);
            // The location-specific message is used only when the built-in entry belongs to this
            // app's own package and names the location condition activity. Both messages take the
            // plug-in's label and the support address as format arguments.
            if (builtInEntry.packageName.equals(getActivity().getPackageName()) &&
                    builtInEntry.activityClassName.equals("com.soldevo.locale.ui.activities.LocationConditionActivity"))
            {
                builder.setMessage(this.getString(R.string.editsituation_dialog_duplicate_plugin_message_location_format,
                        new Object[]{
                            plugInEntry.getLabel(getActivity().getApplicationContext()),
                            this.getString(R.string.support_email_address)}));
            }
            else
            {
                builder.setMessage(this.getString(R.string.editsituation_dialog_duplicate_plugin_message_format,
                        new Object[]{
                            plugInEntry.getLabel(getActivity().getApplicationContext()),
                            this.getString(R.string.support_email_address)}));
            }
            // DuplicatePlugInClickListener maps positive to the built-in entry and negative to the
            // plug-in.
            builder.setPositiveButton(R.string.editsituation_dialog_duplicate_plugin_button_built_in, listener);
            builder.setNegativeButton(R.string.editsituation_dialog_duplicate_plugin_button_plug_in, listener);

            dialog = builder.create();
        }
        else
        {
            // When at least one entry is missing no choice is offered: the dialog is created bare,
            // and its show listener dismisses it and launches whichever entries are non-null.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            dialog = builder.create();

            dialog.setOnShowListener(new DuplicatePlugInShowListener(builtInEntry, editor, plugInEntry));
        }

        return dialog;
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        // The base class handles the cancel first, and then the event is recorded.
        super.onCancel(dialog);

        this.trackEventPair("Edit Situation: Duplicate Plug-in dialog", "Action", "Cancel");
    }
}
