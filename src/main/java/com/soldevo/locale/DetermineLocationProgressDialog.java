package com.soldevo.locale;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * {@link ProgressDialog} which keeps the screen on.
 */
final class DetermineLocationProgressDialog extends ProgressDialog
{
    /**
     * Creates a {@link DetermineLocationProgressDialog}.
     * 
     * @param context a Context for showing the Dialog, such as an {@link Activity}
     */
    DetermineLocationProgressDialog(final Context context)
    {
        super(context);
    }

    @SuppressWarnings("nls")
    @Override
    public final void onStart()
    {
        super.onStart();

        // Keeping the screen on while the dialog is shown stops the display from sleeping during
        // the search. The button can be fetched once onStart has run.
        getButton(BUTTON_NEUTRAL).setKeepScreenOn(true);
    }
}
