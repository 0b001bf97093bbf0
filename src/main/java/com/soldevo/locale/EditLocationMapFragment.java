/*
 * Shows a MapView holding one pin for the model's primary location and writes the user's drags and
 * radius changes back to the shared model. The model comes from the host activity in
 * onActivityCreated. The fragment observes it only between onResume and onPause, and on each
 * change it rebuilds the attribution fragment and redraws the pin. Drawing and zooming go through
 * MapPinController: updatePinOverlay requests a zoom. The pin is drawn at once when the overlay
 * already has one; otherwise it is drawn after the first zoom, once LocationMapView reports a size
 * and PreferencesLoaderCallbacks applies the map mode.
 */
package com.soldevo.locale;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.soldevo.locale.location.representation.StrictLocation;
import com.soldevo.locale.ui.activities.LocationConditionActivity;
import com.soldevo.locale.ui.activities.LocationConditionActivityGoogleMaps;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Displays a map with a pin for the primary location and lets the user move and resize it.
 * <p>
 * The map is set to be focusable and clickable; the built-in zoom controls are only enabled before Ice Cream Sandwich.
 */
public final class EditLocationMapFragment extends TrackedFragment
    implements
        MenuItem.OnMenuItemClickListener,
        ItemizedOverlay.OnFocusChangeListener,
        LocationOverlayListener,
        Observer
{

    /**
     * Zoom and pending-pin coordinator, created in onCreate. LocationMapView and
     * PreferencesLoaderCallbacks set its readiness flags.
     */
    MapPinController locationSync;

    /**
     * Created in onCreateView and read directly by MapPinController and
     * PreferencesLoaderCallbacks.
     */
    public MapView mapView = null;
    /**
     * Created in onCreate with this fragment as its listener. Items are cleared before each add,
     * so it holds at most one pin.
     */
    public LocationOverlay pinOverlay = null;
    /**
     * Null until assigned in onActivityCreated(Bundle).
     */
    ObservableUiModel locationStore = null;

    /**
     * Updates the {@link LocationOverlay} to reflect the primary location in the data model.
     */
    private void updatePinOverlay()
    {
        // With no primary location, nothing is drawn and no zoom is requested.
        final UiLocation model = locationStore.getPrimary();
        if (model != null)
        {
            Object[] logParams = {model};
            // An empty overlay means no pin has been shown yet. In that case drawing is left to
            // adjustZoom, which draws the pin after setting the zoom.
            boolean clearPins = pinOverlay.size() == 0;

            if (!clearPins)
            {
                // An untitled location is labelled with its coordinates, e.g. 37421998 and
                // -122084000 become 37.421998 and -122.084.
                final LocationItem pin = new LocationItem(new GeoPoint(model.latitudeE6, model.longitudeE6), model.radiusMeters,
                    model.minimumRadiusMeters, ((model.title == null)) ? getString(
                        R.string.location_coordinate, Double.valueOf(((double) model.latitudeE6) / 1E6),
                        Double.valueOf(((double) model.longitudeE6) / 1E6)) : model.title

                );

                pinOverlay.clearItems();
                pinOverlay.addItem(pin);
                pinOverlay.setFocus(pin);

                // The pin overlay becomes the map's only overlay; invalidate forces a redraw.
                mapView.getOverlays().clear();
                mapView.getOverlays().add(pinOverlay);
                mapView.invalidate();
            }

            // A pin still pending from an earlier call is drawn first, which also clears
            // pendingZoom. Then a new zoom is requested. pendingPin ends true only when this call
            // skipped drawing.
            locationSync.flushPendingPin();
            locationSync.pendingZoom = true;
            locationSync.pendingPin = clearPins;

            // Does nothing until the map is sized and the map mode is set; those events call
            // adjustZoom again later.
            locationSync.adjustZoom();
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                        final ViewGroup container,
                        final Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_activity_edit_location_map, container, false);

        PluginUtils.isDebugBuild(getActivity().getApplicationContext());
        // The map is built in code with the signature key and then added to map_frame below.
        mapView = new LocationMapView(this, getActivity(), ServiceEndpoints.getSignatureKey(getActivity()
            .getApplicationContext()));
        PluginUtils.isDebugBuild(getActivity().getApplicationContext());

        mapView.setFocusableInTouchMode(true);
        mapView.setFocusable(true);
        mapView.setClickable(true);
        mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_NEVER);
        // The built-in zoom controls are shown only before Ice Cream Sandwich.
        mapView.setBuiltInZoomControls(!PluginUtils.isIceCreamSandwichOrLater());

        ((FrameLayout) (v.findViewById(R.id.map_frame))).addView(mapView);

        return v;

    }

    @Override
    public final void onRadiusChanged(final int oldRadiusMeters,
                                      final int radiusMeters)
    {
        if (isResumed())
        {
            Object[] logParams = {oldRadiusMeters, radiusMeters};

            // Changes under 10 m are ignored entirely, both the tracking and the model update.
            // Going from 200 to 205 m does nothing; going from 200 to 215 m is saved.
            if (Math.abs(oldRadiusMeters - radiusMeters) >= 10)
            {
                // Track user adjusting the location radius
                final Map<String, String> params = new HashMap<String, String>();

                params.put("Old radius [meters]", AnalyticsTracker.bucket(oldRadiusMeters, 50, 3000, 10)); //$NON-NLS-1$
                params.put("New radius [meters]", AnalyticsTracker.bucket(radiusMeters, 50, 3000, 10)); //$NON-NLS-1$
                trackEvent("Location condition: Resize radius 3", params);//$NON-NLS-1$

                if (locationStore.getPrimary() != null)
                {
                    // Keeps the current primary's title, coordinates and minimum radius, and
                    // replaces only the radius.
                    locationStore.setPrimary(new UiLocation(locationStore.getPrimary().title, locationStore.getPrimary().latitudeE6,
                        locationStore.getPrimary().longitudeE6, radiusMeters, locationStore.getPrimary().minimumRadiusMeters));
                }
            }
        }
    }

    @Override
    public final void onPositionChanged(final int oldLatitudeE6,
                                        final int oldLongitudeE6,
                                        final int newLatitudeE6,
                                        final int newLongitudeE6)
    {
        if (isResumed())
        {

            Object[] logParams = {oldLatitudeE6, oldLongitudeE6, newLatitudeE6, newLongitudeE6};

            // The focused pin is the dragged one, since onFocusChanged keeps a pin focused. If it
            // is null, only the distance is tracked and the model is left unchanged.
            final LocationItem item = (LocationItem) pinOverlay.getFocus();

            /*
             * Write to analytics
             */
            final Map<String, String> params = new HashMap<String, String>();
            {
                final float[] results = new float[1];

                // Converts millionths back to degrees; distanceBetween writes the distance in
                // meters into results[0].
                Location.distanceBetween(oldLatitudeE6 / 1E6,
                    oldLongitudeE6 / 1E6,
                    newLatitudeE6 / 1E6,
                    newLongitudeE6 / 1E6, results);

                Object[] arrayOfLogParams = {Float.valueOf(results[0])};

                // For example, 1234.6 m rounds to 1235 before bucketing with bounds 0 and 2000 and
                // a step of 10.
                params.put("Distance moved [meters]", AnalyticsTracker.bucket(Math.round(results[0]), 0, 2000, 10)); //$NON-NLS-1$
            }

            if (item != null)
            {
                params.put("Radius [meters]", AnalyticsTracker.bucket(item.getRadius(), 50, 2000, 10)); //$NON-NLS-1$
            }

            // Track user dragging the pin
            trackEvent("Location condition: Pin moved 2", params);//$NON-NLS-1$

            if (item != null)
            {
                // The tertiary location is built from the device's last known fix in
                // LocationLoaderCallbacks. Both points passed to LocaleHelper.isWithinTarget use
                // the tertiary radius.
                if (locationStore.getTertiary() != null && LocaleHelper.isWithinTarget(

                new StrictLocation(((double) newLatitudeE6) / 1E6, ((double) newLongitudeE6)
                    / 1E6, locationStore.getTertiary().radiusMeters, 0, 0),

                    new StrictLocation(((double) locationStore.getTertiary().latitudeE6) / 1E6,
                        ((double) locationStore.getTertiary().longitudeE6) / 1E6, locationStore
                            .getTertiary().radiusMeters, 0, 0)

                ))
                {
                    // Near the tertiary location, its radius is the floor: a pin radius of 80 and
                    // a tertiary radius of 100 give radius 100 and minimum 100. The title is reset
                    // to the new coordinates.
                    locationStore.setPrimary(new UiLocation(getString(R.string.location_coordinate, Double
                        .valueOf(((double) newLatitudeE6) / 1E6), Double
                        .valueOf(((double) newLongitudeE6) / 1E6)), newLatitudeE6,
                        newLongitudeE6, Math.max(item.getRadius(), locationStore.getTertiary().radiusMeters), locationStore.getTertiary().radiusMeters));

                }
                else
                {
                    // Elsewhere, the configured value from getConfiguredInt is the floor and is
                    // also stored as the minimum radius.
                    locationStore.setPrimary(new UiLocation(getString(R.string.location_coordinate, Double
                        .valueOf(((double) newLatitudeE6) / 1E6), Double
                        .valueOf(((double) newLongitudeE6) / 1E6)), newLatitudeE6,
                        newLongitudeE6, Math.max(LocationConditionActivity.getConfiguredInt(getActivity()
                            .getApplicationContext()), item.getRadius()), LocationConditionActivity
                            .getConfiguredInt(getActivity().getApplicationContext())));
                }

                /*
                 * Do reverse geocode
                 */
                ((LocationConditionActivityGoogleMaps) getActivity()).loadCoordinates(newLatitudeE6, newLongitudeE6);
            }
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before onCreateView, so LocationMapView.onSizeChanged always finds it set.
        locationSync = new MapPinController(this, (byte) 0);

        pinOverlay = new LocationOverlay(getResources().getDrawable(
            (R.drawable.icon_pin_map)), getActivity().getApplicationContext(), this);

        pinOverlay.setOnFocusChangeListener(this);

        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu,
                        final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.location_map_fragment, menu);

        final MenuItem view = menu.findItem(R.id.menu_view);

        // Only menu_view gets this listener; onMenuItemClick returns false for any other id.
        view.setOnMenuItemClickListener(this);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The host activity must implement StateHolder. The store is assigned here, before
        // onResume uses it.
        locationStore = ((StateHolder) getActivity()).getState();

        // Loader 0 reads the map mode preference. PreferencesLoaderCallbacks applies it and marks
        // satelliteSet.
        getLoaderManager().initLoader(0, null, new PreferencesLoaderCallbacks(this, (byte) 0));
    }

    public final void onFocusChanged(final ItemizedOverlay overlay,
                                     final OverlayItem newFocus)
    {
        // When focus is cleared, the last focused item is focused again, so getFocus in
        // onPositionChanged keeps returning the pin. An index of -1 means nothing was ever
        // focused.
        if (newFocus == null)
        {
            int idx = overlay.getLastFocusedIndex();
            if (-1 != idx)
            {
                overlay.setFocus(overlay.getItem(idx));
            }
        }
        else
        {
            // A newly focused pin is centred on the map.
            mapView.getController().setCenter(newFocus.getPoint());
        }
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.menu_view:
            {
                // The tag lookup stops repeated taps from stacking a second dialog.
                if (getFragmentManager().findFragmentByTag(MapModeDialogFragment.class.getName()) == null)
                {
                    new MapModeDialogFragment().show(getFragmentManager(), MapModeDialogFragment.class.getName());
                }

                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        return handled;
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // Paired with deleteObserver in onPause. The overlay is refreshed right away because
        // changes made while paused were not observed.
        locationStore.addObserver(this);

        updatePinOverlay();
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        // Any pending pin is drawn before observation stops.
        locationSync.flushPendingPin();

        locationStore.deleteObserver(this);
    }

    @Override
    public final void update(final Observable observable,
                             final Object data)
    {
        // Any existing attribution fragment is removed first, so at most one stays attached.
        final Fragment old = getFragmentManager().findFragmentByTag(AttributionsFragment.class.getName());
        if (old != null)
        {
            // commitAllowingStateLoss does not throw if the activity state has already been saved.
            getFragmentManager().beginTransaction().remove(old).commitAllowingStateLoss();
        }

        if (locationStore.getDetails() != null && !locationStore.getDetails().getAttributions().isEmpty())
        {
            // Copies the attribution list into an array for AttributionsFragment.newInstance.
            final String[] attributionStrings = new String[locationStore.getDetails().getAttributions().size()];
            locationStore.getDetails().getAttributions().toArray(attributionStrings);
            getFragmentManager().beginTransaction()
                .add(
                    R.id.attribution_frame_map,
                    AttributionsFragment.newInstance(attributionStrings),
 AttributionsFragment.class.getName()).commitAllowingStateLoss();
        }

        updatePinOverlay();
    }
}
