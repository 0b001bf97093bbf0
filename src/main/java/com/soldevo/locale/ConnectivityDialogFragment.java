package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An informational dialog whose only button dismisses it. ConnectivityDialogReceiver also dismisses it
 * once a usable connection appears.
 */
public final class ConnectivityDialogFragment extends DialogFragment {

   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState) {
      /*
       * Build an AlertDialog telling the user about missing connectivity.
       */
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.location_dialog_connectivity_message);
      builder.setTitle(R.string.location_dialog_connectivity_title);
      builder.setNeutralButton(android.R.string.ok, null /* listener */);

      return builder.create();
   }
}
