/*
 * Runnable that, when run, hands its stored task to the given PluginHost through dispatchRunnable
 * rather than running that task itself.
 */
package com.soldevo.locale;

final class RunnableDispatchRunnable implements Runnable {

    /**
     * {@link PluginHost} to dispatch to.
     */
    private PluginHost host;
    
    /**
     * Task to dispatch.
     */
    private Runnable task;

    RunnableDispatchRunnable(final PluginHost host, final Runnable task) {
        this.host = host;
        this.task = task;
    }
    
    @Override
    public final void run() {
 

        host.dispatchRunnable(task);
    }


}
