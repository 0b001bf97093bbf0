/*
 * Supplies the test location provider as a ManagedLocationProvider backed by a TestLocationHandler
 * on its own background thread. start and stop post messages 10 and 11 to that handler.
 * isAvailable reports true on an emulator, or on a device where the test provider is registered,
 * unless a configuration flag disables it.
 */
package com.soldevo.locale;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * A location provider that reads locations from the test location provider.
 */
public final class TestLocationProvider implements ManagedLocationProvider {

	/**
	 * Used as both the provider name and the fix provider. LocationProviders.providerId ranks it
	 * 0, the best rank.
	 */
	public static final String PROVIDER_TEST = "com.soldevo.locale.location.test";

	/**
	 * Static and separate from the network provider's thread. All instances share it.
	 */
	static final HandlerThread workerThread = LocaleHelper
			.createHandlerThread(TestLocationProvider.class
					.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);

	private final Context context;

	private final Handler handler;

	private final LocationManager locationManager;

	/**
	 * Constructor.
	 *
	 * @param context Application context to be used.
	 */
	public TestLocationProvider(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		this.context = LocaleHelper.getAppContext(context);
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		this.handler = new TestLocationHandler(
				TestLocationProvider.workerThread.getLooper(),
				this.context);
	}

	@Override
	public final void stop() {
		this.handler.sendEmptyMessage(11);
	}

	@Override
	public final void start(final LocationCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback cannot be null");
		}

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
		if (!toggle.genericConfig.getBoolean("VaQfiCJP29oUDatZ7fsgBic5W", true)) {
			return false;
		}

		// On an emulator it counts as available even when unregistered, because the handler then
		// makes up a fix itself.
		if (PluginUtils.isGenericEmulatorDevice(this.context)) {
			return true;
		} else if (this.locationManager.getAllProviders().contains(
				TestLocationProvider.PROVIDER_TEST)) {
			return true;
		} else {
			// This is a real device and the test provider is not registered
			return false;
		}
	}

	@Override
	public final String getName() {
		return TestLocationProvider.PROVIDER_TEST;
	}

	@Override
	public final int getPriority() {
		// Criteria.POWER_LOW is 1, so any non-STOP action in LocationDispatcher allows this
		// provider.
		return Criteria.POWER_LOW;
	}
}
