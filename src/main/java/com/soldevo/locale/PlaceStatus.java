package com.soldevo.locale;

/**
 * Status of a place search.
 */
public enum PlaceStatus
{
    /**
     * The request was successful.
     */
    OK,
    /**
     * Every constant other than OK marks a result that carries no places or attributions.
     */
    ZERO_RESULTS,
    OVER_QUERY_LIMIT,
    REQUEST_DENIED,
    INVALID_REQUEST,
    UNKNOWN_ERROR,
    UNKNOWN_STATUS,
    FATAL_ERROR,
    NETWORK_ERROR,
    NO_CONNECTIVITY
}
