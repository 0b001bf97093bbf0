package com.soldevo.locale;

/**
 * Listener for timeout events.
 */
public interface TimeoutListener {
    /**
     * Called once for each attempt that times out, on the controller's timeout thread while its
     * lock is held.
     */
    public void onTimeout();
}
