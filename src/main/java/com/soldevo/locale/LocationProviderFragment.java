package com.soldevo.locale;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows LocationSettingsDialog on resume when a location provider the device has is disabled. It
 * keeps a snapshot of the enabled providers so the dialog can return after the settings actually
 * change.
 */
public final class LocationProviderFragment extends Fragment {

   /**
    * Key used for saving {@link #didShowDialog} to the saved instance state.
    */
   private static final String EXTRA_DID_SHOW_DIALOG = LocationProviderFragment.class.getName() + ".extra.BOOLEAN_DID_SHOW_DIALOG";

   /**
    * Key used for saving {@link #providers} to the saved instance state.
    */
   private static final String EXTRA_LOCATION_PROVIDERS = LocationProviderFragment.class.getName() + "extra.ARRAY_LIST_STRING_LOCATION_PROVIDERS";

   /**
    * Key read from the saved instance state for the settings-changed flag.
    */
   private static final String EXTRA_DID_SETTINGS_CHANGE = LocationProviderFragment.class.getName() + ".extra.BOOLEAN_DID_SETTINGS_CHANGE";

   /**
    * Flag to indicate if the user has already displayed a dialog for this
    * particular resumption of the activity.
    */
   boolean didShowDialog = false;

   /**
    * BroadcastReceiver which fires a dialog on receiving a
    * {@link LocationManager#PROVIDERS_CHANGED_ACTION}.
    */
   BroadcastReceiver providersReceiver = null;

   /**
    * The previous set of location providers available on this device.
    * <p>
    * This set is monitored to determine when there is a change to the
    * available providers and when settings change.
    */
   ArrayList providers;

   /**
    * @param context Application context
    * @return true if every location provider this device has is enabled
    */
   static boolean isLocationEnabled(final Context context) {
      // A provider is checked only when the device has the matching feature. A device with neither
      // feature counts as enabled.
      try {
         final LocationManager locationManager = (LocationManager) context
               .getSystemService(Context.LOCATION_SERVICE);
         final PackageManager packageManager = context.getPackageManager();

         if (packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
         }

         if (packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK) && !locationManager
               .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return false;
         }
      } catch (final NullPointerException e) {
         /*
          * A missing service is treated as enabled
          */
         return true;
      }

      return true;
   }

   /**
    * Opens the location source settings, showing a toast if no activity can
    * handle them.
    */
   static void startLocationSourceSettings(final LocationProviderFragment fragment) {
      try {
         // Request code 0 is matched in the result handler so the providers are compared on
         // return.
         fragment.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
      } catch (final ActivityNotFoundException e) {
         Toast.makeText(
               fragment.getActivity().getApplicationContext(),
               R.string.soldevo_locale_application_not_available,
               Toast.LENGTH_LONG).show();
      }
   }

   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // The lists are compared as sets, so order and duplicates are ignored. For example, [gps]
      // against [gps, network] differs: the snapshot is replaced and the dialog may show again.
      switch (requestCode) {
         case 0:

            @SuppressWarnings("unchecked")
            final List<String> currentProviders = new ArrayList<String>(((LocationManager) getActivity()
                  .getSystemService(Context.LOCATION_SERVICE)).getProviders(true));

            /*
             * If the enabled providers changed while the settings were open,
             * allow the dialog to be shown again.
             */
            final Object[] args = {providers.toString(), currentProviders.toString()};

            if (!providers.containsAll(currentProviders) || !currentProviders.containsAll(providers)) {
               providers = new ArrayList<String>(((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE))
                     .getProviders(true));
               didShowDialog = false;
            }

            break;
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // A fresh start takes the current enabled providers as the snapshot. A recreation restores
      // the snapshot saved before it.
      if (null == savedInstanceState) {
         didShowDialog = false;
         providers = new ArrayList<String>(((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE))
               .getProviders(true));
      } else {
         didShowDialog = savedInstanceState.getBoolean(EXTRA_DID_SHOW_DIALOG);
         providers = savedInstanceState.getStringArrayList(EXTRA_LOCATION_PROVIDERS);
         savedInstanceState.getBoolean(EXTRA_DID_SETTINGS_CHANGE);
      }
      final Object[] args = {providers.toString()};
   }

   @Override
   public void onStart() {
      super.onStart();

      // A fresh receiver is registered each time and unregistered in onStop(), which also clears the
      // field.
      providersReceiver = new LocationChangeReceiver(this);
      getActivity().registerReceiver(providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
   }

   @Override
   public void onStop() {
      super.onStop();

      getActivity().unregisterReceiver(providersReceiver);
      providersReceiver = null;
   }

   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);

      outState.putBoolean(EXTRA_DID_SHOW_DIALOG, didShowDialog);
      // The snapshot is saved so the comparison after returning from settings still works after
      // recreation.
      outState.putStringArrayList(EXTRA_LOCATION_PROVIDERS, providers);
   }

   @Override
   public void onResume() {
      super.onResume();

      /*
       * Only display the dialog if it has not been shown yet and if not all
       * location providers are enabled.
       * <p>
       * Only display the dialog if the dialog is not currently showing.
       */
      if (!didShowDialog && !isLocationEnabled(getActivity().getApplicationContext())) {
         // The dialog is shown only when some activity can open the location source settings.
         // Without one, didShowDialog stays false.
         final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
         if (!IntentQueryLoader.queryActivities(getActivity().getApplicationContext(), intent, null).isEmpty()) {
            // The tag lookup prevents a second dialog when one is already attached.
            if (null == getFragmentManager().findFragmentByTag(LocationSettingsDialog.class.getName())) {
               didShowDialog = true;

               final DialogFragment newFragment = new LocationSettingsDialog();
               newFragment.show(getFragmentManager(), LocationSettingsDialog.class.getName());
            }
         } else {
            final Object[] args = {Settings.ACTION_LOCATION_SOURCE_SETTINGS};
         }
      }
   }
}
