/*
 * Dialog about tethering whose positive button opens the system wireless settings. Cancelling, the
 * negative button and the positive button all finish the hosting activity.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

public final class TetheringDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.location_dialog_tethering_message).setTitle(R.string.location_dialog_tethering_title).setNegativeButton(android.R.string.cancel, this).setPositiveButton(R.string.location_dialog_settings_button_configure, this);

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
				if (Dialog.BUTTON_POSITIVE == which)
					{
						try
							{
								// If no activity handles the wireless settings action, the
								// ActivityNotFoundException is caught and a toast is shown.
								startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
							}
						catch (final ActivityNotFoundException e)
							{
								Toast.makeText(getActivity().getApplicationContext(),
										R.string.soldevo_locale_application_not_available,
										Toast.LENGTH_LONG).show();
							}
					}

				// Runs after either button, including after the settings screen has been started.
				getActivity().finish();
			}
	}
