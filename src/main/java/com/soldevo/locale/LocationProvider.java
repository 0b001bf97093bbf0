package com.soldevo.locale;

/**
 * Interface to an object that can provide location data.
 */
public interface LocationProvider {

    /**
     * Retrieves the availability of the specific LocationProvider.
     * 
     * @param type The type of location desired.
     * @return Whether or not this LocationProvider can be used.
     */
    public boolean isAvailable(LocationMode type);

    /**
     * Retrieves the name associated with this location provider.
     * 
     * @return The name associated with this location provider.
     */
    public String getName();

    /**
     * Retrieves the priority of using this type of LocationProvider.
     * 
     * @return The priority of this LocationProvider in comparison to other LocationProvider
     *         objects.
     */
    public int getPriority();
}
