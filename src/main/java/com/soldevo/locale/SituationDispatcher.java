package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.concurrent.CountDownLatch;

/**
 * Posts messages to a {@link SituationHandler}.
 */
public final class SituationDispatcher {

	private final AnalyticsSession                mSession;

	private final Handler                   mHandler;

	public SituationDispatcher(Context context) {
		/*
		 * Grab the application context in case anyone tries to pass in an activity
		 */
		final Context applicationContext = context.getApplicationContext();

		// Both the session and the handler get the application context, never the caller's.
		this.mSession = new AnalyticsSession(applicationContext, SituationDispatcher.class.getSimpleName(), true);

		this.mHandler = new SituationHandler(applicationContext, this.mSession);
	}

	final void postInitialize() {
		// The session is acquired for every posted message, one acquire per message sent.
		mSession.acquire();

		mHandler.sendEmptyMessage(SituationHandler.MESSAGE_INIT_FIRST_STAGE);
	}

	/**
	 * hasMessages compares the object by identity, so only the same Intent instance counts as
	 * already queued. Acquire happens only when a message is actually sent.
	 */
	final void postIntent(Intent intent) {
		
		if (mHandler.hasMessages(SituationHandler.MESSAGE_UPDATE_CONDITION, intent)) {
			/*
			 * Already queued, so nothing to do.
			 */
		} else {
			mSession.acquire();

			mHandler.sendMessage(mHandler.obtainMessage(SituationHandler.MESSAGE_UPDATE_CONDITION, intent));
		}
	}

	/**
	 * Posts a shutdown message carrying the {@link CountDownLatch}.
	 * 
	 * @param deactivate Passed to the handler as arg1, 1 if true and 0 if false.
	 * @param latch Latch to countDown once the shutdown has completed.
	 */
	public final void postShutdown(boolean deactivate, final CountDownLatch latch) {
		// deactivate travels as arg1 and the latch as obj.
		mSession.acquire();

		mHandler.sendMessage(mHandler.obtainMessage(SituationHandler.MESSAGE_SHUTDOWN, (deactivate) ? 1 : 0,
				0, latch));
	}
}
