// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.WPSPeriodicLocationCallback): receives the fixes of a location request.
package com.skyhookwireless.wps;

public interface WPSPeriodicLocationCallback {
    WPSContinuation handleWPSPeriodicLocation(WPSLocation location);

    WPSContinuation handleError(WPSReturnCode error);

    void done();
}
