package com.soldevo.locale;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Location listener for GPS passive location events. This operates on the State pattern so it can
 * be forced to ignore events after it has been told to shut down.
 */
final class PassiveLocationListener implements LocationListener {
    private GpsLocationHandler handler;

    boolean active;

    PassiveLocationListener(final GpsLocationHandler handler) {
        this.handler = handler;
        this.active = true;
    }

    @Override
    public void onLocationChanged(final Location location) {
        // The count comes from the passive status listener, which the handler registers together
        // with this listener.
        final int count = handler.passiveStatusListener.getSatelliteCount();

        Object[] args = {
                location.toString(), count
        }; //$NON-NLS-1$

        // Cleared on async stop so that updates already queued are ignored.
        if (active) {
            // A fix is passed on only if it has accuracy, comes from the GPS provider and the last
            // status showed at least 4 satellites. It is delivered without ending any session.
            if (!location.hasAccuracy()) {
            } else if (!LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            } else if (count < 4) {
            } else {
                handler.callback.onLocationReceived(new LocationFix(location, handler.startTime,
                        SystemClock.elapsedRealtime(), LocationManager.GPS_PROVIDER,
                        handler.providers, 0, 0, 0));
            }
        }
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }
}
