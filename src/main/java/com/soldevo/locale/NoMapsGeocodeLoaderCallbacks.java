/*
 * Runs the reverse geocode loader (id 2) for the screen without maps. createResult builds a
 * LocationLoader from latitude and longitude in the bundle. reportResultWithData copies the first
 * place's address into the model's primary location, but only while that location has no title.
 */
package com.soldevo.locale;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.LocationConditionActivityNoMaps;

public final class NoMapsGeocodeLoaderCallbacks implements ResultCallback {
	private LocationConditionActivityNoMaps activity;

	private NoMapsGeocodeLoaderCallbacks(final LocationConditionActivityNoMaps activity) {
		this.activity = activity;
	}

	/**
	 * The byte is ignored; this constructor only delegates to the private one.
	 */
	public NoMapsGeocodeLoaderCallbacks(LocationConditionActivityNoMaps activity, byte dummyByte) {
		this(activity);
	}

	@Override
	public Loader createResult(final int id, final Bundle args) {
		final Object[] values = new Object[] { id, LocaleHelper.bundleToString(args) };

		Loader loader = null;

		switch (id) {
		case 2: {
			final Context appContext = activity.getApplicationContext();
			// Missing coordinates read as 0, since Bundle.getInt defaults to 0.
			final int latitudeE6 = args.getInt(LocationLoader.EXTRA_LATITUDE_E6);
			final int longitudeE6 = args.getInt(LocationLoader.EXTRA_LONGITUDE_E6);

			loader = new LocationLoader(appContext, latitudeE6, longitudeE6);
			break;
		}

		default:
			throw new AssertionError();
		}
		return loader;
	}

	@Override
	public void reportResult(final Loader loader) {
		switch (loader.getId()) {
		// A reset loader needs no action.
		case 2: {

			break;
		}
		default:
			throw new AssertionError();
		}
	}

	@Override
	public void reportResultWithData(final Loader loader, final Object data) {
		final PlaceSearchResult response = (PlaceSearchResult) data;
		final Object[] values = new Object[] { loader.getId(), response };

		switch (loader.getId()) {
		case 2: {
			// Only an OK status is applied; a null response or any other status leaves the model
			// as it is.
			if (null != response && PlaceStatus.OK == response.getStatusCode()) {
				final UiLocation fixedCondition = LocationConditionActivityNoMaps.getModel(activity).getPrimary();
				// A title already set is not overwritten by the geocoded address.
				if (LocationConditionActivityNoMaps.getModel(activity).getPrimary().title == null) {

					// Coordinates and both radii are carried over unchanged; only the title is
					// replaced by the first place's address.
					final UiLocation updatedCondition = new UiLocation(response.getPlaces().get(0).getAddress(), fixedCondition.latitudeE6, fixedCondition.longitudeE6, fixedCondition.radiusMeters, fixedCondition.minimumRadiusMeters);

					LocationConditionActivityNoMaps.getModel(activity).setPrimary(updatedCondition);
				}
			}
			break;
		}

		default:
			throw new AssertionError();
		}
	}
	
}
