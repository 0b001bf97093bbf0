package com.soldevo.locale;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Listener for the test location provider that passes fixes to its {@link TestLocationHandler}.
 */
final class ProviderLocationListener implements LocationListener {
    /**
     * The test location handler that will receive the fixes.
     */
    private TestLocationHandler owner;

    /**
     * Returns a new instance of this listener.
     * 
     * @param owwner the test location handler that will receive the signal when
     *            location data is ready.
     */
    private ProviderLocationListener(final TestLocationHandler owwner) {
        owner = owwner;
    }

    /**
     * @param owwner the test location handler that will receive the fixes.
     * @param dummy unused
     * @see #ProviderLocationListener(TestLocationHandler)
     */
    ProviderLocationListener(final TestLocationHandler owwner,
            final byte dummy) {
        this(owwner);
    }

    @Override
    public final void onLocationChanged(final Location location) {
        // A location is OK if it has a non-zero latitude or longitude.
        if (owner.active) {
            // Only a fix with a non-zero latitude or longitude finishes the request, so an exact
            // 0,0 fix is dropped and the request keeps waiting. Double.compare treats -0.0 as
            // different from 0, so a -0.0 coordinate counts as non-zero.
            if ((Double.compare(location.getLatitude(), 0) != 0)
                    || (Double.compare(location.getLongitude(), 0) != 0)) {
                owner.finish(new LocationFix(location, owner.startTime,
                        SystemClock.elapsedRealtime(),
                        "com.soldevo.locale.location.test", owner.providerSet, 0, 0, 0));
            }
        }
    }

    @Override
    public final void onProviderDisabled(final String provider) {
        // Unlike a location change, this does not check owner.active. Disabling the provider
        // always finishes the request with a null location.
        owner.finish(new LocationFix(null, owner.startTime, SystemClock
                .elapsedRealtime(), "com.soldevo.locale.location.test", owner.providerSet, 0, 0, 0));
    }

    @Override
    public final void onProviderEnabled(final String provider) {
        // Nothing to do here
    }

    @Override
    public final void onStatusChanged(final String provider,
            final int status, final Bundle extras) {
        // Nothing to do here
    }
}
