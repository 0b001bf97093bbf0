/*
 * Runnable that, when run, asks its ActionDispatcher owner to dispatch that owner's own group
 * field, read at run time.
 */
package com.soldevo.locale;

final class GroupDispatchRunnable implements Runnable {

    /**
     * {@link ActionDispatcher} owner
     */
    private ActionDispatcher owner;
    
    GroupDispatchRunnable(final ActionDispatcher owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.dispatchGroup(owner.group);
    }
}
