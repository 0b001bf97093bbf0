/*
 * Runs on its own thread, started by ServiceHandler, to prepare the service before monitoring
 * starts. It clears every situation's active flag, stops early when no situation is enabled, hands
 * the main preferences back, re-enables four receivers if any of them is disabled, may wait, and
 * then reports. Results travel as messages on owner.handler: what 1 carries the SharedPreferences,
 * and what 2 carries the start id in arg1, an enabled flag in arg2 and the intent. Message 1 is
 * always sent before any message 2 whose arg2 is 1.
 */
package com.soldevo.locale;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;

import com.soldevo.locale.conditions.PluginConditionFactory$PluginAsynchronousUpdateReceiver;
import com.soldevo.locale.service.SituationService;
import com.soldevo.locale.service.receivers.external.BootReceiver;
import com.soldevo.locale.service.receivers.external.ReinstallReceiverCompat;
import com.soldevo.locale.service.receivers.internal.AlarmReceiver;

/**
 * Initialization task that will set up initial state for the service.
 */
final class InitializationTask implements Runnable {
   private ServiceHandler handler;

   private Intent intent;
   private int startId;

   /**
    * @param handler The handler that receives the initialization results.
    */
   /* package */InitializationTask(final ServiceHandler handler) {
      this.handler = handler;
      // Takes the head of both owner queues, so at least one intent and start id must be queued
      // before this task is built, or get(0) throws IndexOutOfBoundsException; the lists are read
      // here on the handler's thread, not later on the init thread.
      this.intent = handler.owner.queuedIntents.get(0);
      this.startId = handler.owner.queuedStartIds.get(0);
   }

   @Override
   public final void run() {
      /*
       * Mark all situations as inactive before monitoring starts.
       */
      {
         final ContentValues contentValues = new ContentValues(1);
         // With a null selection the update touches every metadata row, so no situation stays
         // marked active from an earlier run of the service.
         contentValues.put("is_active", false);
         handler.owner.service.getContentResolver().update(SituationMetadataUris.CONTENT_URI, contentValues, null, null);
      }

      {
         Cursor situations = null;

         try {
            /*
             * Check if there are any enabled situations.
             */
            situations =
               handler.owner.service.getContentResolver().query(SituationUris.CONTENT_URI, new String[] { "_id",
                  "enabled" },
                  String.format("%s != ?", "enabled"), new String[] { Integer.toString(0) },
                  null);

            if (0 == situations.getCount()) {
               // No enabled situation: report arg2 = 0 without sending message 1, so
               // ServiceHandler takes its disabled path and calls stopSelfResult for this start
               // id.
               handler.owner.handler.sendMessage(handler.owner.handler.obtainMessage(2, startId, 0, intent));

               return;
            }
         }
         finally {
            if (null != situations) {
               situations.close();
            }
         }
      }

      final SharedPreferences preferences =
         handler.owner.service.getSharedPreferences("com.soldevo.locale.preferences.main", Context.MODE_PRIVATE);

      // Sent before the final report so that ServiceHandler has stored the preferences by the time
      // it handles message 2, whose enabled path reads them; both go to the same handler and are
      // handled in order.
      handler.owner.handler.sendMessage(handler.owner.handler.obtainMessage(1, preferences));

      synchronized (SituationService.getLock()) {
         // An absent key counts as true here, so the receivers are still checked, yet the final
         // report treats an absent key as false and sends arg2 = 0.
         if (preferences.getBoolean("hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1", true)) {
            final PackageManager packageManager = handler.owner.service.getApplicationContext().getPackageManager();

            /*
             * Check if any receivers were disabled
             */
            if ((PackageManager.COMPONENT_ENABLED_STATE_DISABLED ==
               packageManager.getComponentEnabledSetting(new ComponentName(handler.owner.service.getApplicationContext(), BootReceiver.class)))
               ||
               ((PackageManager.COMPONENT_ENABLED_STATE_DISABLED == packageManager.getComponentEnabledSetting(new ComponentName(handler.owner.service
                  .getApplicationContext(), ReinstallReceiverCompat.class))))
               ||
               ((PackageManager.COMPONENT_ENABLED_STATE_DISABLED == packageManager.getComponentEnabledSetting(new ComponentName(handler.owner.service
                  .getApplicationContext(), AlarmReceiver.class))))
               ||
               ((PackageManager.COMPONENT_ENABLED_STATE_DISABLED == packageManager.getComponentEnabledSetting(new ComponentName(handler.owner.service
                  .getApplicationContext(), PluginConditionFactory$PluginAsynchronousUpdateReceiver.class))))) {
               // Any one of the four receivers being disabled is enough for a single
               // enableComponents call.
               SituationService.enableComponents(handler.owner.service.getApplicationContext());

            }
         }
      }

      if (PluginUtils.isIceCreamSandwichOrLater() &&
         (LocaleApplication.getCache(handler.owner.service.getApplicationContext())
            .getConfiguration().genericConfig.getBoolean("gTzEkhDJRaSbIyzCHAQx9h5Um", true))) {
         // On Ice Cream Sandwich or later, unless the cached configuration flag is false (absent
         // counts as true), this init thread blocks for 20 000 ms before reporting; the handler's
         // thread keeps running.
         SystemClock.sleep(20000);
      }

      // arg2 is 1 only when the preference is true; an absent key gives 0, and ServiceHandler then
      // stops the service instead of starting monitoring.
      handler.owner.handler.sendMessage(handler.owner.handler.obtainMessage(2, startId, preferences.getBoolean(
         "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1", false) ? 1 : 0, intent));
   }
}
