/*
 * Turns the background machinery on or off in one step. onReceive reads the boolean extra and
 * passes it to setReceiversEnabled. That method sets four manifest receivers through
 * PackageManager, enables or disables ConnectivityService, stores the flag in the main
 * preferences, and, when enabling, sends an update broadcast through SituationService. An Intent
 * without the extra changes nothing.
 */
package com.soldevo.locale.service.receivers.internal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.conditions.PluginConditionFactory$PluginAsynchronousUpdateReceiver;
import com.soldevo.locale.service.ConnectivityService;
import com.soldevo.locale.service.SituationService;
import com.soldevo.locale.service.receivers.external.BootReceiver;
import com.soldevo.locale.service.receivers.external.ReinstallReceiverCompat;

/**
 * Enables or disables the background receivers and services according to {@link #serviceEnabledExtra}.
 */
public final class ToggleReceiver extends BroadcastReceiver {

   /**
    * Type: {@code boolean}.
    * <p>
    * Should enable the service
    */
   private static final String serviceEnabledExtra = ToggleReceiver.class.getName()
         + ".extra.BOOLEAN_IS_SERVICE_ENABLED"; //$NON-NLS-1$

   /**
    * Synchronized on the class so two toggles cannot interleave their component changes and
    * preference write. Throws IllegalArgumentException for a null context.
    */
   private static synchronized void setReceiversEnabled(final Context context, final boolean isEnabled) {
      if (null == context) {
         throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
      }

      final Object[] m0 = { isEnabled };

      // The disabled state is explicit rather than the manifest default, so it overrides what the
      // manifest declares.
      final int newState = isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

      final PackageManager packageManager = context.getPackageManager();
      // DONT_KILL_APP keeps the running process alive while its own components change state.
      packageManager.setComponentEnabledSetting(new ComponentName(context, BootReceiver.class), newState,
            PackageManager.DONT_KILL_APP);

      final ComponentName reinstallReceiver = new ComponentName(context, ReinstallReceiverCompat.class);
      packageManager.setComponentEnabledSetting(reinstallReceiver, newState, PackageManager.DONT_KILL_APP);

      final ComponentName alarmReceiver = new ComponentName(context, AlarmReceiver.class);
      packageManager.setComponentEnabledSetting(alarmReceiver, newState, PackageManager.DONT_KILL_APP);

      final ComponentName asyncReceiver = new ComponentName(context,
            PluginConditionFactory$PluginAsynchronousUpdateReceiver.class);
      packageManager.setComponentEnabledSetting(asyncReceiver, newState, PackageManager.DONT_KILL_APP);

      if (isEnabled) {
         ConnectivityService.enable(context);
      } else {
         ConnectivityService.disable(context);
      }

      /*
       * Update preferences
       */
      LocaleHelper.putBooleanPreference(context, "com.soldevo.locale.preferences.main", //$NON-NLS-1$
            "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1", isEnabled); //$NON-NLS-1$

      /*
       * Request an update once enabled
       */
      if (isEnabled) {
         // Sent last, after components and preference are set, with no source Intent and without
         // forcing a condition check.
         SituationService.sendUpdateBroadcast(context, null, false);
      }
   }

   @Override
   public final void onReceive(final Context context, final Intent intent) {
      final Object[] m0 = { intent, LocaleHelper.bundleToString(intent.getExtras()) };

      if (intent.hasExtra(serviceEnabledExtra)) {
         // The default true is never used because hasExtra was checked first.
         setReceiversEnabled(context.getApplicationContext(), intent.getBooleanExtra(serviceEnabledExtra, true));
      }
   }
}
