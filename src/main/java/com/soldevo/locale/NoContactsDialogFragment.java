/*
 * Dialog offering to add a contact; EditContactFragment shows it when its unfiltered list loads
 * with no contacts. Cancelling or the negative button finishes the hosting activity. The positive
 * button dismisses the dialog and opens the system screen for inserting a contact, leaving the
 * activity open.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Dialog displayed when there are no contacts that can be chosen.
 */
public final class NoContactsDialogFragment extends TimedActivity implements DialogInterface.OnClickListener
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.contact_dialog_nocontacts_message);
				builder.setTitle(R.string.contact_dialog_nocontacts_title);
				builder.setPositiveButton(R.string.contact_dialog_nocontacts_button_addcontact, this);
				builder.setNegativeButton(android.R.string.cancel, this);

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
				String buttonString;
				// Turns the button constant into a label for trackEventPair; values other than the
				// three buttons become "Button unknown".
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

				trackEventPair("Contact condition: No contacts dialog", "Action", buttonString); //$NON-NLS-1$ //$NON-NLS-2$

				// Only the negative and positive buttons act; any other value is tracked and
				// nothing else happens.
				if (DialogInterface.BUTTON_NEGATIVE == which)
					{
						getActivity().finish();
					}
				else if (DialogInterface.BUTTON_POSITIVE == which)
					{
						// The dialog is dismissed before the insert screen starts.
						dismiss();

						/*
						 * Let the user add a contact.
						 */
						final Intent addContactIntent = new Intent(Intent.ACTION_INSERT).setData(ContactsContract.Contacts.CONTENT_URI);

						startActivity(addContactIntent);
					}
			}
	}
