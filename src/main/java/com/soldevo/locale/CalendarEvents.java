package com.soldevo.locale;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents the upcoming events for Calendar conditions. This class treats both timed and all day events
 * equivalently as {@link CalendarEvent}s.
 */
/* package */final class CalendarEvents
{
    /**
     * <code>ContentProvider</code> projection for starting and ending times of timed events.
     */
    private static final String[] TIMED_PROJECTION    =
    {
            Instances.BEGIN,
            Instances.END,
            Instances.AVAILABILITY,
            Instances.OWNER_ACCOUNT,
            Instances.CALENDAR_DISPLAY_NAME,
            Instances.TITLE,
            "eventStatus" //$NON-NLS-1$
    };

    /**
     * Keeps visible timed instances only. ALL_DAY_SELECTION keeps the visible all day ones, so
     * together the two queries cover each visible instance once.
     */
    private static final String TIMED_SELECTION = String.format("%s != 0 AND %s = 0", Instances.VISIBLE, //$NON-NLS-1$
            Instances.ALL_DAY);

    /**
     * <code>ContentProvider</code> projection for starting and ending days of all day events.
     */
    private static final String[] ALL_DAY_PROJECTION  =
    {
            Instances.EVENT_TIMEZONE,
            Instances.START_DAY,
            Instances.END_DAY,
            Instances.AVAILABILITY,
            Instances.OWNER_ACCOUNT,
            Instances.CALENDAR_DISPLAY_NAME,
            Instances.TITLE,
            "eventStatus" //$NON-NLS-1$
    };

    /**
     * Selection for visible all day events.
     */
    private static final String ALL_DAY_SELECTION     = String.format("%s != 0 AND %s != 0", Instances.VISIBLE, //$NON-NLS-1$
            Instances.ALL_DAY);

    /**
     * {@link Comparator} which compares {@link CalendarEvent}s by their starting times.
     */
    private static final Comparator START_ORDER       = new EventStartComparator();

    /**
     * Time in the SystemClock.elapsedRealtime() time base at which the events were queried.
     */
    private long startRealtimeMillis;

    /**
     * Events sorted by their starting times.
     */
    private final TreeSet events;

    /**
     * Duration after {@link #startRealtimeMillis} for which the events are valid.
     */
    private long lookaheadMillis;

    /**
     * How far ahead events are queried.
     */
    private static final long       FULL_DAY_IN_MILLIS = 24L * DateUtils.HOUR_IN_MILLIS;

    /**
     * @param context A context used for querying the calendar <code>ContentProvider</code>.
     * @param startRealtimeMillis The current time in the SystemClock.elapsedRealtime() time base.
     * @param nowUtcMillis The current time in milliseconds UTC.
     */
    public CalendarEvents(final Context context, final long startRealtimeMillis, final long nowUtcMillis)
    {
        // The calendar provider is queried synchronously on the calling thread, with nowUtcMillis
        // as the start of the window.
        this(CalendarEvents.queryEvents(LocaleApplication.getCache(context).getConfiguration().genericConfig, context.getContentResolver(), nowUtcMillis), startRealtimeMillis, nowUtcMillis);
    }

    /**
     * @param events The queried events.
     * @param startRealtimeMillis The current time in the SystemClock.elapsedRealtime() time base.
     * @param nowUtcMillis The time in milliseconds UTC.
     */
    private CalendarEvents(final Set events, final long startRealtimeMillis, final long nowUtcMillis)
    {
        if (null == events)
        {
            throw new IllegalArgumentException("events cannot be null");
        }
        if (startRealtimeMillis < 0)
        {
            throw new IllegalArgumentException("startRealtimeMillis cannot be less than zero");
        }
        if (nowUtcMillis < 0)
        {
            throw new IllegalArgumentException("startUtcMillis cannot be less than zero");
        }
        if (FULL_DAY_IN_MILLIS < 0)
        {
            throw new IllegalArgumentException("lookahead cannot be less than zero");
        }


        this.startRealtimeMillis = startRealtimeMillis;

        // The lookahead equals the one day query window, so the events are complete only until a
        // day of elapsed realtime has passed.
        lookaheadMillis = FULL_DAY_IN_MILLIS;

        // Events are ordered by start time so that both matching methods scan the earliest starts
        // first. Events of the same start are ordered by their other fields, so all of them are kept.
        final TreeSet tempEvents = new TreeSet(CalendarEvents.START_ORDER);
        tempEvents.addAll(events);

        this.events = tempEvents;
    }

    /**
     * Queries the timed and the all day events of the next day.
     *
     * @param config Settings used to decide whether timed events are rounded down to the minute.
     * @param resolver An open resolver to query the calendar <code>ContentProvider</code> with.
     * @param nowUtcMillis The current time to lookahead into the future for.
     */
    private static Set queryEvents(final GenericConfig config, final ContentResolver resolver, final long nowUtcMillis)
    {
        if (FULL_DAY_IN_MILLIS < 0)
        {
            throw new IllegalArgumentException("lookahead must be greater than or equal to 0"); //$NON-NLS-1$
        }

        final Set tempEvents = new HashSet();

        /*
         * Query the timed events
         */
        {
            final Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
            // Instances URIs take the window's begin and end in milliseconds as path segments. The
            // window here is [now, now + 24 h].
            ContentUris.appendId(builder, nowUtcMillis);
            ContentUris.appendId(builder, nowUtcMillis + FULL_DAY_IN_MILLIS);
            final Uri instanceUri = builder.build();

            Logger.log("Querying calendar with URI %s", instanceUri); //$NON-NLS-1$

            Cursor cursor = null;
            try
            {
                // The finally block closes the cursor even when a column lookup or row read
                // throws.
                cursor = resolver.query(instanceUri, TIMED_PROJECTION, TIMED_SELECTION, null, null);

                final int tempIndexTitle = cursor.getColumnIndexOrThrow(Instances.TITLE);
                final int tempIndexEventAccountName = cursor.getColumnIndexOrThrow(Instances.OWNER_ACCOUNT);
                final int tempIndexCalendarDisplayName = cursor.getColumnIndexOrThrow(Instances.CALENDAR_DISPLAY_NAME);
                final int tempIndexStart = cursor.getColumnIndexOrThrow(Instances.BEGIN);
                final int tempIndexEnd = cursor.getColumnIndexOrThrow(Instances.END);
                final int tempIndexBusyStatus = cursor.getColumnIndexOrThrow(Instances.AVAILABILITY);
                final int tempIndexEventStatus = cursor.getColumnIndexOrThrow("eventStatus"); //$NON-NLS-1$

                final Time startTime = new Time();
                final Time endTime = new Time();

                while (cursor.moveToNext())
                {
                    final long candidateStartMillis;
                    // When the config flag is true, which is also the default when it is unset,
                    // the start is rounded down to the minute. For example, 10:15:42.500 becomes
                    // 10:15:00.000, because Time holds no fraction of a second.
                    if (config.getBoolean("sChojWokhVUUxMA5Kt7dwlggU", true))
                    {
                        startTime.set(cursor.getLong(tempIndexStart));
                        startTime.second = 0;
                        candidateStartMillis = startTime.toMillis(false);
                    }
                    else
                    {
                        candidateStartMillis = cursor.getLong(tempIndexStart);
                    }

                    final long candidateEndMillis;
                    // The minimum length is checked against the raw end but the possibly rounded
                    // start. For example, a rounded start of 10:15:00 and a raw end of 10:15:50
                    // give an end of 10:16:00.
                    if (cursor.getType(tempIndexEnd) == Cursor.FIELD_TYPE_NULL)
                    {
                        /*
                         * Force the end time to be at least 60 seconds after the start time
                         */
                        candidateEndMillis = candidateStartMillis + DateUtils.MINUTE_IN_MILLIS;
                    }
                    else if (cursor.getLong(tempIndexEnd) - candidateStartMillis < DateUtils.MINUTE_IN_MILLIS)
                    {
                        /*
                         * Force the end time to be at least 60 seconds after the start time
                         */

                        candidateEndMillis = candidateStartMillis + DateUtils.MINUTE_IN_MILLIS;
                    }
                    else if (config.getBoolean("sChojWokhVUUxMA5Kt7dwlggU", true))
                    {
                        // The rounded start lies on a minute and the raw end is at least a minute
                        // after it, so the rounded end still stays at least one minute after the
                        // start.
                        endTime.set(cursor.getLong(tempIndexEnd));
                        endTime.second = 0;
                        candidateEndMillis = endTime.toMillis(false);
                    }
                    else
                    {
                        candidateEndMillis = cursor.getLong(tempIndexEnd);
                    }

                    // Rows with a null eventStatus are kept. Only STATUS_CANCELED rows are
                    // dropped.
                    if (cursor.getType(tempIndexEventStatus) == Cursor.FIELD_TYPE_NULL || Events.STATUS_CANCELED != cursor.getInt(tempIndexEventStatus))
                    {
                        final CalendarEvent event = new CalendarEvent(cursor.getString(tempIndexEventAccountName), cursor.getString(tempIndexCalendarDisplayName), cursor.getString(tempIndexTitle), cursor.getInt(tempIndexBusyStatus),
                                candidateStartMillis, candidateEndMillis, false);

                        Logger.log("Event is %s", event); //$NON-NLS-1$

                        tempEvents.add(event);
                    }
                }
            }
            finally
            {
                if (null != cursor)
                {
                    cursor.close();
                }
            }
        }


        /*
         * The all day query range is shifted by the local time zone's offset from UTC.
         */
        final long offsetMillis;
        {
            Time date = new Time();
            date.set(nowUtcMillis);
            // gmtoff is in seconds east of UTC for the default time zone at nowUtcMillis. For
            // example, UTC-5 gives -18000 s, which is -18,000,000 ms.
            offsetMillis = date.gmtoff * 1000L; // Convert to milliseconds
        }

        {
            final Uri.Builder adBuilder = Instances.CONTENT_URI.buildUpon();
            // The all day window is shifted by that offset. At UTC-5 it spans [now - 5 h, now + 19
            // h].
            ContentUris.appendId(adBuilder, nowUtcMillis + offsetMillis);
            ContentUris.appendId(adBuilder, nowUtcMillis + offsetMillis + FULL_DAY_IN_MILLIS);
            final Uri allDayInstanceUri = adBuilder.build();

            Logger.log("Querying calendar with URI %s", allDayInstanceUri); //$NON-NLS-1$

            Cursor cursor = null;
            try
            {
                cursor = resolver.query(allDayInstanceUri, ALL_DAY_PROJECTION, ALL_DAY_SELECTION, null, null);

                final int tempIndexTitle = cursor.getColumnIndexOrThrow(Instances.TITLE);
                final int tempIndexEventAccountName = cursor.getColumnIndexOrThrow(Instances.OWNER_ACCOUNT);
                final int tempIndexCalendarDisplayName = cursor.getColumnIndexOrThrow(Instances.CALENDAR_DISPLAY_NAME);
                final int tempIndexStart = cursor.getColumnIndexOrThrow(Instances.START_DAY);
                final int tempIndexEnd = cursor.getColumnIndexOrThrow(Instances.END_DAY);
                final int tempIndexBusyStatus = cursor.getColumnIndexOrThrow(Instances.AVAILABILITY);
                final int tempIndexEventStatus = cursor.getColumnIndexOrThrow("eventStatus"); //$NON-NLS-1$

                final Time startTime = new Time();
                final Time endTime = new Time();

                while (cursor.moveToNext())
                {
                    // Cancelled all day instances are skipped before any day conversion is done.
                    if (cursor.getType(tempIndexEventStatus) == Cursor.FIELD_TYPE_NULL || Events.STATUS_CANCELED != cursor.getInt(tempIndexEventStatus))
                    {
                        // START_DAY and END_DAY are Julian day numbers. setJulianDay sets the Time
                        // to local midnight at the start of that day.
                        startTime.setJulianDay(cursor.getInt(tempIndexStart));
                        final long candidateStartMillis = startTime.toMillis(false);

                        endTime.setJulianDay(cursor.getInt(tempIndexEnd));

                        /*
                         * The event lasts until just before the start of the day after its end day
                         */
                        endTime.monthDay++;

                        // END_DAY is inclusive. toMillis(true) normalizes the incremented
                        // monthDay, so day 31 rolls into the next month. The 1 ms subtraction
                        // makes a one-day event end at 23:59:59.999 of its day.
                        final long candidateEndMillis = endTime.toMillis(true) - 1L;

                        final CalendarEvent event = new CalendarEvent(cursor.getString(tempIndexEventAccountName), cursor.getString(tempIndexCalendarDisplayName), cursor.getString(tempIndexTitle),
                                cursor.getInt(tempIndexBusyStatus), candidateStartMillis, candidateEndMillis, true);

                        Logger.log("Normalized day event is %s", event); //$NON-NLS-1$


                        tempEvents.add(event);
                    }
                }
            }
            finally
            {
                if (null != cursor)
                {
                    cursor.close();
                }
            }

        }

        return tempEvents;
    }

    /**
     * @param realtimeMillis The current time in the SystemClock.elapsedRealtime() time base.
     * @return The time remaining until the lookahead of the queried events runs out.
     */
    public final long getRemainingLookaheadMillis(final long realtimeMillis)
    {
        // Worked example: queried at realtime 1,000,000 and asked at 4,600,000, the result is
        // 86,400,000 - 3,600,000 = 82,800,000 ms. The value goes negative once a day has passed.
        return lookaheadMillis - (realtimeMillis - startRealtimeMillis);
    }

    /**
     * Determines whether an event matching the filters is happening at the given time.
     *
     * @param queryMillis The time to check, in milliseconds UTC.
     * @param busyOnly Whether events marked as free are skipped.
     * @param accountName The name of the account. Null means to compare against all account names.
     * @param calendarName The name of the calendar within an account. Null means to compare against all calendar names.
     * @param eventName The name of the event within an account and calendar. Null means to compare against all event
     *            names.
     * @param matchMode The mode to use when comparing the {@code eventName}. A null {@code eventName} implies this
     *            option is irrelevant.
     * @param ignoreAllDay Whether all day events are skipped.
     * @return True if a matching event is happening; false otherwise.
     */
    public final boolean hasMatchingEvent(final long queryMillis, final boolean busyOnly, final String accountName, final String calendarName, final String eventName, final TextMatchMode matchMode, final boolean ignoreAllDay)
    {
        // An event matches when startMillis <= queryMillis <= endMillis, with both bounds
        // inclusive. The scan returns true on the first event that passes every filter.
        final Iterator iterator = events.iterator();
        while (iterator.hasNext())
        {
            final CalendarEvent eventItem = (CalendarEvent) iterator.next();

            Logger.log("Comparing against event %s", eventItem);

            if (eventItem.mStartTimeMillis > queryMillis)
            {
                Logger.log("Event hasn't started yet"); //$NON-NLS-1$
                continue;
            }

            if (eventItem.mEndTimeMillis < queryMillis)
            {
                Logger.log("Event already ended"); //$NON-NLS-1$
                continue;
            }

            if (busyOnly && Events.AVAILABILITY_FREE == eventItem.mAvailability)
            {
                Logger.log("Event busy status doesn't match"); //$NON-NLS-1$
                continue;
            }

            if (ignoreAllDay && eventItem.mIsAllDayEvent)
            {
                Logger.log("All day event is ignored"); //$NON-NLS-1$
                continue;
            }

            // A null filter accepts every event. A non-null filter rejects an event whose own
            // field is null.
            if (null != accountName)
            {
                final String candidateAccountName = eventItem.mAccountName;
                if (null == candidateAccountName)
                {
                    Logger.log("Account didn't have a name"); //$NON-NLS-1$
                    continue;
                }

                if (!accountName.equals(candidateAccountName))
                {
                    Logger.log("Account name didn't match"); //$NON-NLS-1$
                    continue;
                }
            }

            if (null != calendarName)
            {
                final String candidateCalendarName = eventItem.mCalendarName;
                if (null == candidateCalendarName)
                {
                    Logger.log("Calendar didn't have a name"); //$NON-NLS-1$
                    continue;
                }

                if (!calendarName.equals(candidateCalendarName))
                {
                    Logger.log("Calendar name didn't match"); //$NON-NLS-1$
                    continue;
                }
            }

            if (null != eventName)
            {
                final String candidateEventName = eventItem.mEventName;
                if (null == candidateEventName)
                {
                    Logger.log("Event didn't have a name"); //$NON-NLS-1$
                    continue;
                }

                // matchMode must be non-null whenever eventName is, because a switch on a null
                // enum throws NullPointerException.
                switch (matchMode)
                {
                    case EXACT:
                    {
                        if (!eventName.equals(candidateEventName))
                        {
                            Logger.log("Event name exact filter didn't match"); //$NON-NLS-1$
                            continue;
                        }
                        break;
                    }
                    case CONTAINS:
                    {
                        // The match is a case-sensitive substring test. An empty eventName matches
                        // every event that has a name.
                        if (!candidateEventName.contains(eventName))
                        {
                            Logger.log("Event name contains filter didn't match"); //$NON-NLS-1$
                            continue;
                        }
                        break;
                    }
                }
            }

            Logger.log("Event matches"); //$NON-NLS-1$

            return true;
        }

        return false;
    }

    /**
     * @param queryUtcMillis The current time, in milliseconds UTC.
     * @param busyOnly Whether events marked as free are skipped.
     * @param accountName The name of the account. Null means to compare against all account names.
     * @param calendarName The name of the calendar within an account. Null means to compare against all calendar names.
     * @param eventName The name of the event within an account and calendar. Null means to compare against all event
     *            names.
     * @param matchMode The mode to use when comparing the {@code eventName}. A null {@code eventName} implies this
     *            option is irrelevant.
     * @param ignoreAllDay Whether all day events are skipped.
     * @return The time until the first matching event starts, or until it ends if it has already started; -1 if no
     *         event matches.
     */
    public final long timeUntilMatchingEvent(final long queryUtcMillis, final boolean busyOnly, final String accountName, final String calendarName, final String eventName, final TextMatchMode matchMode, final boolean ignoreAllDay)
    {
        // Events are scanned in start order, so the first match is the earliest-starting event
        // that has not ended. Example: for 10:00–11:00, a query at 09:30 returns 30 min and a
        // query at 10:15 returns 45 min.
        final Iterator iterator = events.iterator();
        while (iterator.hasNext())
        {
            final CalendarEvent eventItem = (CalendarEvent) iterator.next();

            Logger.log("Comparing against event %s", eventItem);

            // Unlike hasMatchingEvent, events that have not started are kept, because they can
            // still supply a time until their start.
            if (eventItem.mEndTimeMillis < queryUtcMillis)
            {
                Logger.log("Event ended"); //$NON-NLS-1$
                continue;
            }

            if (busyOnly && Events.AVAILABILITY_FREE == eventItem.mAvailability)
            {
                Logger.log("Event busy status doesn't match"); //$NON-NLS-1$
                continue;
            }

            if (ignoreAllDay && eventItem.mIsAllDayEvent)
            {
                Logger.log("All day event is ignored"); //$NON-NLS-1$
                continue;
            }

            if (null != accountName)
            {
                final String candidateAccountName = eventItem.mAccountName;
                if (null == candidateAccountName)
                {
                    Logger.log("Account didn't have a name"); //$NON-NLS-1$
                    continue;
                }

                if (!accountName.equals(candidateAccountName))
                {
                    Logger.log("Account name filter didn't match"); //$NON-NLS-1$
                    continue;
                }
            }

            if (null != calendarName)
            {
                final String candidateCalendarName = eventItem.mCalendarName;
                if (null == candidateCalendarName)
                {
                    Logger.log("Calendar didn't have a name"); //$NON-NLS-1$
                    continue;
                }

                if (!calendarName.equals(candidateCalendarName))
                {
                    Logger.log("Calendar name filter didn't match"); //$NON-NLS-1$
                    continue;
                }
            }

            if (null != eventName)
            {
                final String candidateEventName = eventItem.mEventName;
                if (null == candidateEventName)
                {
                    Logger.log("Event didn't have a name"); //$NON-NLS-1$
                    continue;
                }

                switch (matchMode)
                {
                    case EXACT:
                    {
                        if (!eventName.equals(candidateEventName))
                        {
                            Logger.log("Event name exact filter didn't match"); //$NON-NLS-1$
                            continue;
                        }
                        break;
                    }
                    case CONTAINS:
                    {
                        if (!candidateEventName.contains(eventName))
                        {
                            Logger.log("Event name contains filter didn't match"); //$NON-NLS-1$
                            continue;
                        }
                        break;
                    }
                }
            }

            if (eventItem.mStartTimeMillis > queryUtcMillis)
            {
                Logger.log("Event hasn't started yet; returning time to start"); //$NON-NLS-1$
                return eventItem.mStartTimeMillis - queryUtcMillis;
            }
            Logger.log("Event has started; returning time to end"); //$NON-NLS-1$
            // The result is 0 when queryUtcMillis equals endMillis, so only -1 means that no event
            // matched.
            return eventItem.mEndTimeMillis - queryUtcMillis;
        }

        return -1L;
    }
}
