/*
 * Offers to open the default situation in the situation editor. newInstance stores the situation
 * ID in the arguments, and onClick reads it back to build the content URI handed to the editor.
 * Every button click logs an event and sets a preference flag so the offer is not repeated. A
 * plain cancel only logs an event.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.soldevo.locale.ui.activities.EditSituationActivity;

/**
 * Offers to open the default situation in the {@link EditSituationActivity}.
 */
public final class DefaultsDialogFragment extends TimedActivity implements DialogInterface.OnClickListener
{
    /**
     * Extra for the Situation ID of the default situation in the database.
     */
    private static final String ARG_DEFAULT_SITUATION_ID = DefaultsDialogFragment.class.getName() + ".arg.LONG_DEFAULT_SITUATION_ID";

    /**
     * Create a DefaultsDialogFragment.
     * 
     * @param defaultSituationId Situation ID of the default situation.
     * @return A new dialog fragment. Will not be {@code null}.
     */
    public static DefaultsDialogFragment newInstance(final long defaultSituationId)
    {
        final DefaultsDialogFragment result = new DefaultsDialogFragment();

        final Bundle args = new Bundle();
        // The ID is stored as a long and read back with getLong in onClick.
        args.putLong(ARG_DEFAULT_SITUATION_ID, defaultSituationId);
        result.setArguments(args);

        return result;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(R.string.home_dialog_defaults_message);
        b.setTitle(R.string.home_dialog_defaults_title);
        b.setPositiveButton(R.string.home_dialog_defaults_button_configure, this);
        b.setNegativeButton(android.R.string.cancel, this);

        return b.create();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        trackEventPair("Home: Defaults dialog", "Action", "Cancel");
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // Any button id other than the three standard ones is logged as "Button unknown".
        String action = "Button unknown";
        if (DialogInterface.BUTTON_POSITIVE == which)
        {
            action = "Button positive";
        }
        else if (DialogInterface.BUTTON_NEGATIVE == which)
        {
            action = "Button negative";
        }
        else if (DialogInterface.BUTTON_NEUTRAL == which)
        {
            action = "Button neutral";
        }

        trackEventPair("Home: Defaults dialog", "Action", action);

        /*
         * Set the stage completed flag, so this stage will not be suggested
         * again.
         */
        LocaleHelper.putBooleanPreference(getActivity().getApplicationContext(), "com.soldevo.locale.preferences.main", "wlVCnKrT1qO6vytuM4hVStTnx", true);

        // The flag above is written for every button, including negative. Cancelling through
        // onCancel does not reach onClick, so the flag stays unset in that case.
        if (DialogInterface.BUTTON_POSITIVE == which)
        {
            // The ID is appended as the last path segment; for example, ID 5 gives CONTENT_URI
            // followed by "/5".
            final Uri defaultSituationUri = ContentUris.withAppendedId(SituationUris.CONTENT_URI, getArguments().getLong(ARG_DEFAULT_SITUATION_ID));

            // The dialog is dismissed before the editor starts, so it does not stay on top when
            // the user returns.
            dismiss();

            /*
             * Launch the Situation editor
             */
            {
                final Intent editIntent = new Intent(getActivity().getApplicationContext(), EditSituationActivity.class);
                editIntent.setData(defaultSituationUri);
                // The breadcrumb extra is the app name only before Honeycomb; on Honeycomb or
                // later it is null.
                editIntent.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", PluginUtils.isHoneycombOrLater() ? null : getString(R.string.app_name));

                startActivity(editIntent);
            }
        }
    }
}
