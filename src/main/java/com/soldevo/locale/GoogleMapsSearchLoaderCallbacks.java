/*
 * Runs the place search loader (id 5) for the Google Maps location screen and applies its result.
 * createResult shows a "searching" dialog fragment unless one is already shown, then builds a
 * SearchLoader from the bundle. Both result callbacks remove that dialog. reportResultWithData
 * also turns the search status into a toast or a new primary location in the activity's model.
 */
package com.soldevo.locale;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.soldevo.locale.location.representation.StrictLocation;
import com.soldevo.locale.ui.activities.LocationConditionActivity;
import com.soldevo.locale.ui.activities.LocationConditionActivityGoogleMaps;

/**
 * LoaderCallbacks for the Google Maps search loader
 * 
 */
public final class GoogleMapsSearchLoaderCallbacks implements ResultCallback
{
    /**
     * Activity whose fragment manager and model every callback uses.
     */
    private LocationConditionActivityGoogleMaps mapActivity;

    private GoogleMapsSearchLoaderCallbacks(final LocationConditionActivityGoogleMaps activity)
    {
        mapActivity = activity;
    }

    /**
     * The byte is ignored; this public constructor only delegates to the private one.
     */
    public GoogleMapsSearchLoaderCallbacks(LocationConditionActivityGoogleMaps activity,
            byte dummyByte)
    {
        this(activity);
    }

    @Override
    public Loader createResult(final int id, final Bundle args)
    {
    	Loader loader = null;    	
        final Object[] values = new Object[] { id, LocaleHelper.bundleToString(args) };

        switch (id) {
        case 5: {
        	// Looking the dialog up by its class-name tag first stops a second dialog from
        	// stacking when the loader is created again.
        	if(mapActivity.getSupportFragmentManager().findFragmentByTag(SearchingLocationDialogFragment.class.getName())==null) {
        		FragmentTransaction dialogTransaction = mapActivity.getSupportFragmentManager().beginTransaction();
        		SearchingLocationDialogFragment searchingFragment = new SearchingLocationDialogFragment();
        		dialogTransaction.add(searchingFragment,SearchingLocationDialogFragment.class.getName());
        		// commitAllowingStateLoss lets the dialog be added even after the activity has
        		// saved its state.
        		dialogTransaction.commitAllowingStateLoss();
        	}
        	
            final Context appContext = mapActivity.getApplicationContext();
            final String uri = args.getString(SearchLoader.EXTRA_SEARCH_QUERY);
            final String query = args.getString(SearchLoader.EXTRA_QUERY_TEXT);
            // Bundle.getInt returns 0 for a missing key, so an absent coordinate or radius becomes
            // 0.
            final int latitude = args.getInt(SearchLoader.EXTRA_LATITUDE_E6);
            final int longitude = args.getInt(SearchLoader.EXTRA_LONGITUDE_E6);
            final int radius = args.getInt(SearchLoader.EXTRA_RADIUS);

            loader = new SearchLoader(appContext, uri, query, latitude, longitude, radius);
            break;
        }        

        default:
            // Only id 5 is served here; any other id is a programming error.
            throw new AssertionError();
        }

        return loader;
    }    

    @Override
    public void reportResult(final Loader loader)
    {
    	
    	final Object[] values = new Object[] { loader.getId() };

        switch (loader.getId()) {
        case 5:{
        	// Runs when the loader is reset with no data; the search dialog is removed if it is
        	// still there.
        	final Fragment searchFragment = mapActivity.getSupportFragmentManager().findFragmentByTag(SearchingLocationDialogFragment.class.getName());
        	if(searchFragment!=null) { 
	        	mapActivity.getSupportFragmentManager().beginTransaction().
	        	remove(searchFragment).
	        	commitAllowingStateLoss();
	        }
        	break;
        }
        default:
            throw new AssertionError();
        }

    }

    @Override
    public void reportResultWithData(final Loader loader, final Object data)
    {
        final PlaceSearchResult response = (PlaceSearchResult) data;
        final Object[] values = new Object[] { loader.getId(), response };

        switch (loader.getId()) {
            case 5: {
            	// The dialog is removed first, whatever the outcome of the search.
            	final Fragment searchFragment = mapActivity.getSupportFragmentManager().findFragmentByTag(SearchingLocationDialogFragment.class.getName());
            	if(searchFragment!=null) { 
            		mapActivity.getSupportFragmentManager().beginTransaction().
            			remove(searchFragment).
            			commitAllowingStateLoss();
            	}
            	// A null response leaves the model untouched and shows no toast.
            	if (null == response) {

                } else {

                    switch (response.getStatusCode()) {
                        case ZERO_RESULTS: 
                        	Toast.makeText(mapActivity.getApplicationContext(), R.string.location_search_toast_no_results, Toast.LENGTH_LONG).show();
                        	break;
                        case OK: {
                            // The whole response is stored as details before the primary location
                            // is chosen.
                            LocationConditionActivityGoogleMaps.getModel(mapActivity).setDetails(response);

                            // Radius used when the found place does not fall inside the current
                            // primary location.
                            final int configuredRadius = LocationConditionActivity.getConfiguredInt(mapActivity.getApplicationContext());

                            // On OK the first place is taken, so an OK response must carry at
                            // least one place.
                            final PlaceDetails place = response.getPlaces().get(0);
                            /*
                             * If the previous condition is within the geocoded
                             * location, then update it rather than replace it
                             */
                            if (null != LocationConditionActivityGoogleMaps.getModel(mapActivity).getPrimary()
                                    && LocaleHelper.isWithinTarget(
                                            new StrictLocation(place.getLatitudeE6() / 1E6,
                                                    place.getLongitudeE6() / 1E6,
                                                    LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                                            .getPrimary().radiusMeters, 0.0F, 0L),
                                            new StrictLocation((LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                                    .getPrimary().latitudeE6 / 1E6),
                                                    (LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                                            .getPrimary().longitudeE6 / 1E6),
                                                    LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                                            .getPrimary().radiusMeters, 0.0F, 0L))) {

                                // Inside the old target, the address and coordinates are taken
                                // from the place and the old radius is kept for both radius
                                // fields. For example, a place at latitudeE6 40750000 (40.75
                                // degrees) inside a 500 m primary location becomes the new primary
                                // at 40.75 with radius 500. Otherwise the place gets
                                // configuredRadius for both.
                                LocationConditionActivityGoogleMaps.getModel(mapActivity).setPrimary(
                                        new UiLocation(place.getAddress(), place.getLatitudeE6(), place
                                                .getLongitudeE6(),
                                                LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                                        .getPrimary().radiusMeters,
                                                LocationConditionActivityGoogleMaps.getModel(mapActivity)
                                                        .getPrimary().radiusMeters));
                            } else {

                                /*
                                 * Since this location is outside of the
                                 * previously selected location, then replace it
                                 * with one using the default radius
                                 */
                                LocationConditionActivityGoogleMaps.getModel(mapActivity).setPrimary(
                                        new UiLocation(place.getAddress(), place.getLatitudeE6(), place
                                                .getLongitudeE6(), configuredRadius, configuredRadius));
                            }
                            
                            break;
                        }
                        // Connectivity failure gets its own message.
                        case NO_CONNECTIVITY: {
                            Toast.makeText(mapActivity.getApplicationContext(), R.string.location_search_toast_no_connectivity, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // Any other status shows the same toast as ZERO_RESULTS.
                        default: {
                        	Toast.makeText(mapActivity.getApplicationContext(), R.string.location_search_toast_no_results, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                }

                break;
            }

            default:
                throw new AssertionError();
        }
    }
	
}
