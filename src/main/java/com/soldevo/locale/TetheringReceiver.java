/*
 * Reacts to Wi-Fi hotspot state broadcasts. When the hotspot turns on, it posts an auto-cancelling
 * notification that opens DialogActivity with the tethering dialog fragment, then requests a
 * situation update. When the hotspot turns off, it removes that notification and requests an
 * update with the force-location-update flag. A sticky broadcast replayed at registration still
 * updates the notification but sends no update. Other states are ignored.
 */
package com.soldevo.locale;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.SituationService;
import com.soldevo.locale.ui.activities.DialogActivity;

/**
 * Monitors for changes in Wifi hotspot state. Used for tethering.
 */
/* package */final class TetheringReceiver extends BroadcastReceiver
{
	/* package */protected boolean enabled = true;

	@Override
	public final void onReceive(final Context context, final Intent intent)
	{
		if (!this.enabled)
		{
			return;
		}

		if (LocaleHelper.clearCorruptExtras(intent))
		{
			return;
		}

		final Object receivedObjects[] = new Object[] { intent,
				LocaleHelper.bundleToString(intent.getExtras()) };

		// A missing extra reads as disabled, so the notification is cancelled.
		final int wifiState = intent
				.getIntExtra("wifi_state", DeviceUtils.WIFI_AP_STATE_DISABLED);

		if (DeviceUtils.WIFI_AP_STATE_ENABLED == wifiState)
		{
			/*
			 * Show the tethering notification and request an update
			 */

			final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			final Notification notification = new Notification(
					R.drawable.ic_stat_notify,
							context.getString(R.string.location_notification_tethering_primary), 0);
			// Plain assignment leaves FLAG_AUTO_CANCEL as the only flag, so tapping the
			// notification dismisses it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			notification
			.setLatestEventInfo(
					context,
					context.getString(R.string.location_notification_tethering_primary),
					context.getString(R.string.location_notification_tethering_secondary),
					PendingIntent
							.getActivity(
									context,
									0,
									new Intent(
											context,
											DialogActivity.class)
											.putExtra(DialogActivity.classExtraKey,
													TetheringDialogFragment.class
															.getName()),
															0));

			// Id 3 must match the cancel call in the disabled branch, or turning the hotspot off
			// would leave this notification showing.
			nm.notify(
					3,
					notification);

			/*
			 * Skip the sticky broadcast delivered on registration
			 */
			if (!isInitialStickyBroadcast())
			{
				SituationService.sendUpdateBroadcast(context, null, false);
			}
		}
		else if (DeviceUtils.WIFI_AP_STATE_DISABLED == wifiState)
		{
			/*
			 * Remove the tethering notification and force a location update
			 */

			final NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			nm.cancel(3);

			/*
			 * Skip the sticky broadcast delivered on registration
			 */
			if (!isInitialStickyBroadcast())
			{
				final boolean isForceLocationUpdate = true;

				// putExtra changes and returns the received intent, so the update carries its
				// original extras plus this flag.
				SituationService
						.sendUpdateBroadcast(
								context,
								intent.putExtra(
										"com.soldevo.locale.conditions.location.extra.FORCE_LOCATION_UPDATE",
										isForceLocationUpdate),
								false);
			}
		}
	}
}
