// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.XPS, the hybrid Wi-Fi/cell/GPS locator): like the
// WPS stand-in, with a one-off request that hands over fixes until the callback stops or the timeout passes.
package com.skyhookwireless.wps;

import android.content.Context;

public class XPS extends WPS {
    public XPS(final Context context) {
        super(context);
    }

    public void getXPSLocation(final WPSAuthentication authentication, final int timeoutSeconds, final int desiredAccuracyMeters,
            final WPSPeriodicLocationCallback callback) {
        getPeriodicLocation(authentication, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 0L, 0, callback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                abort();
            }
        }, timeoutSeconds * 1000L);
    }
}
