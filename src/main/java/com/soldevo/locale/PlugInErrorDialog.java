/*
 * Shows one error dialog, chosen by a PlugInError, for a component that cannot be used, with an
 * action button for some errors. newInstance rejects a null type or a null or empty package and
 * stores both as arguments. onCreate copies them into fields, and onCreateDialog builds the dialog
 * for that error type. onClick is registered only as a positive-button listener and acts on the
 * same type. Missing and incompatible plug-ins get a button that opens the package's market page,
 * and external storage gets one that opens the app's system details screen. The three remaining
 * types only offer an OK button.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

public final class PlugInErrorDialog extends DialogFragment implements DialogInterface.OnClickListener
{

    /**
     * Both argument keys are prefixed with the class name.
     */
    private static final String EXTRA_MISSING_PLUG_IN_PACKAGE = PlugInErrorDialog.class.getName() +
            ".extra.STRING_MISSING_PLUGIN_PACKAGE";

    private static final String EXTRA_ERROR_TYPE = PlugInErrorDialog.class.getName() +
            ".extra.SERIALIZABLE_TYPE";

    /**
     * Filled in onCreate from the arguments; onCreateDialog and onClick read it, relying on
     * onCreate having run first in the fragment lifecycle.
     */
    private String pluginPackage;
    private PlugInError errorType;

    /**
     * @param type cannot be null
     * @param pkg cannot be null or empty
     */
    static PlugInErrorDialog newInstance(final PlugInError type, final String pkg)
    {
        if (null == type)
        {
            throw new IllegalArgumentException("type cannot be null");
        }

        if (TextUtils.isEmpty(pkg))
        {
            throw new IllegalArgumentException("pkg cannot be null or empty");
        }

        final PlugInErrorDialog fragment = new PlugInErrorDialog();

        final Bundle arguments = new Bundle();
        // The enum is stored as a Serializable and cast back to PlugInError in onCreate.
        arguments.putSerializable(EXTRA_ERROR_TYPE, type);
        arguments.putString(EXTRA_MISSING_PLUG_IN_PACKAGE, pkg);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fields are rebuilt from the arguments each time the fragment is created, so they
        // survive recreation of the fragment.
        errorType = (PlugInError)getArguments().getSerializable(EXTRA_ERROR_TYPE);
        pluginPackage = getArguments().getString(EXTRA_MISSING_PLUG_IN_PACKAGE);
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // The base dialog is created and discarded; the dialog built below is the one returned.
        super.onCreateDialog(savedInstanceState);

        final Dialog dialog;

        // Every PlugInError constant has a case, so the default is reached only by a constant
        // without one.
        switch (errorType)
        {
        case MISSING_PLUG_IN:
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The package name is the message's only format argument.
            builder.setMessage(getString(R.string.editsituation_dialog_missing_plugin_message,
                    new Object[]{pluginPackage}));

            builder.setTitle(R.string.editsituation_dialog_missing_plugin_title);

            builder.setPositiveButton(R.string.editsituation_dialog_missing_plugin_button_search, this);

            // A null listener means Cancel only closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);

            dialog = builder.create();

            break;
        }
        case INCOMPATIBLE_PLUG_IN:
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(getString(R.string.editsituation_dialog_incompatible_plugin_message,
                    new Object[]{pluginPackage}));

            builder.setTitle(R.string.editsituation_dialog_incompatible_plugin_title);

            builder.setPositiveButton(R.string.editsituation_dialog_incompatible_plugin_button_search, this);

            builder.setNegativeButton(android.R.string.cancel, null);

            dialog = builder.create();

            break;
        }
        case EXTERNAL_STORAGE:
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(getString(R.string.editsituation_dialog_internal_memory_plugin_message,
                    new Object[]{pluginPackage}));

            builder.setTitle(R.string.editsituation_dialog_internal_memory_plugin_title);

            builder.setPositiveButton(R.string.editsituation_dialog_internal_memory_plugin_button_configure,
                    this);

            builder.setNegativeButton(android.R.string.cancel, null);

            dialog = builder.create();

            break;
        }
        case MISSING_BUILT_IN_CONDITION:
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.editsituation_dialog_missing_builtin_condition_message);

            builder.setTitle(R.string.editsituation_dialog_missing_builtin_condition_title);

            // The neutral OK button has no listener, so this dialog only informs and never reaches
            // onClick.
            builder.setNeutralButton(android.R.string.ok, null);

            dialog = builder.create();

            break;
        }
        case MISSING_BUILT_IN_SETTING:
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.editsituation_dialog_missing_builtin_setting_message);

            builder.setTitle(R.string.editsituation_dialog_missing_builtin_setting_title);

            builder.setNeutralButton(android.R.string.ok, null);

            dialog = builder.create();

            break;
        }
        case MALICIOUS:
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The package name is the message's only format argument.
            builder.setMessage(getString(R.string.editsituation_dialog_malicious_plugin_message,
                    new Object[]{pluginPackage}));

            builder.setTitle(R.string.editsituation_dialog_malicious_plugin_title);

            builder.setNeutralButton(android.R.string.ok, null);

            dialog = builder.create();
            break;
        }
        default:
        {
            throw new RuntimeException("Fell through switch statement");
        }
        }

        return dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // Branches on the stored errorType rather than on which, since only positive buttons are
        // wired to this listener.
        switch (errorType)
        {
        case MISSING_PLUG_IN:
        {
            try
            {
                // The dialog is dismissed before the activity starts, so if startActivity throws,
                // the toast appears with the dialog already closed.
                dismiss();

                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                        "market://details?id=%s", pluginPackage)))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
            catch (final Exception e)
            {
                // Any exception, such as no activity handling the market URI, falls back to a long
                // toast.
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.soldevo_locale_application_not_available),
                        Toast.LENGTH_LONG).show();
            }

            break;
        }
        // Performs the same market lookup as MISSING_PLUG_IN.
        case INCOMPATIBLE_PLUG_IN:
        {
            try
            {
                dismiss();

                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                        "market://details?id=%s", pluginPackage)))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
            catch (final Exception e)
            {
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.soldevo_locale_application_not_available),
                        Toast.LENGTH_LONG).show();
            }

            break;
        }
        case EXTERNAL_STORAGE:
        {
            try
            {
                // e.g. the package com.example.plugin gives "package:com.example.plugin", which
                // this settings action opens as that app's details screen.
                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse(String.format("package:%s", pluginPackage)))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }
            catch (final Exception e)
            {
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.soldevo_locale_application_not_available),
                        Toast.LENGTH_LONG).show();
            }

            break;
        }
        // Reached for the types whose buttons have no listener, so nothing is done.
        default:
        {
            break;
        }
        }
    }
}
