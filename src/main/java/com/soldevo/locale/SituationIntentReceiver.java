/*
 * Forwards each broadcast it receives to SituationService.sendUpdateBroadcast with the flag false.
 * Callers can reach only the constructor taking an unused byte, which delegates to the private
 * no-op one.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.SituationService;

public final class SituationIntentReceiver extends BroadcastReceiver {
   private SituationIntentReceiver() {
      /*
       * no-op
       */
   }

   public SituationIntentReceiver(final byte ignored) {
      this();
   }

   @Override
   public final void onReceive(final Context context, final Intent intent) {
      LocaleHelper.bundleToString(intent.getExtras());

      SituationService.sendUpdateBroadcast(context, intent, false);
   }
}
