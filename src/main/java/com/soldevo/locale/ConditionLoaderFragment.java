package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.soldevo.locale.ui.activities.DialogActivity;

/**
 * Fragment which handles loading conditions and dispatching the appropriate
 * Activity based on the results.
 */
public final class ConditionLoaderFragment extends Fragment implements ResultCallback {

   /**
    * Id of the {@link InstallationFlagLoader}.
    */
   private static final int LOADER_INSTALLATION_FLAG = 0;

   /**
    * Id of the {@link ConfigLoader}.
    */
   private static final int LOADER_CONFIG = 1;

   /**
    * True while the result of the config loader is still outstanding.
    */
   private boolean awaitingLoads = false;

   /**
    * Result of the installation flag loader.
    */
   private Boolean loaderZeroResult = null;

   /**
    * Result of the config loader.
    */
   private Boolean loaderOneResult = null;

   /**
    * Creates the loader for one of the two known ids. Any other id is a programming error and
    * throws AssertionError.
    */
   @Override
   public Loader a(final int id, final Bundle args) {
      final Loader loader;

      switch (id) {
         case LOADER_INSTALLATION_FLAG:
            loader = new InstallationFlagLoader(s.getApplicationContext());
            break;
         case LOADER_CONFIG:
            loader = new ConfigLoader(
                  s.getApplicationContext(),
                  "KWLreRfhnCzyplTp7TOXc7Xd4");
            break;
         default:
            throw new AssertionError();
      }

      return loader;
   }

   @Override
   public void a(final Loader loader) {
   }

   /**
    * Stores each result by loader id. Only the config result clears awaitingLoads, so the check
    * below waits for it. A null installation flag never shows the dialog.
    */
   @Override
   public void a(final Loader loader, final Object data) {
      final Boolean finalResult = (Boolean) data;

      switch (loader.c) {
         case LOADER_INSTALLATION_FLAG:
            loaderZeroResult = finalResult;

            break;
         case LOADER_CONFIG:
            awaitingLoads = false;
            loaderOneResult = finalResult;

            break;
         default:
            throw new AssertionError();
      }

      if (!awaitingLoads) {

         Object[] args = new Object[]{String.valueOf(loaderZeroResult), String.valueOf(loaderOneResult)};

         /*
          * Show the dialog when the installation flag is false and the config
          * result is either missing or true.
          */
         if (null != loaderZeroResult && !loaderZeroResult && (null == loaderOneResult || loaderOneResult)) {

            // The dialog activity is told which fragment to host through classExtraKey.
            s.finish();
            final Intent intent = new Intent(s.getApplicationContext(), DialogActivity.class);
            intent.putExtra(DialogActivity.classExtraKey, AirplaneDialogFragment.class.getName());
            a(intent);
         }
      }
   }

   @Override
   public void d(final Bundle savedInstanceState) {
      super.d(savedInstanceState);

      // awaitingLoads is set between the two init calls. An installation flag result delivered
      // during the first call is checked with no config result, and a missing config result counts
      // as true.
      n().a(LOADER_INSTALLATION_FLAG, null, this);
      awaitingLoads = true;
      n().a(LOADER_CONFIG, null, this);
   }
}
