// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.WPSGeoFence): a circle, with whether entering or leaving it is reported.
package com.skyhookwireless.wps;

public class WPSGeoFence {
    public enum Type { WPS_GEOFENCE_ENTER, WPS_GEOFENCE_LEAVE }

    private final double latitude;
    private final double longitude;
    private final int radius;
    private final Type type;
    private final long period;

    public WPSGeoFence(final double latitude, final double longitude, final int radius, final Type type, final long period) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.type = type;
        this.period = period;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public Type getType() {
        return type;
    }

    public long getPeriod() {
        return period;
    }

    @Override
    public String toString() {
        return type + " " + latitude + "," + longitude + " r=" + radius;
    }
}
