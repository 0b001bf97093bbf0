/*
 * Receives Skyhook's periodic fixes and skips any without a positive error estimate. Each usable
 * fix becomes an Android Location, wrapped in a LocationFix with timing and the handler's provider
 * names and satellite count. It is posted to the handler and passed to the caller's callback,
 * whose evaluate decides whether Skyhook keeps going. Errors never end the request.
 */
package com.soldevo.locale;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.skyhookwireless.wps.WPSContinuation;
import com.skyhookwireless.wps.WPSLocation;
import com.skyhookwireless.wps.WPSPeriodicLocationCallback;
import com.skyhookwireless.wps.WPSReturnCode;

/**
 * Turns each Skyhook fix into a {@link LocationFix} buffered by the {@link SkyhookLocationHandler}, and ends the
 * request once the caller's callback is satisfied with it.
 */
final class SkyhookLocationCallback implements WPSPeriodicLocationCallback {
    private final SkyhookLocationHandler handler;
    private final LocationCallback callback;
    private final boolean useXps;
    /**
     * Set once per request, so each fix records the time elapsed since this callback was created.
     */
    private final long startTime = SystemClock.elapsedRealtime();

    SkyhookLocationCallback(final SkyhookLocationHandler handler, final Context context, final LocationCallback callback,
            final boolean useXps) {
        this.handler = handler;
        this.callback = callback;
        this.useXps = useXps;
    }

    @Override
    public WPSContinuation handleWPSPeriodicLocation(final WPSLocation location) {
        // A fix without a positive error estimate has no radius and can't be used
        if (!location.hasHPE() || location.getHPE() <= 0) {
            return WPSContinuation.WPS_CONTINUE;
        }
        final String provider = SkyhookLocationProvider.getServiceName(useXps);
        final Location l = new Location(provider);
        l.setLatitude(location.getLatitude());
        l.setLongitude(location.getLongitude());
        // The error estimate becomes the Location's accuracy radius.
        l.setAccuracy(location.getHPE());
        // A negative speed is not copied, leaving the Location without a speed.
        if (location.getSpeed() >= 0) {
            l.setSpeed((float) location.getSpeed());
        }
        l.setTime(location.getTime());
        final LocationFix fix = new LocationFix(l, startTime, SystemClock.elapsedRealtime(), provider,
                handler.providerNames, location.getNCell(), location.getNAP(), handler.satelliteCount.get());
        // The fix is posted to the handler before the callback sees it, so the handler holds it
        // even if evaluation stops the request.
        handler.sendMessage(handler.obtainMessage(SkyhookLocationHandler.MESSAGE_FINISH, fix));
        callback.onLocationReceived(fix);
        // On STOP the handler is told to deliver, and WPS_STOP ends Skyhook's periodic calls.
        if (LocationAction.STOP == callback.evaluate(fix.getLocation())) {
            handler.sendEmptyMessage(SkyhookLocationHandler.MESSAGE_DELIVER);
            return WPSContinuation.WPS_STOP;
        }
        return WPSContinuation.WPS_CONTINUE;
    }

    @Override
    public WPSContinuation handleError(final WPSReturnCode error) {
        // Errors are ignored and the request continues.
        return WPSContinuation.WPS_CONTINUE;
    }

    @Override
    public void done() {
    }
}
