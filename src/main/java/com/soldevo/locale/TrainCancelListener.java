/*
 * Cancelling the training dialog marks the training as not to be saved and finishes the activity.
 */
package com.soldevo.locale;

import android.content.DialogInterface;

import com.soldevo.locale.ui.activities.LocationTrainActivity;

/**
 * Listener for cancelling the location training dialog
 */
public final class TrainCancelListener implements DialogInterface.OnCancelListener
{

    private LocationTrainActivity activity;

    public TrainCancelListener(final LocationTrainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface arg0)
    {
        // The flag is set before finish() is called, so it is in place when the activity winds
        // down.
        LocationTrainActivity.setDontSave(activity);
        activity.finish();
    }
}
