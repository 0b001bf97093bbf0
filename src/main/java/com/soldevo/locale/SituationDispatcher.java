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

	final void requestRequery() {
		// The session is acquired for every posted message, one acquire per message sent.
		mSession.acquire();

		// 1: requery
		mHandler.sendEmptyMessage(1);
	}

	/**
	 * hasMessages compares the object by identity, so only the same Intent instance counts as
	 * already queued. Acquire happens only when a message is actually sent.
	 */
	final void postIntent(Intent intent) {
		
		// 2: broadcast intent
		if (mHandler.hasMessages(2, intent)) {
			/*
			 * Already queued, so nothing to do.
			 */
		} else {
			mSession.acquire();

			mHandler.sendMessage(mHandler.obtainMessage(2, intent));
		}
	}

	/**
	 * Posts a requery message carrying the {@link CountDownLatch}.
	 * 
	 * @param forceRequery Passed to the handler as arg1, 1 if true and 0 if false.
	 * @param latch Latch to countDown once the requery has completed.
	 */
	public final void postLatchedMessage(boolean forceRequery, final CountDownLatch latch) {
		// forceRequery travels as arg1 and the latch as obj.
		mSession.acquire();

		// 3: latched requery
		mHandler.sendMessage(mHandler.obtainMessage(3, (forceRequery) ? 1 : 0,
				0, latch));
	}
}
