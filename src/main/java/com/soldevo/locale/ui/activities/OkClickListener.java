package com.soldevo.locale.ui.activities;

import android.content.DialogInterface;

/**
 * A button of the expired dialog: closes the {@link ExpiredActivity}.
 */
/* package */final class OkClickListener implements DialogInterface.OnClickListener
{
    private final ExpiredActivity activity;

    /* package */OkClickListener(final ExpiredActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        activity.finish();
    }
}
