package com.soldevo.locale;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Handler for a background thread that performs Wifi scans.
 */
final class WifiScanHandler extends Handler {

    /**
     * Message to start a location request; {@link Message#obj} is the {@link LocationCallback}.
     */
    static final int MESSAGE_START = 10;

    /**
     * Message to stop a location request without delivering a fix.
     */
    static final int MESSAGE_STOP = 11;

    /**
     * The listener that will be delivered location fixes.
     */
    private LocationCallback callback = null;

    /**
     * {@code true} if scanning for hotspots. Only touched on this handler's
     * thread.
     */
    private boolean scanning = false;

    /**
     * Actually performs Wifi scans and returns the data to
     * {@link #listener}, which then delivers it to {@code this}
     * handler.
     */
    private final WifiScanner wifiScanner;

    /**
     * When a location fix was started, based on
     * {@link SystemClock#elapsedRealtime}.
     */
    long sessionStartTime;

    /**
     * The Wifi Manager.
     */
    private final WifiManager wifiManager;

    /**
     * Listener of the current scan. Results from any other listener are
     * ignored.
     * <p>
     * Only modified on this handler's thread.
     */
    ScanListener listener = null;

    /**
     * The names of the providers reported in location fixes.
     */
    final Set<String> providerNames;

    /**
     * App context.
     */
    final Context context;

    /**
     * @param looper The background handler looper, which the handler uses.
     * @param ctx Application context.
     */
    public WifiScanHandler(final Looper looper, final Context ctx) {
        super(looper);

        context = ctx;
        wifiScanner = new WifiScanner(ctx);

        wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        final Set<String> set = new HashSet<String>();
        set.add("wifi");

        /*
         * Be defensive and ensure this object is immutable.
         */
        providerNames = Collections.unmodifiableSet(set);
    }

    /**
     * Delivers the fix to the original callback and stops scanning.
     * <p>
     * {@code MUST} be called on this handler's thread.
     * 
     * @param fix Requested location, or null to only stop.
     */
    void deliverLocation(final LocationFix fix) {
        // The session fields are unsynchronized, so any other thread is rejected.
        if (Looper.myLooper() != getLooper()) {
            throw new MainThreadException();
        }

        // Does nothing once the session has ended. A late stop or a stale result therefore cannot
        // reach the callback twice or hit a null callback.
        if (scanning) {
            scanning = false;
            wifiScanner.stop();

            // A null fix ends the session without notifying the callback.
            if (null != fix) {
                callback.onLocation(fix);
            }

            // Clearing listener makes tasks still queued from the old WifiScanCallback fail their
            // identity check and do nothing.
            callback = null;
            listener = null;
        }
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case MESSAGE_STOP: {
                final LocationFix location = null;
                deliverLocation(location);
                break;
            }
            case MESSAGE_START: {
                final LocationCallback callbackTmp = (LocationCallback) msg.obj;

                if (Looper.myLooper() != getLooper()) {
                    throw new MainThreadException();
                }

                // A START that arrives while a scan is running is ignored, and its callback never
                // receives a fix.
                if (!scanning) {
                    scanning = true;
                    callback = callbackTmp;
                    sessionStartTime = SystemClock.elapsedRealtime();
                    // A fresh listener per session is what identifies this session's results in
                    // the queued tasks.
                    listener = new WifiScanCallback(this, (byte) 0);

                    final String bssid = wifiManager.getConnectionInfo()
                            .getBSSID();

                    // If there is no BSSID, the connection lookup is skipped and a scan starts
                    // directly.
                    if (null != bssid) {
                        final HashMap<String, Location> wifiLocations = WifiLocationProvider
                                .getKnownWifiLocations(context);

                        final Location location = wifiLocations.get(bssid);

                        if (null != location) {
                            /*
                             * Already connected to a known hotspot
                             */
                            final LocationFix fix = new LocationFix(
                                    location,
                                    sessionStartTime,
                                    SystemClock.elapsedRealtime(),
                                    "wifi",
                                    providerNames,
                                    -1,
                                    1,
                                    -1);

                            // scanning is true here, so deliverLocation stops the scanner and
                            // calls the callback. The break then skips the scan.
                            deliverLocation(fix);
                            break;
                        }
                        // Connected, but to a hotspot with no known location, so scan instead.
                        wifiScanner.start(listener);
                    } else {
                        wifiScanner.start(listener);
                    }
                }
                break;
            }
            // Only MESSAGE_START and MESSAGE_STOP may be sent. Any other what throws.
            default:
                /*
                 * Guard against statements that forgot the "break"
                 */
                throw new AssertionError("Fell through switch statement");
        }
    }
}
