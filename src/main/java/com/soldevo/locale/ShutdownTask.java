/*
 * Blocks on a background thread until the situation manager has shut down, then stops the service
 * on the main thread. doInBackground hands postShutdown a one-count latch and waits on it; an
 * interrupt ends the wait early. onPostExecute skips stopSelf if the service is already destroyed.
 */
package com.soldevo.locale;

import android.os.AsyncTask;

import com.soldevo.locale.service.SituationService;

import java.util.concurrent.CountDownLatch;

/**
 * Task that waits for the situation manager to shut down and then stops the service.
 */
final class ShutdownTask extends AsyncTask {
   private PreferenceChangeListener listener;

   ShutdownTask(final PreferenceChangeListener listener) {
      this.listener = listener;
   }

   private Void waitForSituations() {
      final CountDownLatch latch = new CountDownLatch(1);
      SituationService.getSituationManager(listener.service).postShutdown(true, latch);

      try {
         latch.await();
      }
      catch (final InterruptedException e) {
         /*
          * Stop waiting when interrupted
          */
      }

      return null;
   }

   @Override
   protected final Object doInBackground(final Object[] params) {
      return waitForSituations();
   }

   @Override
   protected final void onPostExecute(final Object result) {
      if (!SituationService.isDestroyed(listener.service)) {
         listener.service.stopSelf();
      }
   }
}
