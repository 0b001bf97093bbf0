package com.soldevo.locale;

import java.util.Comparator;

/**
 * Orders {@link CalendarEvent}s by their starting times.
 */
/* package */final class EventStartComparator implements Comparator
{
    /**
     * {@inheritDoc}
     */
    @Override
    public final int compare(final Object object1, final Object object2)
    {
        final CalendarEvent firstEvent = (CalendarEvent)object1;
        final CalendarEvent secondEvent = (CalendarEvent)object2;
        final long firstHash = firstEvent.mStartTimeMillis;
        final long secondHash = secondEvent.mStartTimeMillis;
        // Explicit comparison avoids casting a long difference to int, which could overflow. Equal
        // start times return 0.
        return (firstHash < secondHash ? -1 : (firstHash == secondHash ? 0 : 1));
    }
}
