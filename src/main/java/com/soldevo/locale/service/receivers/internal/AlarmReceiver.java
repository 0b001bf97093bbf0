package com.soldevo.locale.service.receivers.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.service.SituationService;

/**
 * The {@link AlarmReceiver} forwards the broadcasts it receives to {@link SituationService} as update requests.
 */
public final class AlarmReceiver extends BroadcastReceiver {
   /**
    * Every received intent is passed on whatever its action, and the update is never forced.
    */
   @Override
   public final void onReceive(final Context context, final Intent intent) {
      final Object[] m0 = { intent, LocaleHelper.bundleToString(intent.getExtras()) };

      SituationService.requestUpdate(context.getApplicationContext(), intent, false);
   }
}
