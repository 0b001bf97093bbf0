package com.soldevo.locale;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Callback class, which sends WIFI data back to {@link WifiScanHandler}.
 */
final class WifiScanCallback implements ScanListener {

    /**
     * The handler that requested the scan.
     */
    final WifiScanHandler scanHandler;

    /**
     * @param handler Handler that will process the messages.
     */
    private WifiScanCallback(final WifiScanHandler handler) {
        scanHandler = handler;
    }

    /**
     * @param handler Handler that will process the messages.
     * @param dummy not used.
     * @see #WifiScanCallback(WifiScanHandler)
     */
    WifiScanCallback(final WifiScanHandler handler, final byte dummy) {
        this(handler);
    }

    @Override
    public void onScanFailed() {
        // Both callbacks post to the handler rather than acting directly. Each task then runs on
        // the handler thread and compares this instance with the handler's current listener.
        scanHandler.post(new ScanTimeoutTask(this));
    }

    @Override
    public void onScanComplete(final List results) {
        scanHandler.post(new ScanResultsTask(this, results));
    }

}
