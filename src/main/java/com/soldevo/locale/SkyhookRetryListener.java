package com.soldevo.locale;

/**
 * Forwards timeouts from the {@link GpsFixController} to the
 * {@link SkyhookLocationHandler} as a retry message.
 */
final class SkyhookRetryListener
implements TimeoutListener {
	/**
	 * The handler that receives the retry message.
	 */
	private SkyhookLocationHandler owner;
	
	/**
	 * @param h The SkyhookLocationHandler that will receive the timeout notification.
	 */
	SkyhookRetryListener(final SkyhookLocationHandler h) {
		owner = h;
	}
	
	@Override
	public final void onTimeout() {
		// Posts a message instead of calling the handler, so the retry runs on the handler's
		// thread.
		owner.sendEmptyMessage(SkyhookLocationHandler.MESSAGE_RETRY);
	}
}
