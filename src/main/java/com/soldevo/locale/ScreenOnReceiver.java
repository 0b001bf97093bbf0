/*
 * While enabled, drops any broadcast whose extras LocaleHelper.clearCorruptExtras flags. Otherwise
 * it reads a config boolean with default true, and when that is true it forwards the received
 * intent to the situation service with the force-location-update flag added.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.soldevo.locale.service.SituationService;

/* package */final class ScreenOnReceiver extends BroadcastReceiver
		{
			/* package */protected boolean enabled = true;

			@Override
			public final void onReceive(final Context context, final Intent intent)
			{
				if (!this.enabled)
				{
					/*
					 * Ignore broadcasts delivered after the receiver was disabled
					 */
					return;
				}

				if (LocaleHelper.clearCorruptExtras(intent))
				{
					return;
				}

				final Object receivedObjects[] = new Object[] { intent, LocaleHelper.bundleToString(intent.getExtras()) };

				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
				{
					@SuppressWarnings("unused")
					final long screenOnSeconds = SystemClock.elapsedRealtime();
				}

				final boolean isForceDiagnosticLogging = LocaleApplication.getCache(context).getConfiguration().genericConfig
						.getBoolean("AnEgga8w8I8gdjiDZBx6w31xt", true);

				if (isForceDiagnosticLogging)
				{
					// putExtra changes and returns the received intent itself. The location
					// plugin's onIntentReceived reads this same key.
					SituationService.sendUpdateBroadcast(context, intent.putExtra(
							"com.soldevo.locale.conditions.location.extra.FORCE_LOCATION_UPDATE", true), false);
				}
			}
		}
