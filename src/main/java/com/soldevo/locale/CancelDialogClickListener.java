package com.soldevo.locale;

import android.content.DialogInterface;

/**
 * A {@link DialogInterface.OnClickListener} which simply cancels the dialog when tapped.
 */
final class CancelDialogClickListener implements DialogInterface.OnClickListener
{
    /**
     * {@inheritDoc}
     * 
     * This callback simply cancels the dialog
     */
    @SuppressWarnings("nls")
    @Override
    public final void onClick(final DialogInterface dialog,
                              final int which)
    {
        // This calls cancel rather than dismiss, so the dialog's cancel listener runs as well as
        // its dismiss listener.
        dialog.cancel();
    }
}
