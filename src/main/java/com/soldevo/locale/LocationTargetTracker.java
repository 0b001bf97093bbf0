package com.soldevo.locale;

import com.soldevo.locale.location.representation.StrictLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, for each target, whether the latest position lies inside it ({@link LocaleHelper#isWithinTarget}), clearly
 * outside it ({@link LocaleHelper#isBeyondCombinedRadius}), or too uncertain to change the answer.
 */
final class LocationTargetTracker {
    /** State codes as conditions report them: inside, outside, unchanged. */
    static final int INSIDE = 16, OUTSIDE = 17, UNCERTAIN = 18;

    private final List<StrictLocation> targets;
    private final Map<StrictLocation, Integer> states = new HashMap<StrictLocation, Integer>();
    private long updateTime = 0L;

    LocationTargetTracker(final List<StrictLocation> targets) {
        this.targets = targets;
    }

    synchronized void update(final StrictLocation current, final long time) {
        updateTime = time;
        for (final StrictLocation target : targets) {
            final int state;
            if (LocaleHelper.isWithinTarget(target, current)) {
                state = INSIDE;
            } else if (LocaleHelper.isBeyondCombinedRadius(target, current)) {
                state = OUTSIDE;
            } else {
                state = UNCERTAIN;
            }
            states.put(target, state);
        }
    }

    /** @return {@link #INSIDE}, {@link #OUTSIDE} (also before any position) or {@link #UNCERTAIN}. */
    synchronized int getState(final StrictLocation target) {
        final Integer state = states.get(target);
        return null == state ? OUTSIDE : state;
    }

    /** @return true if every target has a certain answer for the position. */
    synchronized boolean isSettled(final StrictLocation current) {
        for (final StrictLocation target : targets) {
            if (!LocaleHelper.isWithinTarget(target, current) && !LocaleHelper.isBeyondCombinedRadius(target, current)) {
                return false;
            }
        }
        return true;
    }

    synchronized long getUpdateTime() {
        return updateTime;
    }
}
