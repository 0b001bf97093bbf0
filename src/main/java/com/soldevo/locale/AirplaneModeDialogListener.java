/*
 * Handles the positive button of the Airplane Mode dialog: it dismisses the dialog, then opens the
 * Airplane Mode settings through the AirplaneModeFragment.
 */
package com.soldevo.locale;

import android.content.DialogInterface;

/**
 * Dialog listener which responds to a positive response from a dialog.
 */
final class AirplaneModeDialogListener implements DialogInterface.OnClickListener {

   private AirplaneModeDialogFragment fragment;

   AirplaneModeDialogListener(final AirplaneModeDialogFragment dialogFragment) {
      super();

      fragment = dialogFragment;
   }

   @Override
   public void onClick(final DialogInterface dialog, final int which) {
      fragment.dismiss();

      // The AirplaneModeFragment is looked up in the dialog's fragment manager by its class-name
      // tag, so it must have been added under that tag.
      final AirplaneModeFragment airplaneFragment = (AirplaneModeFragment) fragment.getFragmentManager()
            .findFragmentByTag(AirplaneModeFragment.class.getName());

      AirplaneModeFragment.startAirplaneModeSettings(airplaneFragment);
   }

}
