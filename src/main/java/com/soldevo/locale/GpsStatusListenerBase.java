package com.soldevo.locale;

import android.location.GpsStatus;

/**
 * Abstract base class for the different GPS status listeners.
 */
abstract class GpsStatusListenerBase implements GpsStatus.Listener {
    private GpsFixController controller;
    protected boolean active;

    GpsStatusListenerBase(final GpsFixController controller) {
        this.controller = controller;
        this.active = true;
    }

    /**
     * Disables this subclass from processing events.
     */
    public final void deactivate() {
        // Because the flag is set under the controller lock, a status event already in progress
        // finishes before deactivate returns, and later events see it false.
        synchronized (controller.lock) {
            active = false;
        }
    }
}
