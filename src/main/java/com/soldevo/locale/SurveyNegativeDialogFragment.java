/*
 * Builds a two-button dialog whose buttons both report to onClick. onClick logs which button was
 * used and opens the support screen only for the positive one.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.soldevo.locale.ui.activities.SupportActivity;

/**
 * Shown after a "Bad" survey answer: offers to contact support.
 */
public final class SurveyNegativeDialogFragment extends TimedActivity implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.home_dialog_survey_negative_title)
                .setMessage(R.string.home_dialog_survey_negative_message)
                .setPositiveButton(R.string.home_menu_support, this)
                .setNegativeButton(android.R.string.cancel, this).create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Any button other than positive is logged as Cancel.
        trackEventPair("Survey negative dialog", "Action", DialogInterface.BUTTON_POSITIVE == which ? "Support" : "Cancel"); //$NON-NLS-1$ //$NON-NLS-2$
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // The application context here serves only to name SupportActivity; the fragment's own
            // startActivity launches it.
            startActivity(new Intent(getActivity().getApplicationContext(), SupportActivity.class));
        }
    }
}
