/*
 * Builds reverse-geocode loaders for ids 2, 3 and 6 from a latitude and longitude in millionths.
 * It uses the first returned place's address as the title of one model location: id 2 titles the
 * tertiary, id 3 the primary, id 6 the secondary. Each result keeps that location's coordinates
 * and radii and replaces only the title. For ids 2 and 6 the primary is updated too when it was
 * taken from the location being titled. The model is reached through
 * LocationConditionActivityGoogleMaps.getModel each time, and any other loader id raises
 * AssertionError.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.LocationConditionActivityGoogleMaps;

/**
 * {@link ResultCallback}s used to load geocode locations. This ResultCallback simply loads the results and updates the data model.
 */
public final class GeocodeLoaderCallbacks implements ResultCallback
{
    /**
     * Source of the application context and of the model; fixed at construction.
     */
    private LocationConditionActivityGoogleMaps mapActivity;

    private GeocodeLoaderCallbacks(final LocationConditionActivityGoogleMaps mapActivity)
    {
        this.mapActivity = mapActivity;
    }

    /**
     * The byte argument is not read; this constructor only delegates to the private one.
     */
    public GeocodeLoaderCallbacks(final LocationConditionActivityGoogleMaps mapActivity, final byte ignored)
    {
        this(mapActivity);
    }

    @Override
    public final Loader createResult(final int id,
                                              final Bundle args)
    {
        Loader loader;

        Object[] logParams = {id, LocaleHelper.bundleToString(args)};

        // All three ids use the same loader type; reportResultWithData decides which location
        // receives the result.
        switch (id)
        {
            case 2:
            case 3:
            case 6:
            {
                {
                    // args must be non-null; a missing key reads as 0, as Bundle.getInt does.
                    loader = new LocationLoader(mapActivity
                        .getApplicationContext(),
                        args.getInt(LocationLoader.EXTRA_LATITUDE_E6),
                        args.getInt(LocationLoader.EXTRA_LONGITUDE_E6));
                }

                break;
            }
            default:
            {
                throw new AssertionError();
            }
        }

        return loader;
    }

    @Override
    public final void reportResult(final Loader loader)
    {
        // A reset needs no action; the switch only rejects ids this class does not handle.
        switch (loader.getId())
        {
            case 2:
            case 3:
            case 6:
            {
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
        // A null response or a non-OK status leaves the model unchanged. An OK response must
        // contain at least one place, since get(0) is read.
        final PlaceSearchResult response = (PlaceSearchResult) data;
        Object[] logParams = {loader.getId(), response};

        switch (loader.getId())
        {
            case 2:
            {
                if (response != null && (PlaceStatus.OK == response.getStatusCode()))
                {
                    final UiLocation secondaryLocation = LocationConditionActivityGoogleMaps.getModel(mapActivity)
                        .getTertiary();

                    // Only an untitled tertiary is filled, so a later result does not overwrite
                    // it. The tertiary is expected to exist, because LocationLoaderCallbacks sets
                    // it before starting loader 2.
                    if (LocationConditionActivityGoogleMaps.getModel(mapActivity).getTertiary().title == null)
                    {
                        LocationConditionActivityGoogleMaps.getModel(mapActivity).setTertiary(
                            new UiLocation(response.getPlaces().get(0).getAddress(),
                                secondaryLocation.latitudeE6, secondaryLocation.longitudeE6,
                                secondaryLocation.radiusMeters,
                                secondaryLocation.minimumRadiusMeters));

                        UiLocation primary = LocationConditionActivityGoogleMaps.getModel(mapActivity)
                            .getPrimary();

                        // The primary shares the new title only if it is untitled and sits at
                        // exactly the tertiary's coordinates. This is the case after
                        // LocationLoaderCallbacks copies the tertiary into the primary; a primary
                        // the user has moved keeps its own state.
                        if (primary != null && primary.title == null
                            && primary.latitudeE6 == LocationConditionActivityGoogleMaps
                                .getModel(mapActivity).getTertiary().latitudeE6
                            && primary.longitudeE6 == LocationConditionActivityGoogleMaps
                                .getModel(mapActivity).getTertiary().longitudeE6)
                        {
                            // Coordinates come from the tertiary, while radius and minimum radius
                            // stay those of the current primary.
                            LocationConditionActivityGoogleMaps.getModel(mapActivity).setPrimary(
                                new UiLocation(response.getPlaces().get(0).getAddress(),
                                    LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                        .getTertiary().latitudeE6,
                                    LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                        .getTertiary().longitudeE6,

                                    LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                        .getPrimary().radiusMeters,
                                    LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                        .getPrimary().minimumRadiusMeters));
                        }
                    }
                }

                break;
            }
            case 3:
            {
                if (response != null && (PlaceStatus.OK == response.getStatusCode()))
                {
                    final UiLocation primary = LocationConditionActivityGoogleMaps.getModel(mapActivity)
                        .getPrimary();

                    if (primary != null)
                    {
                        // The address replaces the primary's title; coordinates and both radii
                        // stay the same.
                        LocationConditionActivityGoogleMaps.getModel(mapActivity).setPrimary(
                            new UiLocation(response.getPlaces().get(0).getAddress(),
                                primary.latitudeE6, primary.longitudeE6, primary.radiusMeters,
                                primary.minimumRadiusMeters));
                    }
                }

                break;
            }
            case 6:
            {
                if (response != null && (PlaceStatus.OK == response.getStatusCode()))
                {
                    UiLocation oldSecondary = LocationConditionActivityGoogleMaps.getModel(mapActivity)
                        .getSecondary();

                    if (oldSecondary != null)
                    {
                        LocationConditionActivityGoogleMaps.getModel(mapActivity).setSecondary(
                            new UiLocation(response.getPlaces().get(0).getAddress(),
                                oldSecondary.latitudeE6, oldSecondary.longitudeE6,
                                oldSecondary.radiusMeters, oldSecondary.minimumRadiusMeters));

                        // If the previous secondary equals the primary, as UiLocation.equals
                        // decides, the primary is replaced with the newly titled secondary so both
                        // carry the address.
                        if (oldSecondary.equals(LocationConditionActivityGoogleMaps
                            .getModel(mapActivity).getPrimary()))
                        {
                            LocationConditionActivityGoogleMaps.getModel(mapActivity).setPrimary(
                                LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                    .getSecondary());
                        }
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
