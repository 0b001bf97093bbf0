/*
 * Orders situations by ascending mRowId and returns 0 for equal ids. loadSituations sorts with it,
 * so evaluation runs in row id order.
 */
package com.soldevo.locale;

import java.util.Comparator;

final class SituationComparator implements Comparator {
  public final int compare(Object lhs, Object rhs)
  {
    Situation first = (Situation)lhs;
    Situation second = (Situation)rhs;
    if (first.mRowId == second.mRowId)
      return 0;
    if (first.mRowId < second.mRowId)
      return -1;
    return 1;
  }
}
