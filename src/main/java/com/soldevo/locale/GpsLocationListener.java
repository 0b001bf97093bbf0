package com.soldevo.locale;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Location listener for GPS location events. This operates on the State pattern so it can be forced
 * to ignore events after it has been told to shut down.
 */
final class GpsLocationListener implements LocationListener {
    private GpsLocationHandler handler;

    /**
     * Counts qualifying fixes already seen in this session.
     */
    private int count;

    boolean active;

    GpsLocationListener(final GpsLocationHandler h) {
        this.handler = h;
        count = 0;
        active = true;
    }

    @Override
    public void onLocationChanged(final Location location) {
        final int numSatellites = handler.gpsStatusListener.getSatelliteCount();

        Object[] args = {
                location.toString(), numSatellites
        }; //$NON-NLS-1$

        // After stopGps the flag is false, so later queued fixes do nothing.
        if (active) {
            // Fixes without accuracy, and fixes at exactly 0,0, are skipped without counting.
            if (!location.hasAccuracy()) {
            } else if ((0 == Double.compare(location.getLatitude(), 0.0d))
                    && (0 == Double.compare(location.getLongitude(), 0.0d))) {
            } else {
                args = new Object[] {
                    count
                };

                // Fixes seen with fewer than 4 satellites are neither counted nor reported.
                if (numSatellites < 4) {
                    // Require at least 4 satellites before returning a valid
                    // location

                } else if (count >= 4) {
                    // The fifth qualifying fix ends the session: the first four raise count from 0
                    // to 4, and the next one reaches this branch.
                    handler.stopGps(new LocationFix(location, handler.startTime, SystemClock
                            .elapsedRealtime(), LocationManager.GPS_PROVIDER, handler.providers,
                            0, 0, 0));
                } else {
                    count++;
                }
            }
        }

    }

    @Override
    public void onProviderDisabled(final String provider) {
        Object[] args = {
            provider
        }; //$NON-NLS-1$

        // stopGps clears this flag, so callbacks that arrive afterwards are dropped.
        if (!active) {
            return;
        }

        // Losing the provider ends the session with a fix that has no position. stopGps ignores
        // this if the session has already ended.
        handler.stopGps(new LocationFix(null, handler.startTime, SystemClock.elapsedRealtime(),
                LocationManager.GPS_PROVIDER, handler.providers, 0, 0, 0));

    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }
}
