package com.soldevo.locale;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Re-queries the phone numbers of the watched contacts when the contacts <code>ContentProvider</code> changes and
 * posts the results to the thread that created this observer.
 */
/* package */final class ContactObserver extends ContentObserver
{
    /**
     * Handler of the thread that created this observer, on which cache updates are posted.
     */
    private final Handler handler = new Handler();
    /**
     * The list is copied at construction, so later changes to the caller's list do not change
     * which contacts are re-queried.
     */
    private final LinkedList conditions;

    final ContactCondition owner;
    private Context context;
    private List list;

    /**
     * Builds a new instance of this class, pointing to the <code>owner</code> ConditionPlugin instance and all of the associated
     * <code>states</code>.
     *
     * @param owner The {@link ConditionPlugin} that handles the query.
     * @param handler A Handler.
     * @param states A non-null list of states to re-query.
     * @param context A Context used to query the contacts.
     */
    /* package */ContactObserver(final ContactCondition owner, final Handler handler, final List states, final Context context)
    {
        // onChange runs on the thread of the handler passed in. The handler field belongs to the
        // constructing thread, which must have a Looper for new Handler() to succeed.
        super(handler);

        this.owner = owner;
        this.list = states;
        this.context = context;

        conditions = new LinkedList(states);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onChange(final boolean selfChange)
    {
        // Every change re-queries all watched contacts, whichever contact actually changed.
        final ConcurrentHashMap mTempContactCacher = new ConcurrentHashMap();

        final Iterator iterator = conditions.iterator();
        while (iterator.hasNext())
        {
            final ContactConditionState situationState = (ContactConditionState) iterator.next();
            mTempContactCacher.put(situationState.lookupKey, Collections.unmodifiableList(ContactCondition.queryPhoneNumbers(context.getContentResolver(), situationState.lookupKey)));
        }

        // The observer passes itself as the expected observer, so the updater can discard results
        // from an observer that has since been replaced.
        handler.post(new ContactCacheUpdater(this, mTempContactCacher, ContactObserver.this));
    }
}
