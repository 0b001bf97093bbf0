/*
 * Handles the system boot broadcast by asking SituationService for a non-forced update, passing
 * the received Intent along; any other action only falls through.
 */
package com.soldevo.locale.service.receivers.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.service.SituationService;

/**
 * On boot this requests an update from {@link SituationService}.
 */
public final class BootReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(final Context context, final Intent intent) {
      final Object[] m0 = { intent.toString(), LocaleHelper.bundleToString(intent.getExtras()) };

      // equals is called on the constant, so an Intent with a null action takes the else branch
      // instead of throwing.
      if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
         // The application context is used because the receiver's own context is valid only during
         // onReceive.
         SituationService.requestUpdate(context.getApplicationContext(), intent, false);
      } else {
         final Object[] m2 = { intent.getAction() };
      }
   }
}
