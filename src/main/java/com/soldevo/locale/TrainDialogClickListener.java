/*
 * Any button of the training dialog marks the training as not to be saved and finishes the
 * activity.
 */
package com.soldevo.locale;

import android.content.DialogInterface;

import com.soldevo.locale.ui.activities.LocationTrainActivity;

public final class TrainDialogClickListener implements DialogInterface.OnClickListener {

    private LocationTrainActivity activity;

    public TrainDialogClickListener(final LocationTrainActivity activity) {
        this.activity = activity;
    }

    @Override
	public void onClick(final DialogInterface dialog, final int which) {
		// which is ignored; every button leads to the same outcome.
		LocationTrainActivity.setDontSave(activity);
		activity.finish();
	}
}
