package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Shows ConnectivityDialogFragment on resume when there is no usable connection and Airplane Mode
 * is off. Because didShowDialog is never reset except on a fresh start, this happens at most once
 * per fragment, even across recreation.
 */
public final class ConnectivityFragment extends Fragment {

   /**
    * Key used for saving {@link #didShowDialog} to the saved instance state.
    */
   private static final String EXTRA_DID_SHOW_DIALOG = ConnectivityFragment.class.getName() + ".extra.BOOLEAN_DID_SHOW_DIALOG";

   /**
    * Flag to indicate if the user has already displayed a dialog for this
    * particular resumption of the activity.
    */
   private boolean didShowDialog = false;

   /**
    * BroadcastReceiver which handles receiving updates during the activity's
    * lifecycle.
    * <p>
    * If a broadcast is received and connectivity is available, an existing
    * dialog will be dismissed.
    */
   BroadcastReceiver connectivityReceiver = null;

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (null == savedInstanceState) {
         didShowDialog = false;
      } else {
         didShowDialog = savedInstanceState.getBoolean(EXTRA_DID_SHOW_DIALOG);
      }
   }

   @Override
   public void onStart() {
      super.onStart();

      // A fresh receiver is created on every registration. It compares itself to this field, so it
      // does nothing after onStop() clears the field.
      connectivityReceiver = new ConnectivityDialogReceiver(this);
      getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
   }

   @Override
   public void onStop() {
      super.onStop();

      getActivity().unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
   }

   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);

      outState.putBoolean(EXTRA_DID_SHOW_DIALOG, didShowDialog);
   }

   @Override
   public void onResume() {
      super.onResume();

      /*
       * Only display the dialog if it has not been shown yet and if there is
       * not currently an active connection.
       * <p>
       * Only display the dialog if the dialog is not currently showing.
       */
      if (!didShowDialog) {
         final NetworkInfo networkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
               .getActiveNetworkInfo();

         // The device counts as offline when there is no active network, the network is neither
         // connected nor connecting, or it is connected but ConnectivityChecker finds no internet.
         // A network that is still connecting counts as usable without the internet check.
         if (null == networkInfo || !networkInfo.isConnectedOrConnecting() || (networkInfo.isConnected() && !ConnectivityChecker
               .hasInternet(getActivity().getApplicationContext()))) {

            /* If the airplane mode is enabled, do not show this dialog */
            if (0 == Settings.System.getInt(getActivity().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)) {

               // The tag lookup prevents stacking a second dialog when one is already attached.
               if (null == getFragmentManager().findFragmentByTag(ConnectivityDialogFragment.class.getName())) {
                  didShowDialog = true;

                  final DialogFragment newFragment = new ConnectivityDialogFragment();
                  newFragment.show(getFragmentManager(), ConnectivityDialogFragment.class.getName());
               }
            }
         }
      }
   }
}
