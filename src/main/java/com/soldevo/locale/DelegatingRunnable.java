package com.soldevo.locale;

/**
 * Simple object that is a delegate for {@link PlugInHost#execute()}.
 */
final class DelegatingRunnable implements Runnable {
    private PlugInHost host;

    DelegatingRunnable(final PlugInHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        // Runs host.execute() on whichever thread runs this Runnable.
        host.execute();
    }
}
