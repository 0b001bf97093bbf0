/*
 * Orders two String objects with compareToIgnoreCase, putting null before any string and treating
 * two nulls as equal.
 */
package com.soldevo.locale;

import java.util.Comparator;

/**
 * Comparator for checking strings by String.compareToIgnoreCase; null sorts first.
 */

public final class CaseInsensitiveStringComparator implements Comparator
{
    @Override
    public final int compare(Object o1, Object o2)
    {
        final String lhs = ((String) o1);
        final String rhs = ((String) o2);

        // Examples: (null, null) gives 0, (null, "a") gives -1, ("a", null) gives 1, and ("Abc",
        // "abd") gives a negative value.
        return (null == lhs && null == rhs) ? 0 : ((null == lhs) ? -1 : ((null == rhs) ? 1
                : lhs.compareToIgnoreCase(rhs)));

    }
}
