/*
 * Holds one calendar condition's settings, read from a validated bundle, and answers the host's
 * queries about it by asking the controller's shared CalendarEvents. Name filters are trimmed and
 * lowercased once here. getConditionResult and getRequeryDelay both pass the same six settings
 * plus the controller's current wall time, so both answers rest on one snapshot. These calls need
 * the controller to be between onRequery and stopListening, since mEvents is null outside that
 * span.
 */
package com.soldevo.locale;

import android.content.Context;
import android.os.Bundle;

final class CalendarCondition implements ConditionState
{
    private CalendarConditionController mController;
    private final String mAccountFilter;
    private final String mCalendarFilter;
    private final String mEventFilter;
    private final TextMatchMode mEventFilterType;
    private final boolean mIsOnlyWhenBusy;
    private final boolean mIsIgnoreAllDayEvents;

    public CalendarCondition(CalendarConditionController controller, Bundle bundle)
    {
        Bundle settings;
        String accountQuery;
        String calendarQuery;
        String eventTitleQuery;
        
        mController = controller;
        // A bundle that fails checkBundle is rejected with an IllegalArgumentException wrapping
        // the BundleException, so no half-read condition is built.
        try
        {
            controller.checkBundle(bundle);
        }
        catch(BundleException e)
        {
            throw new IllegalArgumentException(e);
        }
        settings = bundle;
        accountQuery = settings.getString("com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY");
        calendarQuery = settings.getString("com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY");
        eventTitleQuery = settings.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY");
        // Filters are normalized the way CalendarEvent normalizes its names, trimmed and
        // lowercased, so a query of " Work " and an event calendar of "Work" end up in the same
        // form; null stays null.
        if(accountQuery != null)
            mAccountFilter = accountQuery.trim().toLowerCase();
        else
            mAccountFilter = null;
        if(calendarQuery != null)
            mCalendarFilter = calendarQuery.trim().toLowerCase();
        else
            mCalendarFilter = null;
        if(eventTitleQuery != null)
            mEventFilter = eventTitleQuery.trim().toLowerCase();
        else
            mEventFilter = null;
        mEventFilterType = TextMatchMode.parse(settings.getString("com.soldevo.locale.condition.calendar.extra.STRING_EVENT_TITLE_QUERY_TYPE"));
        // mIsOnlyWhenBusy is read from the ignore-free-events extra.
        mIsOnlyWhenBusy = settings.getBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IS_IGNORE_FREE_EVENTS");
        mIsIgnoreAllDayEvents = bundle.getBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IGNORE_ALL_DAY_EVENTS");
    }

    @Override
    public final int getConditionResult(Context context)
    {
        Logger.log("Checking for events that match calendar condition %s", this);
        // Returns 16 when hasMatchingEvent finds a match at the controller's current wall time,
        // and 17 otherwise.
        return !mController.mEvents.hasMatchingEvent(mController.mCurrentTimeMillis, mIsOnlyWhenBusy, mAccountFilter, mCalendarFilter, mEventFilter, mEventFilterType, mIsIgnoreAllDayEvents) ? 17 : 16;
    }

    @Override
    public final RequeryType getRequeryType()
    {
        return RequeryType.REQUERY_TYPE_EXACT;
    }

    @Override
    public final long getRequeryDelay()
    {
        Logger.log("Checking for events that match calendar condition %s", this);
        long timeUntilMatched = mController.mEvents.timeUntilMatchingEvent(mController.mCurrentTimeMillis, mIsOnlyWhenBusy, mAccountFilter, mCalendarFilter, mEventFilter, mEventFilterType, mIsIgnoreAllDayEvents);
        // When timeUntilMatchingEvent returns -1, the delay falls back to
        // getRemainingLookaheadMillis measured from the controller's start time, so a requery is
        // still scheduled.
        if(-1L == timeUntilMatched)
            return mController.mEvents.getRemainingLookaheadMillis(mController.mStartElapsedRealtime);
        else
            return timeUntilMatched;
    }

    @Override
    public final PluginComponent getPluginComponent()
    {
        return mController;
    }

    @Override
    public final String toString()
    {
        return String.format("CalendarCondition [mIsOnlyWhenBusy=%s, mAccountFilter=%s, mCalendarFilter=%s, mEventFilter=%s, mEventFilterType=%s, mIsIgnoreAllDayEvents=%b]", new Object[] {
            Boolean.valueOf(mIsOnlyWhenBusy), mAccountFilter, mCalendarFilter, mEventFilter, mEventFilterType, Boolean.valueOf(mIsIgnoreAllDayEvents)
        });
    }
}
