package com.soldevo.locale;

import java.util.Comparator;

/**
 * Orders {@link CalendarEvent}s by their starting times, and events of the same start by their other fields, so that
 * only equal events compare as equal.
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
        // Explicit comparison avoids casting a long difference to int, which could overflow.
        if (firstHash != secondHash)
        {
            return firstHash < secondHash ? -1 : 1;
        }
        if (firstEvent.mEndTimeMillis != secondEvent.mEndTimeMillis)
        {
            return firstEvent.mEndTimeMillis < secondEvent.mEndTimeMillis ? -1 : 1;
        }
        if (firstEvent.mIsAllDayEvent != secondEvent.mIsAllDayEvent)
        {
            return firstEvent.mIsAllDayEvent ? 1 : -1;
        }
        if (firstEvent.mAccountName != secondEvent.mAccountName)
        {
            return firstEvent.mAccountName < secondEvent.mAccountName ? -1 : 1;
        }
        int result = compareNames(firstEvent.mEventName, secondEvent.mEventName);
        if (0 == result)
        {
            result = compareNames(firstEvent.mCalendarName, secondEvent.mCalendarName);
        }
        return 0 != result ? result : compareNames(firstEvent.mBusyStatus, secondEvent.mBusyStatus);
    }

    /**
     * @return The order of two names, a null name before any other.
     */
    private static int compareNames(final String first, final String second)
    {
        if (null == first || null == second)
        {
            return (null == first ? 0 : 1) - (null == second ? 0 : 1);
        }
        return first.compareTo(second);
    }
}
