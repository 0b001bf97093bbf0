package com.soldevo.locale;

import android.location.Location;

import com.soldevo.locale.location.representation.StrictLocation;

import java.util.Collections;
import java.util.Set;

/**
 * The result of one location request: where (null if no position was found), when the request started and
 * ended on the elapsedRealtime clock, which provider answered, and how many cell towers, Wi-Fi access points and
 * GPS satellites were visible.
 */
public final class LocationFix {
    private final StrictLocation location;
    private final long startRealtime;
    private final long resultRealtime;
    private final String provider;
    private final Set<String> providers;
    private final int cellTowersVisible;
    private final int wifiAccessPointsVisible;
    private final int gpsSatellitesVisible;

    public LocationFix(final Location location, final long startRealtime, final long resultRealtime,
            final String provider, final Set<String> providers, final int cellTowersVisible,
            final int wifiAccessPointsVisible, final int gpsSatellitesVisible) {
        this.location = null == location ? null : new StrictLocation(location.getLatitude(),
                location.getLongitude(), location.getAccuracy(), location.getSpeed(), resultRealtime);
        this.startRealtime = startRealtime;
        this.resultRealtime = resultRealtime;
        this.provider = provider;
        this.providers = null == providers ? Collections.<String> emptySet() : providers;
        this.cellTowersVisible = cellTowersVisible;
        this.wifiAccessPointsVisible = wifiAccessPointsVisible;
        this.gpsSatellitesVisible = gpsSatellitesVisible;
    }

    /** @return the position, or null if the request found none. */
    public StrictLocation getLocation() {
        return location;
    }

    /** @return the position, or null if the request found none. */
    public StrictLocation getPosition() {
        return location;
    }

    public long getStartRealtime() {
        return startRealtime;
    }

    public long getResultRealtime() {
        return resultRealtime;
    }

    public String getProvider() {
        return provider;
    }

    public Set<String> getProviders() {
        return providers;
    }

    public int getCellTowersVisible() {
        return cellTowersVisible;
    }

    public int getWifiAccessPointsVisible() {
        return wifiAccessPointsVisible;
    }

    public int getGpsSatellitesVisible() {
        return gpsSatellitesVisible;
    }

    @Override
    public String toString() {
        return String.format("LocationFix [%s from %s %s, %d-%d, cells %d, aps %d, sats %d]", location, provider, //$NON-NLS-1$
                providers, startRealtime, resultRealtime, cellTowersVisible, wifiAccessPointsVisible,
                gpsSatellitesVisible);
    }
}
