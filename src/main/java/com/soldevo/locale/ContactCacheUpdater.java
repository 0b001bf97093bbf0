package com.soldevo.locale;

import android.database.ContentObserver;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores re-queried phone numbers that differ from the known ones into the owner's unsynced numbers.
 */
/* package */final class ContactCacheUpdater implements Runnable
{
    private ConcurrentHashMap updatedNumbers = null;
    private ContentObserver expectedObserver = null;
    private ContactObserver callbackInstance = null;

    /**
     * @param callbackInstance The observer that queried the numbers.
     * @param updatedNumbers A concurrent HashMap of lookup keys and their associated phone numbers
     * @param expectedObserver The observer to check against the owner's current contact observer during run().
     */
    /* package */ContactCacheUpdater(final ContactObserver callbackInstance, final ConcurrentHashMap updatedNumbers, final ContentObserver expectedObserver)
    {
        this.callbackInstance = callbackInstance;
        this.updatedNumbers = updatedNumbers;
        this.expectedObserver = expectedObserver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run()
    {
        for (final Map.Entry entry : (Set<Map.Entry>) updatedNumbers.entrySet())
        {
            // The check is an identity comparison. Once stopListening or a new onRequery replaces
            // the observer, the remaining entries are dropped.
            if (expectedObserver != callbackInstance.owner.contactObserver)
            {
                /*
                 * The observer was replaced or unregistered, so these results are stale
                 */
                break;
            }

            // unsyncedNumbers is non-null while this observer is current, so reaching this point
            // means listening state was released out of order.
            if (null == callbackInstance.owner.unsyncedNumbers)
            {
                throw new AssertionError("mCachedIndividualNumbersUnsynced is null");
            }

            // A pending unsynced value takes precedence over the cache, so a second change is
            // compared with the newest known numbers. Each key must exist in one of the two maps.
            final List knownNumbers = callbackInstance.owner.unsyncedNumbers.containsKey(entry.getKey()) ? (List) callbackInstance.owner.unsyncedNumbers.get(entry.getKey()) : (List) callbackInstance.owner.cachedNumbers.get(entry.getKey());

            final List updatedNumbers = (List) entry.getValue();

            // The comparison works as a set comparison, ignoring order and repeats. For example,
            // [A, B] and [B, A, A] count as equal, so nothing is stored.
            if (!knownNumbers.containsAll(updatedNumbers) || !updatedNumbers.containsAll(knownNumbers))
            {
                callbackInstance.owner.unsyncedNumbers.put(entry.getKey(), entry.getValue());

            }
        }
    }
}
