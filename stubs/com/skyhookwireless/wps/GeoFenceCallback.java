// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.GeoFenceCallback): told when a fix enters or leaves a geofence.
package com.skyhookwireless.wps;

public interface GeoFenceCallback {
    WPSContinuation handleGeoFence(WPSGeoFence fence, WPSLocation location);
}
