package com.soldevo.locale;

/**
 * This interface extends Location provider with methods for a provider whose collection must be
 * started and stopped.
 */
public interface ManagedLocationProvider extends LocationProvider {
    /**
     * This is called when the location collector needs to stop the collection session.
     */
    public void stop();

    /**
     * This is called when the location collector needs the provider to start generating location events
     * and send them to the specified callback.
     * 
     * @param listener The listener to notify with events.
     */
    public void start(LocationCallback listener);

}
