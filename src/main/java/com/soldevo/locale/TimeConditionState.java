/*
 * Builds the weekly time ranges for one time condition once, from its bundle, and checks them
 * against TimeCondition.weekMillis. getConditionResult returns 16 inside any range and 17 outside.
 * getRequeryDelay gives the time to the next range boundary.
 */
package com.soldevo.locale;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class TimeConditionState
  implements ConditionState
{
  private TimeCondition condition;
  private final List ranges;

  public TimeConditionState(TimeCondition condition, Bundle bundle)
  {
    this.condition = condition;
    try
    {
      condition.checkBundle(bundle);
    }
    catch (BundleException e)
    {
      throw new IllegalArgumentException(e);
    }
    int startMillis = bundle.getInt("com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT");
    int endMillis = bundle.getInt("com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT");
    boolean[] days = bundle.getBooleanArray("com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS");
    // Equal start and end become a one-minute window, for example 08:00 to 08:01.
    if (startMillis == endMillis)
      endMillis = startMillis + 60000;
    ArrayList rangeList = new ArrayList();
    // A range that crosses midnight wraps from the last day into the start of the week
    if (startMillis > endMillis)
    {
      // Example: 22:00 to 02:00 on Saturday and Monday. Saturday's range runs past the week's end,
      // so Sunday's [0, 7,200,000] is added. The end becomes 93,600,000, giving Monday
      // [165,600,000, 180,000,000]. An end of 0 adds no Sunday range, because TimeRange requires
      // end > 0.
      if (days[6] && endMillis > 0)
        rangeList.add(new TimeRange(0, endMillis));
      endMillis = (int)(endMillis + 86400000L);
    }
    for (int k = 0; k <= 6; k++)
    {
      if (days[k])
        rangeList.add(new TimeRange(k * 86400000 + startMillis, k * 86400000 + endMillis));
    }
    // Ranges are in increasing start order, which getRequeryDelay relies on.
    this.ranges = Collections.unmodifiableList(rangeList);
  }

  public final int getConditionResult(Context context)
  {
    long weekMillis = this.condition.weekMillis;
    for (TimeRange range : (List<TimeRange>) this.ranges)
    {
      // Both ends of a range are inclusive.
      if ((weekMillis >= range.start) && (weekMillis <= range.end))
        return 16;
    }
    return 17;
  }

  public final PluginComponent getPluginComponent()
  {
    return this.condition;
  }

  public final RequeryType getRequeryType()
  {
    return RequeryType.REQUERY_TYPE_EXACT;
  }

  // Time until the next range starts or the current one ends, wrapping into next week
  public final long getRequeryDelay()
  {
    long weekMillis = this.condition.weekMillis;
    for (TimeRange range : (List<TimeRange>) this.ranges)
    {
      if (weekMillis < range.start)
        return range.start - weekMillis;
      if ((weekMillis >= range.start) && (weekMillis <= range.end))
        return range.end - weekMillis;
    }
    // Past every range, the delay runs to the first range of next week. For example, weekMillis
    // 600,000,000 with a first start of 0 gives 4,800,000. With no days selected the list is empty
    // and get(0) throws.
    return 604800000L - weekMillis + ((TimeRange)this.ranges.get(0)).start;
  }
}
