/*
 * Watches the main preferences and begins shutting the service down when the watched key turns
 * false. It acts only while the service is neither destroyed nor queueing, and sets queueing
 * before starting the shutdown.
 */
package com.soldevo.locale;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.soldevo.locale.service.SituationService;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
   final SituationService service;

   private PreferenceChangeListener(final SituationService owningObject) {
      service = owningObject;
   }

   PreferenceChangeListener(final SituationService owningObject, final byte ignored) {
      this(owningObject);
   }

   @Override
   public final void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
      if (!SituationService.isDestroyed(service) && !SituationService.isQueueing(service)) {
         if ("hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1".equals(key)) {
            // A removed key also reads as false, so removing it starts a shutdown as well.
            if (!preferences.getBoolean(key, false)) {
               SituationService.setQueueing(service);

               /*
                * Cancel the alarm and wait for the situation manager to shut down
                */
               ((AlarmManager)service.getSystemService(Context.ALARM_SERVICE)).cancel(SituationService.getAlarmSafetyIntent(service));

               // ShutdownTask waits off the main thread and stops the service once the wait ends.
               new ShutdownTask(this).execute(new Void [] {});
            }
         }
      }
   }
}
