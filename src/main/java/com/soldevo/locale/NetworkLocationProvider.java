/*
 * Supplies the platform network location provider as a ManagedLocationProvider. start and stop
 * only post messages 10 and 11 to a NetworkLocationHandler, so the caller never blocks.
 * isAvailable checks a configuration flag, the emulator case, the device feature, the provider
 * setting, and wifi requirements in airplane mode or without a mobile network. getPriority returns
 * POWER_LOW, so any non-STOP action in LocationDispatcher allows it.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;

/**
 * Network location provider for retrieving locations directly from the network.
 */
final class NetworkLocationProvider implements ManagedLocationProvider {

	/**
	 * Static, so every instance shares one background thread. Both the handler and the platform
	 * listener run on its looper.
	 */
	static final HandlerThread workerThread = LocaleHelper
			.createHandlerThread(NetworkLocationProvider.class
					.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);

	private final Context context;

	private final Handler handler;

	/**
	 * Constructor for the NetworkLocationProvider.
	 *
	 * @param context The application context to be used.
	 */
	public NetworkLocationProvider(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		this.context = LocaleHelper.getAppContext(context);

		this.handler = new NetworkLocationHandler(
				NetworkLocationProvider.workerThread.getLooper(), this.context);
	}

	@Override
	public final void stop() {
		// Cancels without a report; the handler ignores it when no request is active.
		this.handler.sendEmptyMessage(11);
	}

	@Override
	public final void start(final LocationCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback cannot be null");
		}

		// The callback travels in msg.obj and is read back by the handler's message 10 case.
		this.handler.sendMessage(this.handler.obtainMessage(10, callback));
	}

	@Override
	public final boolean isAvailable(final LocationMode mode) {
		if (mode == null) {
			throw new IllegalArgumentException("type cannot be null");
		}

		final AppContainer manager = LocaleApplication.getCache(context);
		final Configuration2 toggle = manager.getConfiguration();

		// The flag defaults to true when the key is absent.
		if (!toggle.genericConfig.getBoolean("6HZIo9djDUEUtMYZbR3GcLqaa", true)) {
			return false;
		}

		if (PluginUtils.isGenericEmulatorDevice(this.context)) {
			return false;
		}

		if (!this.context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_LOCATION_NETWORK)) {
			(new Object[1])[0] = PackageManager.FEATURE_LOCATION_NETWORK;
			return false;
		}

		final LocationManager locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return false;
		}

		// In airplane mode the provider is only usable when the device has wifi and wifi is on.
		if (Settings.System.getInt(this.context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
			if (!this.context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_WIFI)) {
				(new Object[1])[0] = PackageManager.FEATURE_WIFI;
				return false;
			}

			final WifiManager wifi = (WifiManager) this.context
					.getSystemService(Context.WIFI_SERVICE);

			if (!wifi.isWifiEnabled()) {
				return false;
			}
		}

		final ConnectivityManager connectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo mobileNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// With no mobile network, or one that is not available, wifi must be present and enabled.
		// For example, a device without mobile data and with wifi off reports false.
		if (mobileNetworkInfo == null
				|| !mobileNetworkInfo.isAvailable()) {
			if (!this.context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_WIFI)) {
				(new Object[1])[0] = PackageManager.FEATURE_WIFI;
				return false;
			}

			final WifiManager wifi = (WifiManager) this.context
					.getSystemService(Context.WIFI_SERVICE);

			if (!wifi.isWifiEnabled()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public final String getName() {
		return LocationManager.NETWORK_PROVIDER;
	}

	@Override
	public final int getPriority() {
		// Criteria.POWER_LOW is 1, the lowest level allowsPowerLevel accepts.
		return Criteria.POWER_LOW;
	}
}
