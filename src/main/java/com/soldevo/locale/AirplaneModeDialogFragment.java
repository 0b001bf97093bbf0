/*
 * Builds the dialog shown while Airplane Mode is on, with a Cancel button and a button that opens
 * the Airplane Mode settings.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public final class AirplaneModeDialogFragment extends DialogFragment {

   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState) {
      /*
       * Build an AlertDialog offering to open the Airplane Mode settings.
       */
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.location_dialog_airplane_mode_message);
      builder.setTitle(R.string.location_dialog_airplane_mode_title);
      // A null listener means Cancel only closes the dialog.
      builder.setNegativeButton(android.R.string.cancel, null /* listener */);
      // The positive button is handled by AirplaneModeDialogListener, which opens the settings
      // through the AirplaneModeFragment.
      builder.setPositiveButton(R.string.location_dialog_airplane_mode_button_configure, new AirplaneModeDialogListener(this));

      return builder.create();
   }

}
