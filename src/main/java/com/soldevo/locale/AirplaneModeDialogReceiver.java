/*
 * Reacts to Airplane Mode change broadcasts for an AirplaneModeFragment. When the mode turns on,
 * it shows an AirplaneModeDialogFragment unless one is already present. When the mode turns off,
 * it dismisses any showing dialog. Both paths update the fragment's didShowDialog flag, which the
 * fragment's onResume also reads.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

final class AirplaneModeDialogReceiver extends BroadcastReceiver {

   private AirplaneModeFragment airplaneFragment;

   AirplaneModeDialogReceiver(final AirplaneModeFragment fragment) {
      super();

      airplaneFragment = fragment;
   }

   @Override
   public void onReceive(final Context context, final Intent intent) {
      LocaleHelper.clearCorruptExtras(intent);

      // Only the receiver currently stored in the fragment acts. AirplaneModeFragment.onStop
      // clears that field, so an older instance that still gets a broadcast does nothing.
      if (this == airplaneFragment.airplaneModeReceiver) {
         final Object[] args = {intent.toString(), LocaleHelper.bundleToString(intent.getExtras())};
         // The "state" extra is true when Airplane Mode was just turned on, and a missing extra
         // counts as off.
         if (intent.getBooleanExtra("state", false)) {
            /* Airplane Mode is turned on */
            if (null == airplaneFragment.getFragmentManager().findFragmentByTag(AirplaneModeDialogFragment.class.getName())) {
               airplaneFragment.didShowDialog = true;

               final DialogFragment newFragment = new AirplaneModeDialogFragment();
               newFragment.show(airplaneFragment.getFragmentManager(), AirplaneModeDialogFragment.class.getName());
            }
         } else {
            /* Airplane Mode is turned off */
            final DialogFragment dialog = (DialogFragment) airplaneFragment.getFragmentManager().findFragmentByTag(AirplaneModeDialogFragment.class.getName());
            if (null != dialog) {
               // Clearing the flag lets onResume show the dialog again later.
               airplaneFragment.didShowDialog = false;
               dialog.dismiss();
            }
         }
      }
   }
}
