package com.soldevo.locale;

/**
 * Carries one fix from a provider thread to the session looper, where handleLocation requires it
 * to run.
 */
final class LocationDeliveryTask implements Runnable {

	/**
	 * Constructor.
	 *
	 * @param dispatcher The location dispatcher.
	 * @param location The requested location.
	 */
	LocationDeliveryTask(final LocationDispatcher dispatcher,
			final LocationFix location) {
		super();
		this.dispatcher = dispatcher;
		this.location = location;
	}

	private LocationDispatcher dispatcher;

	private LocationFix location;

	@Override
	public final void run() {
		this.dispatcher.handleLocation(this.location);
	}
}
