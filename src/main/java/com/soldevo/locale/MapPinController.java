/*
 * Holds the flags that decide when the map zoom and pin drawing may run. Zoom runs only once
 * mapSized (from LocationMapView), satelliteSet (from PreferencesLoaderCallbacks) and pendingZoom
 * (from updatePinOverlay) are all true. Each of those callers then calls adjustZoom, so whichever
 * arrives last does the work. A pending pin is drawn either right after that zoom or when
 * flushPendingPin is called.
 */
package com.soldevo.locale;

import com.google.android.maps.GeoPoint;

/**
 * Controls applying location changes to the map (the zoom level and pin position).
 */
final class MapPinController
{
    private EditLocationMapFragment mapFragment;
    boolean mapSized;
    boolean satelliteSet;
    /**
     * Cleared when the zoom is applied or when flushPendingPin draws a pin.
     */
    boolean pendingZoom;
    /**
     * True when updatePinOverlay skipped drawing because the overlay was still empty.
     */
    boolean pendingPin;

    /**
     * Converts a radius in meters to pixels on the map.
     */
    private final RadiusCalculator radiusCalculator;

    private MapPinController(final EditLocationMapFragment mLocationMapFragment)
    {
        this.mapFragment = mLocationMapFragment;

        mapSized = false;
        satelliteSet = false;

        pendingZoom = false;
        pendingPin = false;

        radiusCalculator = new RadiusCalculator();
    }

    MapPinController(final EditLocationMapFragment mLocationMapFragment, final byte ignored)
    {
        this(mLocationMapFragment);
    }

    /**
     * Updates the {@link LocationOverlay} to reflect the primary location in the data model.
     */
    private void drawPin()
    {
        // Draws the pin the same way as the immediate branch of updatePinOverlay; nothing happens
        // without a primary.
        final UiLocation model = mapFragment.locationStore.getPrimary();
        if (model != null)
        {
            final LocationItem pin = new LocationItem(new GeoPoint(model.latitudeE6,
                model.longitudeE6), model.radiusMeters, model.minimumRadiusMeters,
                ((model.title == null)) ? mapFragment.getString(
 R.string.location_coordinate,
                    Double.valueOf(((double) model.latitudeE6)
                        / 1E6),
                    Double.valueOf(((double) model.longitudeE6)
                        / 1E6)) : model.title

            );

            mapFragment.pinOverlay.clearItems();
            mapFragment.pinOverlay.addItem(pin);
            mapFragment.pinOverlay.setFocus(pin);

            mapFragment.mapView.getOverlays().clear();
            mapFragment.mapView.getOverlays().add(mapFragment.pinOverlay);
            mapFragment.mapView.invalidate();
        }
    }

    public final void flushPendingPin()
    {
        // Drawing here also drops any pending zoom; updatePinOverlay sets it again right after
        // calling this.
        if (pendingPin)
        {
            drawPin();
            pendingPin = false;
            pendingZoom = false;
        }
    }

    /**
     * Adjusts the zoom level of the map so that it reflects the primary location in the data model, and then draws a pending pin.
     */
    @SuppressWarnings("nls")
    final void adjustZoom()
    {
        if (mapSized && satelliteSet && pendingZoom)
        {
            // Cleared first, so a failure below does not leave the zoom pending.
            pendingZoom = false;

            Object[] logArgs = {mapFragment.mapView.getZoomLevel()};

            /*
             * Radius of the primary location in pixels
             */
            float radiusInPixels = radiusCalculator.radiusToPixels(new GeoPoint(
                mapFragment.locationStore.getPrimary().latitudeE6, mapFragment.locationStore
                    .getPrimary().longitudeE6),
                mapFragment.locationStore.getPrimary().radiusMeters, mapFragment.mapView
                    .getProjection());

            logArgs = new Object[] {radiusInPixels};

            /*
             * Calculate zoom factor
             */
            if (mapFragment.mapView.getWidth() == 0 || mapFragment.mapView.getHeight() == 0)
            {
                logArgs = new Object[] {
                    mapFragment.getActivity().findViewById(R.id.map_frame).getWidth(),
                    mapFragment.getActivity().findViewById(R.id.map_frame).getHeight()};
                throw new RuntimeException("MapView width and height must be non-zero");
            }

            // Counts how many times the radius can double, or must halve, to fill half the smaller
            // side. On a 480x800 map, a 30 px radius gives 240/30 = 8, log2 3, so +3. A 500 px
            // radius gives 0.48, log2 about -1.06, floor -2, so zoom out by 2.
            int zoomLevelDelta = (int) Math.round(Math.floor(Math.log((Math.min(
                mapFragment.mapView.getWidth(), mapFragment.mapView.getHeight()) / 2.0f)
                / radiusInPixels) / Math.log(2)));

            logArgs = new Object[] {zoomLevelDelta};

            final int newZoomLevel;
            // Zooming in is capped at getMaxZoomLevel, e.g. 14 + 3 = 17 unless the maximum is
            // lower; zooming out never goes below 1.
            if (zoomLevelDelta > 0)
            {
                newZoomLevel = Math.min(mapFragment.mapView.getZoomLevel() + zoomLevelDelta,
                    mapFragment.mapView.getMaxZoomLevel());
            }
            else
            {
                newZoomLevel = Math.max(mapFragment.mapView.getZoomLevel() + zoomLevelDelta, 1);
            }

            if (mapFragment.mapView.getZoomLevel() != newZoomLevel)
            {
                logArgs = new Object[] {newZoomLevel};
                mapFragment.mapView.getController().setZoom(newZoomLevel);
            }

            /*
             * Also flush the pending pin change after zooming.
             */
            if (pendingPin)
            {
                // The pin is drawn after the zoom is set; pendingZoom is already false here.
                drawPin();
                pendingPin = false;
            }
        }
    }
}
