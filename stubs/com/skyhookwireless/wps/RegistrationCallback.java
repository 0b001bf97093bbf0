// Stand-in for the Skyhook location SDK (com.skyhookwireless.wps.RegistrationCallback): the answer to registerUser.
package com.skyhookwireless.wps;

public interface RegistrationCallback {
    void handleSuccess();

    WPSContinuation handleError(WPSReturnCode error);

    void done();
}
