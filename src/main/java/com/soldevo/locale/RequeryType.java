package com.soldevo.locale;

/**
 * Describes how the states of a condition are requeried.
 */
public enum RequeryType
{
    /**
     * Requeries happen periodically.
     */
    REQUERY_TYPE_POLLING,

    /**
     * Requeries happen asynchronously.
     */
    REQUERY_TYPE_ASYNCHRONOUS,

    /**
     * Requeries happen at exact times.
     */
    REQUERY_TYPE_EXACT;
}
