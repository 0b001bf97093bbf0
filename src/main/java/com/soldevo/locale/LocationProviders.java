package com.soldevo.locale;

import android.content.Context;

/**
 * Holds the location providers.
 */
final class LocationProviders {

	/*
	 * package
	 */final NetworkLocationProvider networkProvider;

	/*
	 * package
	 */final SkyhookLocationProvider cellProvider;

	/**
	 * A provider that listens for the test location provider.
	 */
	/*
	 * package
	 */final TestLocationProvider testProvider;

	/*
	 * package
	 */final CellLocationProvider passiveProvider;

	/*
	 * package
	 */final SkyhookLocationProvider wifiProvider;

	/*
	 * package
	 */final WifiLocationProvider gpsProvider;

	/**
	 * Constructor.
	 *
	 * @param context Application context to be used.
	 */
	public LocationProviders(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		this.passiveProvider = new CellLocationProvider(context);
		this.testProvider = new TestLocationProvider(context);
		this.gpsProvider = new WifiLocationProvider(context);
		this.networkProvider = new NetworkLocationProvider(context);
		// The two SkyhookLocationProvider instances differ only in the boolean: cellProvider gets
		// false and wifiProvider gets true.
		this.cellProvider = new SkyhookLocationProvider(context, false);
		this.wifiProvider = new SkyhookLocationProvider(context, true);
		// Built only for its side effects; the instance is not kept.
		new LocationInitializer(context);
	}

	/**
	 * @param provider The provider
	 * @return An integer in [0, 6] ranking the provider relative to the
	 *         other ones.
	 */
	public static int providerId(final String provider) {
		// A lower number ranks first. LocationDispatcher waits while a pending provider ranks
		// lower than every fix. Example: "gps" is 4 and "network" is 5. Any other name, including
		// null, throws.
		int result;

		if (TestLocationProvider.PROVIDER_TEST.equals(provider)) {
			result = 0;
		} else if ("wifi".equals(provider)) {
			result = 1;
		} else if ("xps".equals(provider)) {
			result = 2;
		} else if ("wps".equals(provider)) {
			result = 3;
		} else if ("gps".equals(provider)) {
			result = 4;
		} else if ("network".equals(provider)) {
			result = 5;
		} else if ("cell".equals(provider)) {
			result = 6;
		} else {
			throw new IllegalArgumentException(String.format(
					"Provider %s is unknown", provider));
		}

		return result;
	}
}
