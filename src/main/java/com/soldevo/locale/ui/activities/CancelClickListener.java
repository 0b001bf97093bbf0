package com.soldevo.locale.ui.activities;

import android.content.DialogInterface;

/**
 * A button of the expired dialog: closes the {@link ExpiredActivity}.
 */
/* package */final class CancelClickListener implements DialogInterface.OnClickListener
{
    private final ExpiredActivity activity;

    /* package */CancelClickListener(final ExpiredActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        activity.finish();
    }
}
