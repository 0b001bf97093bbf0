package com.soldevo.locale;

final class TimeRange
{
  final int end;
  final int start;

  /**
   * Start must be in [0, 691,199,998] and end in [1, 691,199,999], with start < end. The limit is
   * 8 days minus 1 ms, which leaves room for a Saturday range that runs past midnight.
   */
  public TimeRange(int paramInt1, int paramInt2)
  {
    if ((paramInt1 < 0) || (paramInt1 > 691199998L))
      throw new IllegalArgumentException(String.format("start %d is not within the range [%d, %d]", new Object[] { Long.valueOf(paramInt1), Integer.valueOf(0), Long.valueOf(691199998L) }));
    if ((paramInt2 <= 0) || (paramInt2 > 691199999L))
      throw new IllegalArgumentException(String.format("end %d is not within the range [%d, %d]", new Object[] { Long.valueOf(paramInt2), Integer.valueOf(1), Long.valueOf(691199999L) }));
    if (paramInt1 >= paramInt2)
      throw new IllegalArgumentException(String.format("start %d cannot be greater than or equal to end %d", new Object[] { Integer.valueOf(paramInt1), Integer.valueOf(paramInt2) }));
    this.start = paramInt1;
    this.end = paramInt2;
  }

  public final String toString()
  {
    return String.format("%d-%d", new Object[] { Integer.valueOf(this.start), Integer.valueOf(this.end) });
  }
}
