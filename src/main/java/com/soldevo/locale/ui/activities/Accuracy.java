/*
 * Shows a map on which each location source's latest fix appears as a pin with its accuracy. Five
 * LocationProvider objects share one LocationHandler. updateProviderLocation keeps one
 * ProviderOverlayItem per provider name and puts the overlay back on the MapView after every
 * change. selectedProviders records which providers are enabled; it is all true on first creation
 * and carried through saved instance state. selectedProvidersDialog holds the unconfirmed choices
 * of the Select Providers dialog, id 0. Every provider's update runs on both resume and pause.
 */
package com.soldevo.locale.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.soldevo.locale.R;
import com.soldevo.locale.location.GpsLocationProvider;
import com.soldevo.locale.location.ListenerLocationProvider;
import com.soldevo.locale.location.LocationProvider;
import com.soldevo.locale.location.NetworkLocationProvider;
import com.soldevo.locale.location.PassiveLocationProvider;
import com.soldevo.locale.ui.components.ProviderOverlay;
import com.soldevo.locale.ui.components.ProviderOverlayItem;
import com.soldevo.locale.util.PreferenceUtils;

/**
 * Shows a map displaying the location of the user's location.
 */
public final class Accuracy extends LocaleActivityHolder.LocaleMapActivity
{
    /**
     * Class name for logging.
     */
    static final String TAG = Accuracy.class.getSimpleName();

    /**
     * Holds at most one item per provider title, since updateProviderLocation edits a matching
     * item instead of adding another.
     */
    ProviderOverlay overlay;

    /**
     * Array order fixes each provider's index in selectedProviders, selectedProvidersDialog and
     * the dialog's name list.
     */
    LocationProvider[] providers;

    /**
     * Which providers are currently enabled.
     */
    boolean[] selectedProviders;

    /**
     * Which providers are currently enabled in the current dialog session. These values
     * only apply to the current dialog session.
     */
    boolean[] selectedProvidersDialog;

    /**
     * The same handler is given to every provider built in onCreate.
     */
    private final Handler handler = new LocationHandler(this);

