/*
 * Runs loader id 1 to get the device's last known location and turns it into the model's tertiary
 * location, and into the primary when none is set. While loading, a
 * DetermineLocationDialogFragment is shown if no primary exists; it is removed on result or reset.
 * After setting the tertiary, it restarts loader 2 with GeocodeLoaderCallbacks to fetch an address
 * title. The tertiary is set only once: later results are ignored while one exists.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.soldevo.locale.ui.activities.LocationConditionActivityGoogleMaps;

/**
 * {@link ResultCallback}s used to load the last known location.
 */
public final class LocationLoaderCallbacks implements ResultCallback
{
    private LocationConditionActivityGoogleMaps mapActivity;

    private LocationLoaderCallbacks(final LocationConditionActivityGoogleMaps mapActivity)
    {
        this.mapActivity = mapActivity;
    }

    public LocationLoaderCallbacks(final LocationConditionActivityGoogleMaps mapActivity, final byte ignored)
    {
        this(mapActivity);
    }

    @Override
    public final Loader createResult(final int id,
                                              final Bundle args)
    {
        Object[] logArgs = {id, LocaleHelper.bundleToString(args)};

        switch (id)
        {
            case 1:
            {
                // The dialog is added only when there is no primary yet and none is already
                // attached under its tag. This keeps a recreated loader from adding a second
                // dialog.
                if (LocationConditionActivityGoogleMaps.getModel(mapActivity).getPrimary() == null && mapActivity.getSupportFragmentManager()
                    .findFragmentByTag(DetermineLocationDialogFragment.class.getName()) == null)
                {
                    mapActivity
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .add(new DetermineLocationDialogFragment(),
                            DetermineLocationDialogFragment.class.getName()).commitAllowingStateLoss();
                }

                // The loader is created whether or not the dialog was shown.
                return new LastLocationLoader(mapActivity.getApplicationContext());
            }
        }

        throw new AssertionError();
    }

    @Override
    public final void reportResult(final Loader loader)
    {
        // On reset the progress dialog is removed, so it does not stay up without a loader.
        switch (loader.getId())
        {
            case 1:
            {
                final Fragment fragment = mapActivity.getSupportFragmentManager()
                    .findFragmentByTag(DetermineLocationDialogFragment.class.getName());

                if (fragment != null)
                {
                    mapActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }

                break;
            }
            default:
            {
                throw new AssertionError();
            }
        }
    }

    @Override
    public final void reportResultWithData(final Loader loader,
                                                   final Object data)
    {
        LocationFix lastKnownLocation = (LocationFix) data;

        Object[] logArgs = {loader.getId(), lastKnownLocation};

        switch (loader.getId())
        {
            case 1:
            {
                {
                    // The dialog is removed whatever the result. Its onDismiss then records a
                    // "Dismiss" event, since no button was pressed.
                    final Fragment fragment = mapActivity.getSupportFragmentManager()
                        .findFragmentByTag(DetermineLocationDialogFragment.class.getName());

                    if (fragment != null)
                    {
                        mapActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    }
                }

                // Results are applied only while no tertiary exists.
                if (LocationConditionActivityGoogleMaps.getModel(mapActivity).getTertiary() == null)
                {

                    // With no usable fix, LocationFinder's last known location is tried instead
                    // and the user is told the location could not be determined.
                    if (lastKnownLocation == null
                        || lastKnownLocation.getLocation() == null)
                    {
                        lastKnownLocation = LocationFinder.getLastKnownLocation(mapActivity
                            .getApplicationContext());

                        // The toast is skipped while any of these four dialogs is attached.
                        if (mapActivity.getSupportFragmentManager()
                            .findFragmentByTag(AirplaneModeDialogFragment.class.getName()) == null
                            && mapActivity.getSupportFragmentManager()
                                .findFragmentByTag(ConnectivityDialogFragment.class.getName()) == null
                            && mapActivity.getSupportFragmentManager()
                                .findFragmentByTag(TetheringDialog.class.getName()) == null
                            && mapActivity.getSupportFragmentManager()
                                .findFragmentByTag(LocationSettingsDialog.class.getName()) == null)
                        {
                            Toast.makeText(mapActivity.getApplicationContext(),
                                R.string.location_unable_to_determine_location,
                                Toast.LENGTH_LONG).show();
                        }
                    }

                    // The fallback may also be null; then nothing is set and no geocode starts.
                    if (lastKnownLocation != null)
                    {
                        // Degrees become millionths, e.g. 37.4219983 gives 37421998.
                        final int secondaryLatitudeE6 = (int) Math
                            .round(lastKnownLocation.getLocation().getLatitude() * 1E6);
                        final int secondaryLongitudeE6 = (int) Math
                            .round(lastKnownLocation.getLocation().getLongitude() * 1E6);
                        final int minimumRadiusMeters = 100;
                        // Floor of 100 m: an accuracy of 35.7 gives 100 and 250.4 gives 250. The
                        // same value is stored as the minimum radius.
                        final int radiusMeters = Math.round(Math.max(minimumRadiusMeters,
                            lastKnownLocation.getLocation().getRadius()));

                        // The title is null so that GeocodeLoaderCallbacks id 2 fills it in later.
                        LocationConditionActivityGoogleMaps.getModel(mapActivity)
                            .setTertiary(
                                new UiLocation(null, secondaryLatitudeE6,
                                    secondaryLongitudeE6, radiusMeters, radiusMeters));

                        if (LocationConditionActivityGoogleMaps.getModel(mapActivity)
                            .getPrimary() == null)
                        {
                            // The primary takes the same tertiary object. This lets the id 2
                            // result match its coordinates and title it too.
                            LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                .setPrimary(
                                    LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                        .getTertiary());
                        }

                        /*
                         * Load reverse geocoded location
                         */
                        final Bundle geocodeArgs = new Bundle();
                        geocodeArgs.putInt(LocationLoader.EXTRA_LATITUDE_E6,
                            secondaryLatitudeE6);
                        geocodeArgs.putInt(LocationLoader.EXTRA_LONGITUDE_E6,
                            secondaryLongitudeE6);
                        // restartLoader replaces any loader 2 already running, so the new
                        // coordinates are used.
                        mapActivity.getSupportLoaderManager().restartLoader(
                            2, geocodeArgs,
                            new GeocodeLoaderCallbacks(mapActivity, (byte) 0));
                    }
                }

                break;
            }
            default:
            {
                throw new AssertionError();
            }
        }
    }
}
