/*
 * Works out how long to wait before asking for the next fix. update derives a speed from the
 * recent fixes, measures from the best fix to the nearest target edge using each target's state in
 * the tracker, and stores that distance divided by speed, clamped. Until update has run, or
 * whenever it lacks data, getRequeryMillis returns the one-minute floor. Both methods are
 * synchronized, so a read never sees half an update.
 */
package com.soldevo.locale;

import android.content.Context;

import com.soldevo.locale.location.representation.StrictLocation;

import java.util.List;
import java.util.TreeSet;

/**
 * Predicts when the next fix is worth asking for: the time the device needs, at the speed its recent fixes show,
 * to reach the nearest edge of a target (in or out), kept between one and thirty minutes.
 */
final class LocationPredictor {
    static final long MIN_REQUERY_MILLIS = 60 * 1000L;
    static final long MAX_REQUERY_MILLIS = 30 * 60 * 1000L;

    private final List<StrictLocation> targets;
    private long requeryMillis = MIN_REQUERY_MILLIS;

    LocationPredictor(final Context context, final List<StrictLocation> targets) {
        this.targets = targets;
    }

    synchronized void update(final long now, final LocationFix best, final TreeSet<LocationFix> results,
            final LocationTargetTracker tracker) {
        // Without a usable best fix, or with no targets, there is nothing to measure, so the
        // shortest interval is used.
        if (null == best || null == best.getLocation() || targets.isEmpty()) {
            requeryMillis = MIN_REQUERY_MILLIS;
            return;
        }
        // Fixes are ordered by realtime. A comparator result of 0 counts as a duplicate in a
        // TreeSet, so two fixes with the same realtime keep only the first.
        final TreeSet<StrictLocation> history = new TreeSet<StrictLocation>(new java.util.Comparator<StrictLocation>() {
            @Override
            public int compare(final StrictLocation a, final StrictLocation b) {
                return a.getRealtime() < b.getRealtime() ? -1 : a.getRealtime() == b.getRealtime() ? 0 : 1;
            }
        });
        for (final LocationFix fix : results) {
            if (null != fix.getLocation()) {
                history.add(fix.getLocation());
            }
        }
        final float speed = LocaleHelper.computeSpeedFromHistory(history);
        final StrictLocation current = best.getLocation();
        final float accuracy = LocaleHelper.estimateAccuracy(best, Math.max(now, best.getResultRealtime()));
        float nearest = Float.MAX_VALUE;
        for (final StrictLocation target : targets) {
            final float distance = target.distanceTo(current);
            // For a target the device is inside, the edge lies radius minus distance away.
            // Otherwise the accuracy-aware remaining distance is used.
            final float toEdge = LocationTargetTracker.INSIDE == tracker.getState(target) ? target.getRadius() - distance
                    : LocaleHelper.computeRemainingDistance(target.getRadius(), accuracy, distance);
            // A negative distance to an edge means the edge may already be crossed. It becomes 0,
            // which leads to the one-minute floor.
            nearest = Math.min(nearest, Math.max(0f, toEdge));
        }
        // For example, nearest 600 and speed 2 give 1000*600/2 = 300000 ms (five minutes). Speed 0
        // with nearest above 0 gives Infinity, which casts to Long.MAX_VALUE and is capped at
        // thirty minutes. 0/0 gives NaN, which casts to 0 and is raised to one minute.
        requeryMillis = Math.max(MIN_REQUERY_MILLIS, Math.min(MAX_REQUERY_MILLIS, (long) (1000 * nearest / speed)));
    }

    synchronized long getRequeryMillis() {
        return requeryMillis;
    }
}
