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
        final long firstStartMillis = firstEvent.mStartTimeMillis;
        final long secondStartMillis = secondEvent.mStartTimeMillis;
        // Explicit comparison avoids casting a long difference to int, which could overflow.
        if (firstStartMillis != secondStartMillis)
        {
            return firstStartMillis < secondStartMillis ? -1 : 1;
        }
        if (firstEvent.mEndTimeMillis != secondEvent.mEndTimeMillis)
        {
            return firstEvent.mEndTimeMillis < secondEvent.mEndTimeMillis ? -1 : 1;
        }
        if (firstEvent.mIsAllDayEvent != secondEvent.mIsAllDayEvent)
        {
            return firstEvent.mIsAllDayEvent ? 1 : -1;
        }
        if (firstEvent.mAvailability != secondEvent.mAvailability)
        {
            return firstEvent.mAvailability < secondEvent.mAvailability ? -1 : 1;
        }
        int result = compareNames(firstEvent.mEventName, secondEvent.mEventName);
        if (0 == result)
        {
            result = compareNames(firstEvent.mCalendarName, secondEvent.mCalendarName);
        }
        return 0 != result ? result : compareNames(firstEvent.mAccountName, secondEvent.mAccountName);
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
