package com.soldevo.locale;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Progress dialog shown while searching for a location.
 */
public final class SearchingLocationDialogFragment extends BaseDialogFragment
{

    /**
     * Creates a {@link ProgressDialog} with a cancel button.
     */
    @Override
    public final Dialog c(final Bundle savedInstanceState)
    {

        final ProgressDialog dialog = new SearchingLocationProgressDialog(s);

        dialog.setMessage(c(R.string.location_searching));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The button cancels the dialog, so it reaches onCancel below just as the back key does.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, c(android.R.string.cancel), new CancelDialogClickListener());

        return dialog;
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        // Every cancellation path records result code 5.
        super.onCancel(dialog);

        ((ConditionHost) s).getPluginStorage().setResultCode(5);
    }
}
