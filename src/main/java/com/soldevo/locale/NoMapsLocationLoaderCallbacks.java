/*
 * Runs the last-location loader (id 1) for the screen without maps. When the model has no primary
 * location yet, the result fix, or failing that the last known location, becomes the primary
 * location. The callback then starts the geocode loader (id 2) with the same coordinates, and
 * NoMapsGeocodeLoaderCallbacks fills in the address as its title.
 */
package com.soldevo.locale;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.LocationConditionActivityNoMaps;

/**
 * Loader callbacks for the location loader of the screen without maps
 * 
 * 
 */
public final class NoMapsLocationLoaderCallbacks implements ResultCallback
{

    private LocationConditionActivityNoMaps activity;

    private NoMapsLocationLoaderCallbacks(final LocationConditionActivityNoMaps activity)
    {
        this.activity = activity;
    }

    public NoMapsLocationLoaderCallbacks(LocationConditionActivityNoMaps activity, byte dummyByte)
    {
        this(activity);
    }

    @Override
	public Loader createResult(final int id, final Bundle args) {
		final Object[] values = new Object[] { id, LocaleHelper.bundleToString(args) };

		Loader loader = null;
		switch (id) {
		// The loader takes no arguments; the bundle is not read.
		case 1: {
			final Context appContext = activity.getApplicationContext();
			final LastLocationLoader finder = new LastLocationLoader(appContext);
			loader = finder;
			break;
		}

		default:
			throw new AssertionError();
		}

		return loader;
    }

    @Override
    public void reportResult(final Loader loader)
    {
        switch (loader.getId()) {
            // A reset loader needs no action.
            case 1: {
                break;
            }

            default:
                throw new AssertionError();
        }
    }

    @Override
	public void reportResultWithData(final Loader loader, final Object data) {
		LocationFix fix = (LocationFix) data;
		final Object[] values = new Object[] { loader.getId(), fix };

		switch (loader.getId()) {
		case 1: {

			// An existing primary location, such as one already chosen, is kept, and no geocoding
			// is started.
			if (null == LocationConditionActivityNoMaps.getModel(activity).getPrimary()) {
				// A missing fix, or one without a location, falls back to the last known location.
				if (fix == null || fix.getLocation() == null) {
					fix = LocationFinder.getLastKnownLocation(activity.getApplicationContext());
				}

				// With no fix from either source the model stays empty.
				if (null != fix) {

					// Degrees become integer microdegrees, rounded; for example 52.5200004 times
					// 1E6 gives 52520000.4, which rounds to 52520000.
					final int latitudeE6 = (int) Math.round(fix.getLocation().getLatitude() * 1E6);
					final int longitudeE6 = (int) Math.round(fix.getLocation().getLongitude() * 1E6);
					// The radius has a floor of 100 m and is rounded: an accuracy of 35.2 gives
					// 100, and 180.6 gives 181. The same value fills both radius fields.
					LocationConditionActivityNoMaps.getModel(activity).setPrimary(
							new UiLocation(null, latitudeE6, longitudeE6, Math.round(Math.max(100.0F,
									fix.getLocation().getRadius())), Math.round(Math.max(100.0F,
									fix.getLocation().getRadius()))));

					final Bundle bundle = new Bundle();
					bundle.putInt(LocationLoader.EXTRA_LATITUDE_E6, (int) Math.round(fix.getLocation().getLatitude()
							* 1E6));
					bundle.putInt(LocationLoader.EXTRA_LONGITUDE_E6, (int) Math.round(fix.getLocation().getLongitude()
							* 1E6));
					// Starting loader 2 here chains the reverse geocode, which adds an address
					// title to the location just stored.
					activity.getSupportLoaderManager().initLoader(2, bundle,
							new NoMapsGeocodeLoaderCallbacks(activity, (byte) 0));
				}
			}
			break;
		}

		default:
			throw new AssertionError();
		}
	}
	
}
