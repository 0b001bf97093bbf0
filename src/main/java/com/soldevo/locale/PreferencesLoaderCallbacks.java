/*
 * Reads a boolean map-mode preference with loader id 0 and applies it to the fragment's map: true
 * shows the plain map, false shows satellite imagery. Applying it sets the controller's
 * satelliteSet flag and retries adjustZoom, which needs this flag before it acts.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

/**
 * A {@link ResultCallback} which applies the map view mode preference to the map.
 */
final class PreferencesLoaderCallbacks implements ResultCallback
{
    private EditLocationMapFragment mapFragment;

    private PreferencesLoaderCallbacks(final EditLocationMapFragment mapFragment)
    {
        this.mapFragment = mapFragment;
    }

    PreferencesLoaderCallbacks(final EditLocationMapFragment mapFragment, final byte ignored)
    {
        this(mapFragment);
    }

    @Override
    public final Loader createResult(final int id,
                                              final Bundle args)
    {
        switch (id)
        {
            case 0:
                // The default is FALSE, so satellite imagery is shown until the preference is set
                // to true.
                return new PreferenceValueLoader(mapFragment.getActivity().getApplicationContext(),
                    "com.soldevo.locale.preferences.main", //$NON-NLS-1$
                    "9I82P41ZBtD6ZwUrQDza07pUiWUO5v", Boolean.FALSE); //$NON-NLS-1$
        }

        throw new AssertionError();
    }

    @Override
    public final void reportResult(final Loader loader)
    {
    }

    @Override
    public final void reportResultWithData(final Loader loader,
                                                   final Object data)
    {
        // data must be a non-null Boolean, because it is unboxed below.
        final Boolean isMapView = (Boolean) data;

        switch (loader.getId())
        {
            case 0:
            {
                // Satellite mode is the inverse of the map-view preference.
                mapFragment.mapView.setSatellite(!isMapView);

                final MapPinController controller = mapFragment.locationSync;
                controller.satelliteSet = true;
                controller.adjustZoom();
                return;
            }
            default:
            {
                throw new AssertionError();
            }
        }

    }
}
