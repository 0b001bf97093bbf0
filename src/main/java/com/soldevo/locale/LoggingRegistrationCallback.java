package com.soldevo.locale;

import com.skyhookwireless.wps.RegistrationCallback;
import com.skyhookwireless.wps.WPSContinuation;
import com.skyhookwireless.wps.WPSReturnCode;

/**
 * Skyhook registration callback that stops on error.
 */
final class LoggingRegistrationCallback
        implements RegistrationCallback {

    private LoggingRegistrationCallback() {
    }

    /**
     * @param dummy not used.
     */
    LoggingRegistrationCallback(final byte dummy) {
        this();
    }

    @Override
    public void done() {
        // do nothing
    }

    @Override
    public WPSContinuation handleError(final WPSReturnCode error) {
        // Any registration error stops further registration attempts. done and handleSuccess take
        // no action, so outcomes are not reported.
        return WPSContinuation.WPS_STOP;
    }

    @Override
    public void handleSuccess() {
        // do nothing
        
    }
}
