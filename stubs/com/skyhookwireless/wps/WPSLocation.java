// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.WPSLocation): a fix: position, horizontal position error, speed, bearing, time and the access points and cells seen.
package com.skyhookwireless.wps;

public class WPSLocation {
    private final double latitude;
    private final double longitude;
    private final int hpe;
    private final boolean hasHpe;
    private final double speed;
    private final double bearing;
    private final long time;
    private final int nap;
    private final int ncell;

    public WPSLocation(final double latitude, final double longitude, final int hpe, final boolean hasHpe, final double speed,
            final double bearing, final long time, final int nap, final int ncell) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.hpe = hpe;
        this.hasHpe = hasHpe;
        this.speed = speed;
        this.bearing = bearing;
        this.time = time;
        this.nap = nap;
        this.ncell = ncell;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getHPE() {
        return hpe;
    }

    public boolean hasHPE() {
        return hasHpe;
    }

    /** @return the speed in metres per second, or -1 if unknown. */
    public double getSpeed() {
        return speed;
    }

    public double getBearing() {
        return bearing;
    }

    public long getTime() {
        return time;
    }

    public int getNAP() {
        return nap;
    }

    public int getNCell() {
        return ncell;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude + " +-" + hpe + "m";
    }
}
