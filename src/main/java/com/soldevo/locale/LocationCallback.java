package com.soldevo.locale;

import com.soldevo.locale.location.representation.StrictLocation;

/**
 * Callback for location results.
 */
public interface LocationCallback {

	/**
	 * Called when a location is received.
	 *
	 * @param loc The location fix.
	 */
	public void onLocationReceived(final LocationFix loc);

	/**
	 * Called with a location fix. If no location could be retrieved, the fix
	 * carries a null location.
	 *
	 * @param loc The location fix.
	 */
	public void onLocation(final LocationFix loc);

	/**
	 * Evaluates a location and returns the next action.
	 *
	 * @param loc The location information.
	 * @return The next location action.
	 * @see com.soldevo.locale.LocationAction
	 */
	public LocationAction evaluate(final StrictLocation loc);
}
