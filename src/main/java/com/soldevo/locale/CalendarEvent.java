/*
 * Immutable value holding one calendar event: names, an availability code, start and end times in
 * milliseconds, and an all-day flag. Names are trimmed and lowercased at construction so they
 * compare in the same form as CalendarCondition's filters. equals and hashCode cover all seven
 * fields.
 */
package com.soldevo.locale;

final class CalendarEvent
{
    final String mAccountName;
    final String mCalendarName;
    final String mEventName;
    final int mAvailability;
    final long mStartTimeMillis;
    final long mEndTimeMillis;
    final boolean mIsAllDayEvent;

    public CalendarEvent(String accountName, String calendarName, String eventName,
int availability, long startTimeMillis, long endTimeMillis, boolean allDayEvent)
    {
        // Start may equal end, so a zero-length event is accepted; a start after the end throws
        // IllegalArgumentException.
        if(startTimeMillis > endTimeMillis)
            throw new IllegalArgumentException("start time cannot be greater than end time");
        // " Team " and "team" become the same stored name, so two events differing only in case or
        // padding are equal.
        if(accountName != null)
            mAccountName = accountName.trim().toLowerCase();
        else
            mAccountName = null;
        if(calendarName != null)
            mCalendarName = calendarName.trim().toLowerCase();
        else
            mCalendarName = null;
        if(eventName != null)
            this.mEventName = eventName.trim().toLowerCase();
        else
            this.mEventName = null;
        this.mAvailability = availability;
        mStartTimeMillis = startTimeMillis;
        mEndTimeMillis = endTimeMillis;
        mIsAllDayEvent = allDayEvent;
    }

    @Override
    public final boolean equals(Object obj)
    {
        CalendarEvent other;
            if(this == obj)
                return true;
        if(obj == null)
            return false;
        
        if(!(obj instanceof CalendarEvent))        
            return false;
                
        other = (CalendarEvent)obj;

	   // A null name equals only a null name; otherwise String.equals compares the normalized
	   // text.
	   if(mAccountName == null)
       {
            if(other.mAccountName != null)
            return false;
       }
	   else
     {
        if (!mAccountName.equals(other.mAccountName)) return false;
      }	
        if(mAvailability != other.mAvailability)
            return false;
        if(mCalendarName == null)
        {
            if(other.mCalendarName != null)
                return false;
        }
        else
        if(!mCalendarName.equals(other.mCalendarName))
            return false;
        if(mEndTimeMillis != other.mEndTimeMillis)
            return false;
        if(mEventName == null)
        {
            if(other.mEventName != null)
                return false;
        }
        else
        if(!mEventName.equals(other.mEventName))
            return false;
        if(mIsAllDayEvent != other.mIsAllDayEvent)
            return false;
        return mStartTimeMillis != other.mStartTimeMillis ? false : true;
    }

    @Override
    public final int hashCode()
    {
        int i = 0;
        int j;
        int k;
        if(mAccountName == null)
            j = 0;
        else
            j = mAccountName.hashCode();
        // Uses 31-based chaining over the same fields as equals: each step multiplies the running
        // value by 31 and adds the next field, with null names counting as 0.
        k = 31 * (31 + j) + mAvailability;
        int l;
        int j1;
        if(mCalendarName == null)
            l = 0;
        else
            l = mCalendarName.hashCode();
        // Longs are folded as high half XOR low half, since >>> binds tighter than ^. For
        // 4294967301 (2^32+5), the fold gives 5 XOR 1 = 4.
        j1 = 31 * (k * 31 + l) + (int)(mEndTimeMillis ^ mEndTimeMillis >>> 32);
        if(mEventName != null)
            i = mEventName.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        return 31 * (31 * (j1 * 31 + i) + (!mIsAllDayEvent ? 1237 : 1231)) + (int)(mStartTimeMillis ^ mStartTimeMillis >>> 32);
    }

    @Override
    public final String toString()
    {
        return String.format("CalendarEvent [mAccountName=%s, mCalendarName=%s, mEventName=%s, mAvailability=%s, mStartTimeMillis=%s, mEndTimeMillis=%s, mIsAllDayEvent=%s]", new Object[] {
            mAccountName, mCalendarName, mEventName, Integer.valueOf(mAvailability), Long.valueOf(mStartTimeMillis), Long.valueOf(mEndTimeMillis), Boolean.valueOf(mIsAllDayEvent)
        });
    }
}
