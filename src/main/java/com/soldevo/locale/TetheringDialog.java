/*
 * Asks the user to open the wireless settings while tethering is on. The configure button leaves
 * dialog mode and calls TetheringFragment.openWirelessSettings with the fragment found under that
 * class's name tag, and cancel only closes the dialog.
 */
package com.soldevo.locale;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public final class TetheringDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Builder builder = new Builder(getActivity());
		builder.setMessage(R.string.location_dialog_tethering_message);
		builder.setTitle(R.string.location_dialog_tethering_title);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.location_dialog_tethering_button_configure, this);
		return builder.create();
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		setShowsDialog(false);
		
		// The fragment must have been added under its class name for this lookup to find it.
		TetheringFragment.openWirelessSettings((TetheringFragment)getFragmentManager().findFragmentByTag(TetheringFragment.class.getName()));
	}
}
