package com.soldevo.locale.service.receivers.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.service.SituationService;

/**
 * Forwards the received Intent to {@link SituationService} as an update request, restoring its previous action.
 */
public final class StartReceiver extends BroadcastReceiver {

   @Override
   public final void onReceive(final Context context, final Intent intent) {
      final Object[] m0 = { intent, LocaleHelper.bundleToString(intent.getExtras()) };

      // The force flag is read and then removed, so it is not carried on inside the forwarded
      // intent.
      final boolean forceUpdate = intent.getBooleanExtra("com.soldevo.locale.intent.extra.BOOLEAN_FORCE_CONDITION_CHECK", //$NON-NLS-1$
            false);
      intent.removeExtra("com.soldevo.locale.intent.extra.BOOLEAN_FORCE_CONDITION_CHECK"); //$NON-NLS-1$

      /*
       * We are actually delegating this intent to the background service. So we actually want to use the previous
       * Intent action.
       */
      intent.setAction(intent.getStringExtra("com.soldevo.locale.intent.EXTRA_STRING_PREVIOUS_ACTION")); //$NON-NLS-1$
      // If the previous-action extra is absent, the action becomes null. The extra is removed once
      // it has been applied.
      intent.removeExtra("com.soldevo.locale.intent.EXTRA_STRING_PREVIOUS_ACTION"); //$NON-NLS-1$

      SituationService.requestUpdate(context.getApplicationContext(), intent, forceUpdate);
   }

}
