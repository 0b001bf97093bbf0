package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Dialog shown when the app is unlicensed; offers to open the app's Google Play page.
 */
public final class UnlicensedDialogFragment extends TimedActivity implements DialogInterface.OnClickListener
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.dialog_unlicensed_message);
				builder.setTitle(R.string.dialog_unlicensed_title);
				builder.setPositiveButton(R.string.dialog_unlicensed_button_buy, this);
				builder.setNegativeButton(android.R.string.cancel, this);

				return builder.create();
			}

		@Override
		public void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);

				// The starter runs on its own thread and reads getActivity() there, so the
				// fragment must still be attached when that thread runs.
				new Thread(new UnlicensedServiceStarter(this), UnlicensedDialogFragment.class.getSimpleName()).start();
			}

		@Override
		public void onCancel(DialogInterface dialog)
			{
				super.onCancel(dialog);

				trackEventPair("Unlicensed dialog", "Action", "Cancel"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				getActivity().finish();
			}

		@Override
		public void onClick(DialogInterface dialog, int which)
			{
				String buttonString;
				if (Dialog.BUTTON_POSITIVE == which)
					{
						buttonString = "Button positive"; //$NON-NLS-1$
					}
				else if (Dialog.BUTTON_NEGATIVE == which)
					{
						buttonString = "Button negative"; //$NON-NLS-1$
					}
				else if (Dialog.BUTTON_NEUTRAL == which)
					{
						buttonString = "Button neutral"; //$NON-NLS-1$
					}
				else
					{
						buttonString = "Button unknown"; //$NON-NLS-1$
					}

				// Every click is tracked before it is acted on, including unexpected button
				// values.
				trackEventPair("Unlicensed dialog", "Action", buttonString); //$NON-NLS-1$ //$NON-NLS-2$

				if (DialogInterface.BUTTON_POSITIVE == which)
					{
						try
							{
								// If no app handles the store link, the catch opens the same page
								// over HTTP in a browser instead.
								startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soldevo.locale")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); //$NON-NLS-1$
							}
						catch (final Exception e)
							{/*
							 * Catch any exception, so we don't force close if the device doesn't
							 * have the Google Play app.
							 */
								/*
								 * Fall back to using a browser
								 */
								startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.soldevo.locale")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); //$NON-NLS-1$
							}
					}

				// Any button finishes the activity, after any store page has been launched.
				getActivity().finish();
			}
	}
