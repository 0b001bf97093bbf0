package com.soldevo.locale;

import android.os.SystemClock;

import java.util.Comparator;

/**
 * Orders fixes by their accuracy decayed to one shared moment (taken when the comparator is made), most accurate
 * first.
 */
final class DecayedAccuracyComparator implements Comparator<LocationFix> {
    private final long now = SystemClock.elapsedRealtime();

    @Override
    public int compare(final LocationFix lhs, final LocationFix rhs) {
        return Float.compare(LocaleHelper.estimateAccuracy(lhs, now), LocaleHelper.estimateAccuracy(rhs, now));
    }
}
