package com.soldevo.locale;

/**
 * Enumeration of location providing modes.
 */
public enum LocationMode {
    /**
     * Locations are collected asynchronously.
     */
    ASYNCHRONOUS,

    /**
     * A single location is requested once.
     */
    ONE_SHOT,

    /**
     * Locations are collected continuously.
     */
    CONTINUOUS
}