    /*
     * Moves the marker of the location's provider, or adds one, then recenters and redraws the map
     */
    private void updateProviderLocation(final Location location)
    {
        try
        {
            // Linear search by title; the first item whose title equals the fix's provider name is
            // moved, and the method returns.
            for (int i = 0; i < overlay.size(); i++)
            {
                final ProviderOverlayItem item = (ProviderOverlayItem) overlay.getItem(i);
                if (item.getTitle().equals(location.getProvider()))
                {
                    // Degrees become integer microdegrees, so a latitude of 51.5074 gives
                    // 51507400.
                    item.setPoint(new GeoPoint((int) Math.round(location.getLatitude() * 1E06),
                            (int) Math.round(location.getLongitude() * 1E06)));
                    item.setAccuracy(location.getAccuracy());
                    return;
                }
            }
            // No item matched, so this provider gets its first pin.
            overlay.addItem(new ProviderOverlayItem(new GeoPoint((int) Math.round(location.getLatitude() * 1E06),
                    (int) Math.round(location.getLongitude() * 1E06)), location.getAccuracy(), location.getProvider()));
        }
        finally
        {
            // The finally block runs after the early return too, so the map recenters on the
            // overlay and redraws on both paths. Clearing first leaves this overlay as the only
            // one.
            mapView.getController().animateTo(overlay.getCenter());
            mapView.getOverlays().clear();
            mapView.getOverlays().add(overlay);
            mapView.invalidate();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.mapView = new MapView(this, getMapKey());
        this.mapView.setFocusableInTouchMode(true);
        this.mapView.setFocusable(true);
        this.mapView.setClickable(true);
        // Satellite view is on unless the DISABLE_SATELLITE_MODE preference is true.
        this.mapView.setSatellite(!PreferenceUtils.getBoolean(getApplicationContext(), "DISABLE_SATELLITE_MODE"));
        this.mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_NEVER);

        final RelativeLayout mapContainer = new RelativeLayout(this);
        mapContainer.addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
              RelativeLayout.LayoutParams.FILL_PARENT));
        setContentView(mapContainer);

        mapView.setBuiltInZoomControls(true);

        // The last two entries share a class and differ only in their listener and the final
        // boolean.
        providers = new LocationProvider[] {
                                            new GpsLocationProvider(getApplicationContext(), handler),
                                            new NetworkLocationProvider(getApplicationContext(), handler),
                                            new PassiveLocationProvider(getApplicationContext(), handler),
                                            new ListenerLocationProvider(getApplicationContext(), handler, new LocationUpdateListener(this), false),
                                            new ListenerLocationProvider(getApplicationContext(), handler, new ProviderUpdateListener(this), true)
        };

        overlay =
                new ProviderOverlay(getResources().getDrawable(R.drawable.icon_pin_map), getApplicationContext());

        // On recreation selectedProviders stays null here and is set by onRestoreInstanceState,
        // which Android calls after onStart.
        if (savedInstanceState == null)
        {
            // build the array of checked providers on first run
            selectedProviders = new boolean[providers.length];
            for (int i = 0; i < selectedProviders.length; ++i)
            {
                selectedProviders[i] = true;
            }
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys are prefixed with the class name. The dialog array is saved even when null and then
        // restores as null.
        outState.putBooleanArray(Accuracy.class.getName() + ".EXTRA_SELECTED_PROVIDERS", selectedProviders);
        outState.putBooleanArray(Accuracy.class.getName() + ".EXTRA_SELECTED_PROVIDERS_DIALOG",
              selectedProvidersDialog);
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        selectedProviders = savedInstanceState.getBooleanArray(Accuracy.class.getName() + ".EXTRA_SELECTED_PROVIDERS");
        selectedProvidersDialog = savedInstanceState.getBooleanArray(Accuracy.class.getName() +
                ".EXTRA_SELECTED_PROVIDERS_DIALOG");
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        for (final LocationProvider provider : providers)
        {
            provider.update();
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        for (final LocationProvider provider : providers)
        {
            provider.update();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Removes the save and don't-save items, if present, from the menu built by the parent
        // class.
        menu.removeItem(R.id.menu_save);
        menu.removeItem(R.id.menu_dontsave);

        final MenuItem menuItem = menu.add("Select Providers");
        menuItem.setOnMenuItemClickListener(new SelectProvidersItemListener(this));

        return true;
    }

    @Override
    protected final Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 0:
            {
                // Seeds the dialog copy only when none exists, so choices already in progress,
                // including restored ones, survive the dialog being rebuilt.
                if (null == selectedProvidersDialog)
                {
                    selectedProvidersDialog = new boolean[selectedProviders.length];
                    for (int i = 0; i < selectedProviders.length; ++i)
                    {
                        // The values are copied element by element into a new array, so dialog
                        // edits do not touch selectedProviders directly.
                        selectedProvidersDialog[i] = selectedProviders[i];
                    }
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Select Providers");
                builder.setPositiveButton("Set", new ProvidersSetListener(this));
                builder.setNegativeButton(android.R.string.cancel, null);

                // Names come from the providers in array order, which lines them up with the
                // boolean array indices.
                final String[] names = new String[providers.length];
                for (int i = 0; i < providers.length; ++i)
                {
                    names[i] = providers[i].getName();
                }

                // The dialog takes its initial checks from selectedProvidersDialog.
                builder.setMultiChoiceItems(names, selectedProvidersDialog, new ProviderCheckedListener(this));

                dialog = builder.create();
                dialog.setOnDismissListener(new ProvidersDismissListener(this));
                dialog.setOnCancelListener(new ProvidersCancelListener(this));
                break;
            }
            default:
            {
                // Any id other than 0 falls through to the parent.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
}
