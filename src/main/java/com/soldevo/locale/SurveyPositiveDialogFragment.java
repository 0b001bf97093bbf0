/*
 * Builds a two-button dialog whose buttons both report to onClick. onClick logs the choice and,
 * for the positive button, tries to open this app's market listing.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Shown after a "Good" survey answer: offers to rate the app in the market.
 */
public final class SurveyPositiveDialogFragment extends TimedActivity implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.home_dialog_survey_positive_title)
                .setMessage(R.string.home_dialog_survey_positive_message)
                .setPositiveButton(R.string.home_dialog_survey_positive_button_rate, this)
                .setNegativeButton(android.R.string.cancel, this).create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Any button other than positive is logged as Cancel.
        trackEventPair("Survey positive dialog", "Action", DialogInterface.BUTTON_POSITIVE == which ? "Rate" : "Cancel"); //$NON-NLS-1$ //$NON-NLS-2$
        if (DialogInterface.BUTTON_POSITIVE == which) {
            try {
                // The market URI carries this app's own package name, so it opens this app's
                // listing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()))); //$NON-NLS-1$
            } catch (final ActivityNotFoundException e) {
                // With no app to handle a market URI, startActivity throws
                // ActivityNotFoundException, and a short toast is shown instead.
                Toast.makeText(getActivity().getApplicationContext(), R.string.soldevo_locale_application_not_available, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
