// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.WPS): no Skyhook servers; registration always
// succeeds, and fixes come from Android's LocationManager (the freshest last known fix when a request starts, then
// each update the providers send), handed to the callbacks on the caller's looper and checked against geofences.
package com.skyhookwireless.wps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class WPS {
    final Context context;
    final Handler handler;
    private final LocationManager locationManager;
    private WPSPeriodicLocationCallback periodic;
    private long period;
    private int iterationsLeft;
    private long lastDelivered;
    private final Map<WPSGeoFence, GeoFenceCallback> fences = new HashMap<WPSGeoFence, GeoFenceCallback>();
    private final Map<WPSGeoFence, Boolean> inside = new HashMap<WPSGeoFence, Boolean>();
    private boolean listening;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }
    };

    public WPS(final Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(null == Looper.myLooper() ? Looper.getMainLooper() : Looper.myLooper());
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Succeeds without checking either credential or contacting any server, while the SDK
     * registers the user with Skyhook's servers and can report an error.
     */
    public void registerUser(final WPSAuthentication authentication, final WPSAuthentication newUser, final RegistrationCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.handleSuccess();
                callback.done();
            }
        });
    }

    public void setTiling(final String dirpath, final long maxDataSizePerSession, final long maxDataSizeTotal, final TilingListener listener) {
        // no tiles to download
    }

    /**
     * The authentication and the street-address lookup are ignored here.
     */
    public synchronized void getPeriodicLocation(final WPSAuthentication authentication, final WPSStreetAddressLookup lookup,
            final long period, final int iterations, final WPSPeriodicLocationCallback callback) {
        this.periodic = callback;
        this.period = period;
        this.iterationsLeft = iterations;
        this.lastDelivered = Long.MIN_VALUE / 2;
        startListening();
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Location last = lastKnown();
                if (null != last) {
                    onFix(last);
                } else if (null != periodic && WPSContinuation.WPS_STOP == periodic.handleError(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED)) {
                    endPeriodic();
                }
            }
        });
    }

    public synchronized void setGeoFence(final WPSGeoFence fence, final GeoFenceCallback callback) {
        fences.put(fence, callback);
        startListening();
    }

    public synchronized void cancelAllGeoFences() {
        fences.clear();
        inside.clear();
        stopListeningIfIdle();
    }

    public synchronized void abort() {
        endPeriodic();
    }

    synchronized void endPeriodic() {
        final WPSPeriodicLocationCallback callback = periodic;
        periodic = null;
        stopListeningIfIdle();
        if (null != callback) {
            callback.done();
        }
    }

    private void startListening() {
        if (listening) {
            return;
        }
        listening = true;
        for (final String provider : locationManager.getProviders(true)) {
            try {
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, handler.getLooper());
            } catch (final RuntimeException e) {
                // provider not accessible: use the others
            }
        }
    }

    private void stopListeningIfIdle() {
        if (listening && null == periodic && fences.isEmpty()) {
            listening = false;
            locationManager.removeUpdates(listener);
        }
    }

    /** @return the newest last known fix among the providers, or null. */
    Location lastKnown() {
        Location best = null;
        for (final String provider : locationManager.getAllProviders()) {
            try {
                final Location l = locationManager.getLastKnownLocation(provider);
                if (null != l && (null == best || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (final RuntimeException e) {
                // provider not accessible
            }
        }
        return best;
    }

    WPSLocation toWps(final Location l) {
        int aps = 0;
        try {
            aps = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getScanResults().size();
        } catch (final RuntimeException e) {
            // no Wi-Fi or no permission
        }
        // The cell count is always 0, and the access-point count is the number of Wi-Fi scan
        // results seen, not the access points a Skyhook fix was worked out from.
        return new WPSLocation(l.getLatitude(), l.getLongitude(), Math.round(l.getAccuracy()), l.hasAccuracy(),
                l.hasSpeed() ? l.getSpeed() : -1.0, l.getBearing(), l.getTime(), aps, 0);
    }

    synchronized void onFix(final Location location) {
        final WPSLocation fix = toWps(location);
        for (final Map.Entry<WPSGeoFence, GeoFenceCallback> e : new HashMap<WPSGeoFence, GeoFenceCallback>(fences).entrySet()) {
            final WPSGeoFence fence = e.getKey();
            final float[] d = new float[1];
            Location.distanceBetween(fence.getLatitude(), fence.getLongitude(), fix.getLatitude(), fix.getLongitude(), d);
            final boolean in = d[0] <= fence.getRadius();
            final Boolean was = inside.put(fence, in);
            if (in != Boolean.TRUE.equals(was) && (in == (WPSGeoFence.Type.WPS_GEOFENCE_ENTER == fence.getType()))
                    && WPSContinuation.WPS_STOP == e.getValue().handleGeoFence(fence, fix)) {
                fences.remove(fence);
            }
        }
        if (null != periodic && location.getTime() - lastDelivered >= period) {
            lastDelivered = location.getTime();
            if (WPSContinuation.WPS_STOP == periodic.handleWPSPeriodicLocation(fix) || (iterationsLeft > 0 && 0 == --iterationsLeft)) {
                endPeriodic();
            }
        }
        stopListeningIfIdle();
    }
}
