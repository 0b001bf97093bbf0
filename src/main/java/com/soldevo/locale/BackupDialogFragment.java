/*
 * Shows a confirmation dialog that names a backup file path and, when the user picks the positive
 * button, starts the backup service with toast feedback. newInstance stores the path in the
 * arguments bundle, and onCreateDialog reads it back from there to fill the message. onClick
 * records an analytics event for every button, and onCancel records one when the dialog is
 * dismissed without a button.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.soldevo.locale.storage.backup.SituationBackupServiceInternal;

/**
 * Notifies the user that a backup is about to occur.
 */
public final class BackupDialogFragment extends TimedActivity implements DialogInterface.OnClickListener
{
    /**
     * The key is prefixed with the class name so it cannot collide with other keys in the same
     * arguments bundle.
     */
    private static String ARG_PATH = BackupDialogFragment.class.getName() + ".arg.STRING_PATH";

    /**
     * Create a BackupDialogFragment.
     * 
     * @param defaultSituationPath Fully-qualified path to the backup file.
     * @return A new dialog fragment. Will not be {@code null}.
     */
    public static BackupDialogFragment newInstance(final String defaultSituationPath)
    {
        final Bundle args = new Bundle();
        // The path travels in the arguments rather than a field, so onCreateDialog can read it
        // back with the same key.
        args.putString(ARG_PATH, defaultSituationPath);

        final BackupDialogFragment result = new BackupDialogFragment();
        result.setArguments(args);

        return result;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(getString(R.string.home_dialog_backup_message, getArguments().getString(ARG_PATH)));
        b.setTitle(R.string.home_dialog_backup_title);
        b.setPositiveButton(R.string.home_dialog_backup_button_backup, this);
        b.setNegativeButton(android.R.string.cancel, this);

        return b.create();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        trackEventPair("Home: Backup dialog", "Action", "Cancel");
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

        trackEventPair("Home: Backup dialog", "Action", action);

        // Only the positive button starts a backup; the application context is passed so the
        // started work does not hold on to the hosting activity.
        if (DialogInterface.BUTTON_POSITIVE == which)
        {
            SituationBackupServiceInternal.startAsToast(getActivity().getApplicationContext());
        }
    }
}
