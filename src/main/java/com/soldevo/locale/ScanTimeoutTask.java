package com.soldevo.locale;

import android.os.Looper;
import android.os.SystemClock;

/**
 * Runnable that processes a failed scan.
 */
final class ScanTimeoutTask implements Runnable {

    /**
     * The callback of the scan that failed.
     */
    private WifiScanCallback callback;

    /**
     * Constructor.
     * 
     * @param callback The callback of the scan that failed.
     */
    ScanTimeoutTask(final WifiScanCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        /*
         * Check to see if this is still the most recent request
         */
        if (callback == callback.scanHandler.listener) {
            // The thread is checked only after the listener matches, so a stale task returns
            // silently on any thread.
            if (Looper.myLooper() != callback.scanHandler.getLooper()) {
                throw new MainThreadException();
            }
            // A failed scan still delivers a fix, with a null location, so the callback always
            // hears back for the current session.
            final LocationFix fix = new LocationFix(null,
                    callback.scanHandler.sessionStartTime,
                    SystemClock.elapsedRealtime(),
                    "wifi",
                    callback.scanHandler.providerNames,
                    0,
                    0,
                    0);
            callback.scanHandler.deliverLocation(fix);
        }
    }
}
