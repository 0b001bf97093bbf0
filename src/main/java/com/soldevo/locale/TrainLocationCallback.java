/*
 * Tells the LocationFinder used in training when a fix is accurate enough, and posts the final fix
 * to TrainHandler as message 4.
 */
package com.soldevo.locale;

import android.os.Message;

import com.soldevo.locale.location.representation.StrictLocation;

/**
 * Callback for the LocationFinder used while training a location
 */
final class TrainLocationCallback implements LocationCallback {
    private TrainHandler handler;

    TrainLocationCallback(final TrainHandler handler) {
        this.handler = handler;
    }

    @Override
    public LocationAction evaluate(final StrictLocation location) {
        // A radius above 250 m keeps searching at high power; 250 m or less stops. For example,
        // 300 gives a positive comparison and CONTINUE_HIGH_POWER, while 250 and 120 both give
        // STOP.
        final float comparison = Float.compare(location.getRadius(), 250.0F);
        if (comparison > 0) {
            return LocationAction.CONTINUE_HIGH_POWER;
        } else {
            return LocationAction.STOP;
        }
    }

	@Override
	public void onLocation(final LocationFix fix) {
		// Message 4 carries the fix to TrainHandler on the handler's thread.
		final Message msg = handler.obtainMessage(4, fix);
		handler.sendMessage(msg);
	}

    /**
     * Intermediate fixes are ignored; only onLocation reaches the handler.
     */
    @Override
    public void onLocationReceived(@SuppressWarnings("unused") LocationFix fix) {
    }
}
