package com.soldevo.locale;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Progress dialog shown while searching for a location.
 */
public final class SearchingLocationDialogFragment extends DialogFragment
{

    /**
     * Creates a {@link ProgressDialog} with a cancel button.
     */
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState)
    {

        final ProgressDialog dialog = new SearchingLocationProgressDialog(getActivity());

        dialog.setMessage(getString(R.string.location_searching));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The button cancels the dialog, so it reaches onCancel below just as the back key does.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.cancel), new CancelDialogClickListener());

        return dialog;
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        // Every cancellation path drops the search loader (id 5).
        super.onCancel(dialog);

        getActivity().getSupportLoaderManager().destroyLoader(5);
    }
}
