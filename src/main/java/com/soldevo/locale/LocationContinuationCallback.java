package com.soldevo.locale;

import android.content.Context;

import com.soldevo.locale.location.representation.StrictLocation;
import com.soldevo.locale.service.SituationService;

/**
 * Receives the fixes of {@link LocationCondition}'s location requests: keeps the most certain final fix and the
 * most accurate fix seen along the way until the condition takes them, and asks for an update when one arrives.
 * Collection goes on at high power until every target can be answered with certainty.
 */
final class LocationContinuationCallback implements LocationCallback {
    final AppContainer application;
    private final Context context;
    private final LocationTargetTracker tracker;
    boolean providerEnabled = true;
    boolean fallbackProviderEnabled = true;
    boolean optionalProviderEnabled = false;
    private LocationFix maxCertaintyFix = null;
    private LocationFix maxAccuracyFix = null;

    LocationContinuationCallback(final Context context, final LocationTargetTracker tracker) {
        this.context = context;
        this.application = LocaleApplication.getCache(context);
        this.tracker = tracker;
    }

    /** @return the final fix of the last request (its location may be null), or null; clears it. */
    synchronized LocationFix getMaxCertaintyFix() {
        try {
            return maxCertaintyFix;
        } finally {
            maxCertaintyFix = null;
        }
    }

    /** @return the most accurate fix received during the requests since the last call, or null; clears it. */
    synchronized LocationFix getMaxAccuracyFix() {
        try {
            return maxAccuracyFix;
        } finally {
            maxAccuracyFix = null;
        }
    }

    @Override
    public void onLocationReceived(final LocationFix loc) {
        if (null != loc && null != loc.getLocation()) {
            synchronized (this) {
                if (null == maxAccuracyFix || loc.getLocation().getRadius() < maxAccuracyFix.getLocation().getRadius()) {
                    maxAccuracyFix = loc;
                }
            }
        }
    }

    @Override
    public void onLocation(final LocationFix loc) {
        synchronized (this) {
            maxCertaintyFix = loc;
        }
        SituationService.sendUpdateBroadcast(context, null, false);
    }

    @Override
    public LocationAction evaluate(final StrictLocation loc) {
        return tracker.isSettled(loc) ? LocationAction.STOP : LocationAction.CONTINUE_HIGH_POWER;
    }
}
