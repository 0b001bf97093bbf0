/*
 * Dismisses the connectivity dialog of a ConnectivityFragment when a connectivity change broadcast
 * finds a usable network. It never shows the dialog; ConnectivityFragment.onResume does that.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;

final class ConnectivityDialogReceiver extends BroadcastReceiver {

   private ConnectivityFragment connectivityFragment;

   ConnectivityDialogReceiver(final ConnectivityFragment fragment) {
      super();

      connectivityFragment = fragment;
   }

   @Override
   public void onReceive(final Context context, final Intent intent) {
      LocaleHelper.clearCorruptExtras(intent);

      // A receiver that is no longer stored in the fragment's field ignores the broadcast. This
      // happens after onStop clears that field.
      if (this == connectivityFragment.connectivityReceiver) {

         final Object[] args = {intent, LocaleHelper.bundleToString(intent.getExtras())};
         final NetworkInfo networkInfo = ((ConnectivityManager) connectivityFragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
               .getActiveNetworkInfo();

         // A network counts as usable while it is still connecting, or once it is connected and
         // ConnectivityChecker.hasInternet passes. A connected network without internet leaves the
         // dialog up.
         if (null != networkInfo && networkInfo.isConnectedOrConnecting() && (!networkInfo.isConnected() || ConnectivityChecker
               .hasInternet(context.getApplicationContext()))) {
            /* Dismiss the dialog if it exists */
            final DialogFragment dialog = (DialogFragment) connectivityFragment.getFragmentManager()
                  .findFragmentByTag(ConnectivityDialogFragment.class.getName());
            if (null != dialog) {
               dialog.dismiss();
            }
         }
      }
   }
}
