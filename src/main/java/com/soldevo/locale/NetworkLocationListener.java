/*
 * Receives platform network-provider updates for one request. It drops unusable fixes, raises
 * accuracy to a floor, and hands a single fix to NetworkLocationHandler.finish. enabled is set by
 * the constructor and cleared by finish, so updates after the first accepted fix are ignored. A
 * provider-disabled event ends the request with a null-location fix.
 */
package com.soldevo.locale;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.List;

/**
 * Listener for various network location requests.
 */
final class NetworkLocationListener implements LocationListener {

	/**
	 * Cached application context.
	 */
	private final Context context;

	/**
	 * Whether or not we are listening for a result.
	 */
	boolean enabled = false;

	/**
	 * Handler to send a location fix / failure to.
	 */
	private NetworkLocationHandler handler;

	/**
	 * Cached WiFi manager.
	 */
	private WifiManager wifiManager;

	/**
	 * Constructor.
	 *
	 * @param handler The handler to send results to.
	 * @param context The application context to use.
	 */
	public NetworkLocationListener(final NetworkLocationHandler handler,
			final Context context) {
		this.handler = handler;
		this.enabled = true;
		this.context = context;
		this.wifiManager = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public final void onLocationChanged(final Location loc) {
		final Object[] receivedLogArgs = { loc,
				LocaleHelper.bundleToString(loc.getExtras()) };

		if (this.enabled) {
			// Drops fixes with no accuracy, a non-positive accuracy, or coordinates at exactly (0,
			// 0). Because && binds tighter than ||, both coordinates must be zero: latitude 0 with
			// longitude 5 passes.
			if (!loc.hasAccuracy() || Float.compare(loc.getAccuracy(), 0f) <= 0
					|| Double.compare(loc.getLatitude(), 0.0D) == 0
					&& Double.compare(loc.getLongitude(), 0.0D) == 0) {
				return;
			}

			// Locations received in airplane mode are ignored
			if (Settings.System.getInt(this.context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
				return;
			}

			// conv_loc is the same object as loc, so the accuracy change below also applies to the
			// Location stored in the fix.
			final Location conv_loc = loc;

			final Bundle extras = loc.getExtras();

			// The extras mark the fix as cellular only if the bundle is non-null,
			// clearCorruptBundle returns false, and networkLocationType is "cell".
			boolean is_cellular = !(extras == null || LocaleHelper
					.clearCorruptBundle(extras)) && ("cell".equals(extras.getString("networkLocationType")));

			// Otherwise the fix is also treated as cellular when wifi is not enabled or the scan
			// results are null or empty.
			if (!is_cellular) {
				final List<ScanResult> scan_results = this.wifiManager
						.getScanResults();
				final int wifi_state = this.wifiManager.getWifiState();

				is_cellular = !(WifiManager.WIFI_STATE_ENABLED == wifi_state)
						|| scan_results == null || scan_results.isEmpty();
			}

			// Accuracy is only ever raised, to at least 1000 for cellular fixes and 100 for
			// others. For example, 350 becomes 1000 if cellular and stays 350 otherwise; 40
			// becomes 100 if not cellular.
			if (is_cellular) {
				final float origAccuracy = conv_loc.getAccuracy();
				final float newAccuracy = Math.max(1000.0F, origAccuracy);
				final Object[] accuracyLogArgs = { origAccuracy, newAccuracy };
				conv_loc.setAccuracy(newAccuracy);
			} else {
				final float origAccuracy = conv_loc.getAccuracy();
				final float newAccuracy = Math.max(100.0F, origAccuracy);
				final Object[] accuracyLogArgs = { origAccuracy, newAccuracy };
				conv_loc.setAccuracy(newAccuracy);
			}

			final LocationFix fix = new LocationFix(loc,
					this.handler.startTime, SystemClock.elapsedRealtime(),
					LocationManager.NETWORK_PROVIDER, this.handler.providerSet,
					0, 0, 0);
			this.handler.finish(fix);
		}
	}

	@Override
	public final void onProviderDisabled(final String provider) {
		(new Object[1])[0] = provider;

		// After the request has finished, a disable event is ignored.
		if (!this.enabled) {
			return;
		}

		final LocationFix fix = new LocationFix(null, this.handler.startTime,
				SystemClock.elapsedRealtime(),
				LocationManager.NETWORK_PROVIDER, this.handler.providerSet, 0,
				0, 0);
		this.handler.finish(fix);
	}

	@Override
	public final void onProviderEnabled(final String provider) {
		// Ignore
	}

	@Override
	public final void onStatusChanged(final String provider, final int status,
			final Bundle extras) {
		// Ignore
	}
}
