/*
 * Shows an expiry dialog whose positive button opens the app's store page; each button and a
 * cancel finish the hosting activity. onCreate starts a background thread that runs
 * ExpiredServiceStarter, which calls SituationService.disableComponents, and onStart calls
 * EtService.startUpdate. A loader also reads a cached Integer. If the installed version code has
 * reached that value, the fragment opens the home screen and finishes the activity instead of
 * waiting for a button.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.soldevo.locale.service.EtService;
import com.soldevo.locale.ui.activities.LocaleHomeActivity;

/**
 * Dialog shown when the app has expired; offers to open the app's Google Play page.
 */
public final class ExpiredDialogFragment extends TimedActivity implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Object>
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.dialog_expired_message);
				builder.setTitle(R.string.dialog_expired_title);
				builder.setPositiveButton(R.string.dialog_expired_button_open, this);
				builder.setNegativeButton(android.R.string.cancel, this);

				return builder.create();
			}

		@Override
		public void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);

				// The thread is named after the class and gets this fragment, whose activity the
				// runnable reads when it runs.
				new Thread(new ExpiredServiceStarter(this), ExpiredDialogFragment.class.getSimpleName()).start();
			}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
			{
				super.onActivityCreated(savedInstanceState);

				// Uses loader ID 0; onCreateLoader ignores the ID and always builds the same
				// CachedValueLoader.
				getLoaderManager().initLoader(0, null, this);
			}

		@Override
		public void onCancel(DialogInterface dialog)
			{
				super.onCancel(dialog);

				trackEventPair("Expired dialog", "Action", "Cancel"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				getActivity().finish();
			}

		@Override
		public void onClick(DialogInterface dialog, int which)
			{
				String buttonString;
				// Turns the button constant into a label for trackEventPair; any value other than
				// the three buttons is tracked as "Button unknown".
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

				trackEventPair("Expired dialog", "Action", buttonString); //$NON-NLS-1$ //$NON-NLS-2$

				// Only the positive button opens the store page; every path then reaches finish
				// below.
				if (DialogInterface.BUTTON_POSITIVE == which)
					{
						try
							{
								// If starting the store intent throws, the exception is caught and
								// a toast is shown in its place.
								startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soldevo.locale")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); //$NON-NLS-1$
							}
						catch (final Exception e)
							{ /*
							 * Catch any exception, so we don't force close if the device doesn't
							 * have the Google Play app.
							 */
								Toast.makeText(getActivity().getApplicationContext(),
										R.string.soldevo_locale_application_not_available,
										Toast.LENGTH_LONG).show();
							}
					}

				getActivity().finish();
			}

		@Override
		public void onStart()
			{
				super.onStart();

				EtService.startUpdate(getActivity().getApplicationContext(), true);
			}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public Loader<Object> onCreateLoader(int id, Bundle args)
			{
				// The loader reads a cached value under a fixed key; onLoadFinished treats the
				// result as an Integer or null.
				return (Loader) new CachedValueLoader(getActivity().getApplicationContext(), "tR2eBmY8J3NEFdc7CXGCHdolk"); //$NON-NLS-1$
			}

		@Override
		public void onLoaderReset(Loader<Object> loader)
			{
				// Nothing to do
			}

		@Override
		public void onLoadFinished(Loader<Object> loader, Object data)
			{
				// Null means no cached value, and the dialog stays. For example, installed code 12
				// with a loaded 10 opens home; with a loaded 15 the dialog remains.
				final Integer overrideMaximumVersionCode = (Integer) data;

				if (null != overrideMaximumVersionCode && PluginUtils.getVersionCode(getActivity().getApplicationContext()) >= overrideMaximumVersionCode.intValue())
					{
						/*
						 * The installed version code has reached the loaded value, so go back to
						 * the home screen.
						 */
						startActivity(new Intent(getActivity().getApplicationContext(), LocaleHomeActivity.class));

						getActivity().finish();
					}
			}
	}
