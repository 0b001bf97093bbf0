/*
 * Informational dialog with a single OK button, set as the neutral button. Pressing OK stores true
 * in the main preferences under a fixed key and finishes the hosting activity. Cancelling finishes
 * the activity without storing the flag.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Informational dialog from the home screen; confirming it stores a preference flag.
 */
public final class NotificationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.home_dialog_notification_message).setTitle(R.string.home_dialog_notification_title).setNeutralButton(android.R.string.ok, this).setIcon(android.R.drawable.ic_dialog_info);

				return builder.create();
			}

		@Override
		public void onCancel(DialogInterface dialog)
			{
				super.onCancel(dialog);
				getActivity().finish();
			}

		@Override
		public void onClick(DialogInterface dialog, int which)
			{
				// Only a button press reaches here, so dismissing with back goes through onCancel
				// and leaves the preference unset.
				LocaleHelper.putBooleanPreference(getActivity().getApplicationContext(), "com.soldevo.locale.preferences.main", "taXR0TVF8UFhLtqPlf6NfrkOif6sLL", true); //$NON-NLS-1$ //$NON-NLS-2$

				getActivity().finish();
			}
	}
