/*
 * Runs start-up work for an EulaDialogFragment. It sets two boolean preferences to true in the
 * main preferences file, then enables SituationService's components and sends an update broadcast.
 */
package com.soldevo.locale;

import android.content.Context;

import com.soldevo.locale.service.SituationService;

final class StartupTask implements Runnable {

   private EulaDialogFragment mFragment;

   private final Context appContext;

   StartupTask(final EulaDialogFragment fragment) {
      super();

      mFragment = fragment;

      // The application context is captured at construction, so the fragment must be attached to
      // an activity then; run() no longer uses the fragment.
      appContext = mFragment.getActivity().getApplicationContext();
   }

   /** {@inheritDoc} */
   @Override
   public final void run() {
      LocaleHelper.putBooleanPreference(appContext, "com.soldevo.locale.preferences.main", "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1", true);
      LocaleHelper.putBooleanPreference(appContext, "com.soldevo.locale.preferences.main", "apKKqbl0TqO4wqZXq7joMoOaVPbvMS", true);

      // Components are enabled before the update broadcast is sent.
      SituationService.enableComponents(appContext);
      SituationService.sendUpdateBroadcast(appContext, null, true);
   }

}
