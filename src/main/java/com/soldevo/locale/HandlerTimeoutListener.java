/*
 * Turns a fix-controller timeout into MESSAGE_FIX_TIMEOUT, so the GPS handler stops and reports on
 * its own thread.
 */
package com.soldevo.locale;

/**
 * Handler for the {@link TimeoutListener}.
 */
final class HandlerTimeoutListener implements TimeoutListener {

    private GpsLocationHandler handler;

    HandlerTimeoutListener(final GpsLocationHandler h) {
        this.handler = h;
    }

    @Override
    public void onTimeout() {
        handler.sendEmptyMessage(GpsLocationHandler.MESSAGE_FIX_TIMEOUT);
    }
}
