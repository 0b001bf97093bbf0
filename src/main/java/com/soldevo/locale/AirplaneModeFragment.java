package com.soldevo.locale;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Shows AirplaneModeDialogFragment on resume while Airplane Mode is on, at most once until
 * didShowDialog is reset. The flag survives recreation through the saved instance state.
 */
public final class AirplaneModeFragment extends Fragment {

   /**
    * Key used for saving {@link #didShowDialog} to the saved instance state.
    */
   private static final String EXTRA_DID_SHOW_DIALOG = AirplaneModeFragment.class.getName() + ".extra.BOOLEAN_DID_SHOW_DIALOG";

   /**
    * Key used for saving {@link #didSettingsChange} to the saved instance
    * state.
    */
   private static final String EXTRA_DID_SETTINGS_CHANGE = AirplaneModeFragment.class.getName() + ".extra.BOOLEAN_DID_SETTINGS_CHANGE";

   /**
    * Flag to indicate if the user has already displayed a dialog for this
    * particular resumption of the activity.
    */
   boolean didShowDialog = false;

   /**
    * Flag which is saved to and restored from the instance state.
    */
   private boolean didSettingsChange = false;

   /**
    * BroadcastReceiver which handles receiving updates during the activity's
    * lifecycle.
    * <p>
    * If a broadcast is received, then a new dialog will be displayed or an
    * existing dialog will be dismissed.
    */
   BroadcastReceiver airplaneModeReceiver = null;

   /**
    * Opens the Airplane Mode settings, showing a toast if no activity can
    * handle them.
    */
   static void startAirplaneModeSettings(final AirplaneModeFragment fragment) {
      // Request code 0 is matched in the result handler so Airplane Mode is checked again on
      // return.
      try {
         fragment.startActivityForResult(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), 0);
      } catch (final ActivityNotFoundException e) {
         Toast.makeText(
               fragment.getActivity().getApplicationContext(),
               R.string.soldevo_locale_application_not_available,
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Returning from settings with Airplane Mode still on keeps didShowDialog true, so the next
    * resume does not show the dialog again. If the mode is off, the flag resets and a later resume
    * can prompt again.
    */
   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode) {
         case 0:
            // Any value other than 1 counts as off, including the default 0 used when the setting
            // is missing.
            if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 1) {
               /* Airplane Mode was not turned on */
               didShowDialog = false;
            }

            break;
      }
   }

   /**
    * getBoolean returns false for a missing key, so an incomplete saved state also starts with
    * both flags false.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (null == savedInstanceState) {
         didShowDialog = false;
         didSettingsChange = false;
      } else {
         didShowDialog = savedInstanceState.getBoolean(EXTRA_DID_SHOW_DIALOG);
         didSettingsChange = savedInstanceState.getBoolean(EXTRA_DID_SETTINGS_CHANGE);
      }
   }

   @Override
   public void onStart() {
      super.onStart();

      // A fresh receiver is created on every registration. The receiver compares itself to this
      // field and ignores broadcasts once it has been replaced or cleared.
      airplaneModeReceiver = new AirplaneModeDialogReceiver(this);
      getActivity().registerReceiver(airplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
   }

   @Override
   public void onStop() {
      super.onStop();

      // Clearing the field turns any late delivery to the old receiver into a no-op.
      getActivity().unregisterReceiver(airplaneModeReceiver);
      airplaneModeReceiver = null;
   }

   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);

      outState.putBoolean(EXTRA_DID_SHOW_DIALOG, didShowDialog);
      outState.putBoolean(EXTRA_DID_SETTINGS_CHANGE, didSettingsChange);
   }

   @Override
   public void onResume() {
      super.onResume();

      /*
       * Only display the dialog if it has not been shown yet and Airplane
       * Mode is on.
       * <p>
       * Only display the dialog if the dialog is not currently showing.
       */
      if (!didShowDialog && 0 != Settings.System.getInt(getActivity().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)) {
         // The dialog is shown only when some activity can open the Airplane Mode settings.
         // Without one, didShowDialog stays false.
         final Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
         if (!IntentQueryLoader.queryActivities(getActivity().getApplicationContext(), intent, null).isEmpty()) {
            // The tag lookup prevents a second dialog when one is already attached, for example
            // after recreation.
            if (null == getFragmentManager().findFragmentByTag(AirplaneModeDialogFragment.class.getName())) {
               didShowDialog = true;

               final DialogFragment newFragment = new AirplaneModeDialogFragment();
               newFragment.show(getFragmentManager(), AirplaneModeDialogFragment.class.getName());
            }
         } else {
            final Object[] args = {Settings.ACTION_AIRPLANE_MODE_SETTINGS};
         }
      }
   }
}
