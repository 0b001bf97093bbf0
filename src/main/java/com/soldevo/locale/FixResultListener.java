/*
 * Hands a location fix to a thread blocked on a latch: evaluate decides whether the search
 * continues, and onLocation stores the fix in slot 0 of the shared array.
 */
package com.soldevo.locale;

import com.soldevo.locale.location.representation.StrictLocation;

import java.util.concurrent.CountDownLatch;

final class FixResultListener implements LocationCallback
{
	private LocationFix[] results;

	private CountDownLatch latch;

	FixResultListener(final LocationFix[] results, final CountDownLatch latch)
	{
		this.results = results;
		this.latch = latch;
	}

	@Override
	public final void onLocationReceived(final LocationFix fix)
	{

	}

	/**
	 * A radius of 300 gives CONTINUE_HIGH_POWER; exactly 250 gives STOP.
	 */
	@Override
	public final LocationAction evaluate(final StrictLocation location)
	{
		/*
		 * Keep searching with high power while the radius is larger than 250
		 */
		return (Float.compare(location.getRadius(), 250f) > 0) ? LocationAction.CONTINUE_HIGH_POWER : LocationAction.STOP;
	}

	@Override
	public final void onLocation(final LocationFix location)
	{

		synchronized (results)
		{
			results[0] = location;
		}

		// Counted down only after the store, so the waiter reads the new fix.
		latch.countDown();
	}

}
