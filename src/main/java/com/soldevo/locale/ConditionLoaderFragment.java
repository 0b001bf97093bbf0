package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.DialogActivity;

/**
 * Fragment which handles loading conditions and dispatching the appropriate
 * Activity based on the results.
 */
public final class ConditionLoaderFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object> {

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
   public Loader<Object> onCreateLoader(final int id, final Bundle args) {
      final Loader loader;

      switch (id) {
         case LOADER_INSTALLATION_FLAG:
            loader = new InstallationFlagLoader(getActivity().getApplicationContext());
            break;
         case LOADER_CONFIG:
            loader = new CachedValueLoader(
                  getActivity().getApplicationContext(),
                  "KWLreRfhnCzyplTp7TOXc7Xd4");
            break;
         default:
            throw new AssertionError();
      }

      return loader;
   }

   @Override
   public void onLoaderReset(final Loader<Object> loader) {
   }

   /**
    * Stores each result by loader id. Only the config result clears awaitingLoads, so the check
    * below waits for it. A null installation flag never shows the dialog.
    */
   @Override
   public void onLoadFinished(final Loader<Object> loader, final Object data) {
      final Boolean finalResult = (Boolean) data;

      switch (loader.getId()) {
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
            getActivity().finish();
            final Intent intent = new Intent(getActivity().getApplicationContext(), DialogActivity.class);
            intent.putExtra(DialogActivity.classExtraKey, UnlicensedDialogFragment.class.getName());
            startActivity(intent);
         }
      }
   }

   @Override
   public void onActivityCreated(final Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // awaitingLoads is set between the two init calls. An installation flag result delivered
      // during the first call is checked with no config result, and a missing config result counts
      // as true.
      getLoaderManager().initLoader(LOADER_INSTALLATION_FLAG, null, this);
      awaitingLoads = true;
      getLoaderManager().initLoader(LOADER_CONFIG, null, this);
   }
}
