package com.soldevo.locale;

import android.os.SystemClock;

/**
 * Compares two fixes by their accuracy decayed to now: negative when the first is more accurate, positive when
 * the second is, zero on a tie.
 */
final class LocationFixComparator {
    int compareFixes(final LocationFix lhs, final LocationFix rhs) {
        return new DecayedAccuracyComparator().compare(lhs, rhs);
    }
}
