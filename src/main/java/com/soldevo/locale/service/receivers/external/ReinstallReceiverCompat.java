package com.soldevo.locale.service.receivers.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.service.SituationService;

/**
 * When this application's package is replaced, this requests an update from {@link SituationService}.
 */
public final class ReinstallReceiverCompat extends BroadcastReceiver {
   @Override
   public final void onReceive(final Context context, final Intent intent) {
      final Object[] m0 = { intent.toString(), LocaleHelper.bundleToString(intent.getExtras()) };

      if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
         // Relies on ACTION_PACKAGE_REPLACED carrying a data URI whose scheme-specific part is the
         // package name.
         final String replacedPackageName = intent.getData().getSchemeSpecificPart();

         // An exact match, so only this package's own update triggers the update.
         if (replacedPackageName.equals(context.getPackageName())) {
            final Object[] m1 = { replacedPackageName };
            SituationService.requestUpdate(context.getApplicationContext(), intent, false);
         } else {
            final Object[] m = { replacedPackageName };
         }
      } else {
         final Object[] m2 = { intent.getAction() };
      }
   }
}
