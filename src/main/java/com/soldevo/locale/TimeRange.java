/*
 * Immutable span of milliseconds within a week, with start strictly below end. The end may reach
 * 691,199,999, one millisecond short of eight days, so a range starting late on Saturday can run
 * past the week's end.
 */
package com.soldevo.locale;

final class TimeRange
{
  final int end;
  final int start;

  public TimeRange(int start, int end)
  {
    if ((start < 0) || (start > 691199998L))
      throw new IllegalArgumentException(String.format("start %d is not within the range [%d, %d]", new Object[] { Long.valueOf(start), Integer.valueOf(0), Long.valueOf(691199998L) }));
    if ((end <= 0) || (end > 691199999L))
      throw new IllegalArgumentException(String.format("end %d is not within the range [%d, %d]", new Object[] { Long.valueOf(end), Integer.valueOf(1), Long.valueOf(691199999L) }));
    if (start >= end)
      throw new IllegalArgumentException(String.format("start %d cannot be greater than or equal to end %d", new Object[] { Integer.valueOf(start), Integer.valueOf(end) }));
    this.start = start;
    this.end = end;
  }

  public final String toString()
  {
    return String.format("%d-%d", new Object[] { Integer.valueOf(this.start), Integer.valueOf(this.end) });
  }
}
