// Stand-in for the analytics library com.analytics.tracking: same calls as the app makes, keeps events in memory/log, sends nothing.
package com.analytics.tracking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An analytics session of one application key. Events and screens tagged while the session is
 * open are kept in memory and written to the log; {@link #upload()} empties the queue. Nothing
 * leaves the device.
 */
public final class AnalyticsSession {
	private static final String TAG = "AnalyticsSession"; //$NON-NLS-1$

	private final String appKey;

	private final List<String> pending = new ArrayList<String>();

	private boolean isOpen = false;

	/**
	 * @param context Application context.
	 * @param appKey Key of the analytics account the events belong to.
	 */
	public AnalyticsSession(final Context context, final String appKey) {
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}
		if (null == appKey || 0 == appKey.length()) {
			throw new IllegalArgumentException("appKey cannot be null or empty"); //$NON-NLS-1$
		}

		this.appKey = appKey;
	}

	/**
	 * Opens the session. Opening an open session does nothing.
	 */
	public synchronized void open() {
		if (!isOpen) {
			isOpen = true;
			record("open", null); //$NON-NLS-1$
		}
	}

	/**
	 * Closes the session. Closing a closed session does nothing.
	 */
	public synchronized void close() {
		if (isOpen) {
			record("close", null); //$NON-NLS-1$
			isOpen = false;
		}
	}

	/**
	 * Tags an event without attributes. Ignored while the session is closed.
	 */
	public void tagEvent(final String event) {
		tagEvent(event, null);
	}

	/**
	 * Tags an event. Ignored while the session is closed.
	 *
	 * @param event Name of the event.
	 * @param attributes Attributes of the event; may be {@code null}.
	 */
	public synchronized void tagEvent(final String event, final Map<String, String> attributes) {
		if (null == event || 0 == event.length()) {
			throw new IllegalArgumentException("event cannot be null or empty"); //$NON-NLS-1$
		}

		if (isOpen) {
			record("event " + event, null == attributes ? null : new HashMap<String, String>(attributes)); //$NON-NLS-1$
		}
	}

	/**
	 * Tags the screen being shown. Ignored while the session is closed.
	 */
	public synchronized void tagScreen(final String screen) {
		if (null == screen || 0 == screen.length()) {
			throw new IllegalArgumentException("screen cannot be null or empty"); //$NON-NLS-1$
		}

		if (isOpen) {
			record("screen " + screen, null); //$NON-NLS-1$
		}
	}

	/**
	 * Hands the queued records over. The stand-in has no server, so they are only dropped from
	 * the queue (each was logged when it was recorded).
	 */
	public synchronized void upload() {
		Log.v(TAG, String.format("%s: upload of %d records skipped (no analytics server)", appKey, Integer.valueOf(pending.size()))); //$NON-NLS-1$
		pending.clear();
	}

	private void record(final String what, final Map<String, String> attributes) {
		final String entry = null == attributes ? what : what + ' ' + attributes;
		pending.add(entry);
		Log.v(TAG, appKey + ": " + entry); //$NON-NLS-1$
	}
}
