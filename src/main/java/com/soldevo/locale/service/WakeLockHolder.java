package com.soldevo.locale.service;

import android.content.Context;

import com.soldevo.locale.AnalyticsSession;

/**
 * A reference-counted partial wake lock: every {@link #acquire()} needs its own
 * {@link #release()}. The wake lock wrapper {@link AnalyticsSession} under the name and
 * constructor its callers use.
 */
public final class WakeLockHolder extends AnalyticsSession {
	/**
	 * @param context Application context.
	 * @param tag Name of the wake lock.
	 */
	public WakeLockHolder(final Context context, final String tag) {
		super(context, tag, true);
	}
}
