/*
 * Shows an update prompt whose open and cancel buttons both report to this class's onClick. Each
 * button press and each cancel is recorded through trackEventPair. When the host is a
 * DialogActivity, that activity is finished afterwards so no empty host stays on screen.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.soldevo.locale.ui.activities.DialogActivity;

/**
 * Displays a message saying there is an update available.
 */
public final class UpdateDialogFragment extends TimedActivity implements DialogInterface.OnClickListener {

	public UpdateDialogFragment() {
		super();
	}// end constructor


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(R.string.dialog_update_message);
		builder.setTitle(R.string.dialog_update_title);
		builder.setPositiveButton(R.string.dialog_update_button_open, this);
		builder.setNegativeButton(android.R.string.cancel, this);

		return builder.create();
	}// end onCreateDialog()

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		// A cancel, such as the back key, is logged here apart from the negative button, which
		// arrives in onClick instead.
		trackEventPair("Update dialog", "Action", "Cancel");
		
		if(getActivity() instanceof DialogActivity)
			getActivity().finish();
		
	}// end onCancel()
	
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {

		// Starts as a catch-all label so an unexpected which value is still logged.
		String action = "Button unknown";
		if (Dialog.BUTTON_POSITIVE == which) {
			action = "Button positive";
		} else if (Dialog.BUTTON_NEGATIVE == which) {
			action = "Button negative";
		} else if (Dialog.BUTTON_NEUTRAL == which) {
			action = "Button neutral";
		}// end else
		trackEventPair("Update dialog", "Action", action);

		
		if(Dialog.BUTTON_POSITIVE == which) {
			try {
				// Any failure to start the view intent, such as no app handling the market URI,
				// shows a toast instead of crashing; the host is still finished below.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soldevo.locale")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} catch (Exception e) {
				Toast toast = Toast.makeText(
						getActivity().getApplicationContext(), 
						R.string.soldevo_locale_application_not_available, 
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
		
		// If the context is a DialogActivity, we need to close the activity.
		if(getActivity() instanceof DialogActivity)
			getActivity().finish();
	}// end onClick()

	
}// end class
