/*
 * Holds one location target read from a checked bundle and answers from the tracker and predictor
 * of LocationCondition, falling back when either is absent.
 */
package com.soldevo.locale;

import android.content.Context;
import android.os.Bundle;

import com.soldevo.locale.location.representation.StrictLocation;

/**
 * One location condition of {@link LocationCondition}: the target (radius widened by 1.4, as
 * {@link LocationConditionPluginState} does) and whether the tracker puts the device inside it.
 */
final class LocationConditionState implements ConditionState {
    private final LocationCondition condition;
    final StrictLocation location;

    LocationConditionState(final LocationCondition condition, final Bundle bundle) {
        this.condition = condition;
        try {
            // A bundle that fails the check is wrapped in an IllegalArgumentException, so no state
            // is built from it.
            condition.checkBundle(bundle);
        } catch (final BundleException e) {
            throw new IllegalArgumentException(e);
        }
        // Coordinates come in millionths of a degree, so 51500000 becomes 51.5, and a radius of
        // 200 widens to 280.
        location = new StrictLocation(bundle.getInt("com.soldevo.locale.condition.location.extra.INT_LATITUDE_E6") / 1E6, //$NON-NLS-1$
                bundle.getInt("com.soldevo.locale.condition.location.extra.INT_LONGITUDE_E6") / 1E6, Math.round(bundle //$NON-NLS-1$
                        .getInt("com.soldevo.locale.condition.location.extra.INT_RADIUS") * 1.4f), 0, 0L); //$NON-NLS-1$
    }

    @Override
    public int getConditionResult(final Context context) {
        final LocationTargetTracker tracker = condition.satisfactionManager;
        // With no tracker the condition reports outside instead of failing.
        return null == tracker ? LocationTargetTracker.OUTSIDE : tracker.getState(location);
    }

    @Override
    public RequeryType getRequeryType() {
        return RequeryType.REQUERY_TYPE_EXACT;
    }

    @Override
    public long getRequeryDelay() {
        final LocationPredictor predictor = condition.predictionManager;
        // Without a predictor the delay falls back to LocationPredictor.MIN_REQUERY_MILLIS.
        return null == predictor ? LocationPredictor.MIN_REQUERY_MILLIS : predictor.getRequeryMillis();
    }

    @Override
    public PluginComponent getPluginComponent() {
        return condition;
    }

    @Override
    public boolean equals(final Object o) {
        // instanceof also rejects null; equality and hashCode rest only on location, so two states
        // with the same target are interchangeable as keys.
        return o instanceof LocationConditionState && location.equals(((LocationConditionState) o).location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
