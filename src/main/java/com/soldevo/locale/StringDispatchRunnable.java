package com.soldevo.locale;

/**
 * Task which dispatches an action to the host.
 */
final class StringDispatchRunnable implements Runnable {

    /**
     * {@link PluginHost} to dispatch to.
     */
    private PluginHost host;
    
    /**
     * Action to dispatch.
     */
    private String action;

    StringDispatchRunnable(final PluginHost host, final String action) {
        this.host = host;
        this.action = action;
    }
    
    @Override
    public final void run() {

        // The action is passed through unchanged, including null; nothing is checked before the
        // host receives it.
        host.dispatchAction(action);
    }
}
