package com.soldevo.locale;

import java.util.Comparator;

/**
 * Orders situations by rowId ascending. It compares instead of subtracting, so large longs cannot
 * overflow.
 */
final class SituationComparator implements Comparator {
  public final int compare(Object paramObject1, Object paramObject2)
  {
    Situation localSituation1 = (Situation)paramObject1;
    Situation localSituation2 = (Situation)paramObject2;
    if (localSituation1.mRowId == localSituation2.mRowId)
      return 0;
    if (localSituation1.mRowId < localSituation2.mRowId)
      return -1;
    return 1;
  }
}
