/*
 * Runs at most one test-provider request at a time on the worker looper passed in. Message 10
 * starts a request for the callback in msg.obj, 11 cancels it without reporting, and 12 is a 20 s
 * timeout that reports a null-location fix. On an emulator without the test provider registered, a
 * start finishes at once with a fixed location. finish acts only while active is set, so each
 * request reports at most once.
 */
package com.soldevo.locale;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * LocationHandler for Test locations.
 */
final class TestLocationHandler extends Handler {

	private final Context context;

	private final LocationListener listener;

	private final LocationManager locationManager;

	/**
	 * Whether or not a request is in progress.
	 */
	boolean active = false;

	private LocationCallback callback = null;

	/*
	 * package
	 */long startTime;

	/*
	 * package
	 */final Set<String> providerSet;

	/**
	 * Constructor.
	 *
	 * @param looper The handler thread's looper.
	 * @param context The application context to use.
	 */
	public TestLocationHandler(final Looper looper, final Context context) {
		super(looper);

		this.context = context;

		this.locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
		// Built once and reused for every request.
		this.listener = new ProviderLocationListener(this, (byte) 0);

		final Set<String> providers = new HashSet<String>();
		providers.add(TestLocationProvider.PROVIDER_TEST);

		this.providerSet = Collections.unmodifiableSet(providers);
	}

	/**
	 * Ends the current request and reports the result.
	 *
	 * @param loc Data to call on.
	 */
	final void finish(final LocationFix loc) {
		if (this.active) {
			this.active = false;

			// removeUpdates is called only when the test provider is registered with the
			// LocationManager.
			if (this.locationManager.getAllProviders().contains(
					TestLocationProvider.PROVIDER_TEST)) {
				this.locationManager.removeUpdates(this.listener);
			}

			this.removeMessages(12);

			if (loc != null) {
				this.callback.onLocation(loc);
			}

			this.callback = null;
		}
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		// A start while a request is active is ignored, and that callback never gets a result.
		case 10:
			final LocationCallback callback = (LocationCallback) msg.obj;

			if (!this.active) {
				(new Object[1])[0] = TestLocationProvider.PROVIDER_TEST;

				this.active = true;
				this.callback = callback;
				this.startTime = SystemClock.elapsedRealtime();

				// This path calls finish inside handleMessage itself, so the callback runs before
				// this message returns and no timeout is scheduled.
				if (PluginUtils.isGenericEmulatorDevice(this.context)
						&& !this.locationManager.getAllProviders().contains(
								TestLocationProvider.PROVIDER_TEST)) {
					final Location location = new Location(
							TestLocationProvider.PROVIDER_TEST);
					location.setLatitude(42.365562438964844D);
					location.setLongitude(-71.08307647705078D);
					location.setAccuracy(37.0F);

					final LocationFix fix = new LocationFix(location,
							this.startTime, SystemClock.elapsedRealtime(),
							TestLocationProvider.PROVIDER_TEST, this.providerSet, 0, 0, 0);
					this.finish(fix);
				} else {
					// The timeout is queued before registering, so a request always ends even if
					// no update arrives.
					this.sendEmptyMessageDelayed(12, 20000L);

					this.locationManager.requestLocationUpdates(
							TestLocationProvider.PROVIDER_TEST, 0L, 0.0f, this.listener,
							TestLocationProvider.workerThread.getLooper());
				}
			}
			break;
		case 11:
			this.finish(null);
			break;
		case 12:
			(new Object[1])[0] = TestLocationProvider.PROVIDER_TEST;
			final LocationFix fix = new LocationFix(null, this.startTime,
					SystemClock.elapsedRealtime(),
					TestLocationProvider.PROVIDER_TEST, this.providerSet, 0, 0, 0);
			this.finish(fix);
			break;
		default:
			// Any other message code is a programming error and throws.
			throw new RuntimeException("Fell through switch statement");
		}
	}
}
