package com.soldevo.locale.ui.activities;

import android.content.DialogInterface;

/**
 * Back key on the expired dialog: closes the {@link ExpiredActivity}.
 */
/* package */final class DialogCancelListener implements DialogInterface.OnCancelListener
{
    private final ExpiredActivity activity;

    /* package */DialogCancelListener(final ExpiredActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        activity.finish();
    }
}
