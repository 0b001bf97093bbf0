package com.soldevo.locale;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;

/**
 * Runnable that processes Scan Results.
 */
final class ScanResultsTask implements Runnable {

    /**
     * The callback of the scan that completed.
     */
    private WifiScanCallback callback;

    /**
     * The results retrieved from the scan.
     */
    private List<ScanResult> results;

    /**
     * Constructor.
     * 
     * @param callback The callback of the scan that completed.
     * @param results List of WIFI scan results to query against.
     */
    ScanResultsTask(final WifiScanCallback callback,
            final List<ScanResult> results) {
        this.callback = callback;
        this.results = results;
    }

    @Override
    public void run() {
        /*
         * Check to see if this is still the most recent request
         */
        if (callback == callback.scanHandler.listener) {
            // The thread and null checks apply only to the current session. Stale results are
            // dropped before reaching them.
            if (Looper.myLooper() != callback.scanHandler.getLooper()) {
                throw new MainThreadException();
            }

            if (null == results) {
                throw new IllegalArgumentException("results cannot be null");
            }

            // Known locations are reloaded from the provider for each result set.
            final HashMap<String, Location> wifiLocations = WifiLocationProvider
                    .getKnownWifiLocations(callback.scanHandler.context);

            /*
             * Use the first scanned hotspot with a known location
             */
            Location location = null;
            // Scan order decides the outcome. The first result with a known BSSID wins, even if a
            // later one is also known.
            for (final ScanResult result : results) {
                final Location l = wifiLocations.get(result.BSSID);
                if (null != l) {
                    location = l;
                    break;
                }
            }

            // location stays null when nothing matched. The fix is still delivered and records how
            // many networks were scanned.
            final LocationFix fix = new LocationFix(location,
                    callback.scanHandler.sessionStartTime,
                    SystemClock.elapsedRealtime(),
                    "wifi",
                    callback.scanHandler.providerNames, 0,
                    results.size(),
                    0);

            callback.scanHandler.deliverLocation(fix);
        }
    }
}
