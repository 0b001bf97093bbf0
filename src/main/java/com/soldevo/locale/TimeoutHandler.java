/*
 * Delivers the fix controller's timeout on the handler thread. Under the controller lock, it stops
 * the controller and notifies the listener only while the controller is still started.
 */
package com.soldevo.locale;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * This handler delivers timeout events asynchronously.
 */
final class TimeoutHandler extends Handler {
    /**
     * Message indicating that the GPS attempt has timed out.
     */
    static final int MESSAGE_TIMEOUT = 0;

    private TimeoutListener listener;
    private GpsFixController controller;

    TimeoutHandler(final GpsFixController controller, final Looper looper,
            final TimeoutListener listener) {
        super(looper);
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void handleMessage(final Message msg) {
        synchronized (controller.lock) {
            // Drops a timeout that was already being handled when stop removed the pending
            // messages.
            if (controller.started) {
                Object args[] = {
                        Math.round(((float) (SystemClock.elapsedRealtime() - controller.startTime)) / 1000.0f)
                };
                // Stopping first clears started and removes any queued timeout, so the listener
                // gets one timeout per attempt.
                controller.stop();
                listener.onTimeout();
            }
        }
        super.handleMessage(msg);
    }
}
