package com.soldevo.locale;

import java.util.concurrent.CountDownLatch;

/**
 * Counts down a {@link CountDownLatch} when run.
 */
public final class LatchReleaseRunnable implements Runnable {
	private CountDownLatch latch;
	
	/**
	 * @param latch The latch to count down when this is run.
	 */
	public LatchReleaseRunnable(final CountDownLatch latch) {
		// A null latch is not rejected here; it fails only when run() is called.
		this.latch = latch;
	}
	
	@Override
	public final void run() {
		// Once the count has reached zero, further runs have no effect.
		latch.countDown();
	}
}
