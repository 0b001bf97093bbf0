package com.soldevo.locale;

import android.content.Context;

import com.analytics.tracking.AnalyticsSession;

import java.util.Map;

/**
 * Records analytics events of one analytics account through the analytics library. A tracker
 * opens its session on the first event; {@link #send(Runnable)} hands the events over and closes
 * it.
 */
public final class AnalyticsTracker {
	private final AnalyticsSession session;

	/**
	 * @param context Application context.
	 * @param apiKey The analytics account, see {@link ServiceEndpoints#getApiKey(Context)}.
	 */
	public AnalyticsTracker(final Context context, final String apiKey) {
		session = new AnalyticsSession(context, apiKey);
	}

	/**
	 * Records an event.
	 *
	 * @param event Name of the event.
	 * @param attributes Attributes of the event; may be {@code null}.
	 */
	public void trackEvent(final String event, final Map<String, String> attributes) {
		session.open();
		session.tagEvent(event, attributes);
	}

	/**
	 * Records an event. Same as {@link #trackEvent(String, Map)}.
	 */
	public void track(final String event, final Map<String, String> attributes) {
		trackEvent(event, attributes);
	}

	/**
	 * Hands the recorded events over, closes the session, then runs {@code callback}.
	 *
	 * @param callback Run once the events are handed over; may be {@code null}.
	 */
	public void send(final Runnable callback) {
		try {
			session.open();
			session.upload();
			session.close();
		} finally {
			if (null != callback) {
				callback.run();
			}
		}
	}

	/**
	 * Puts a value into a range of {@code step} values, so that events carry coarse values. The
	 * ranges start at {@code min}; values below {@code min} and past the range holding {@code max}
	 * fall into an open range at either end.
	 * <p>
	 * For example {@code bucket(57, 50, 3000, 10)} is {@code "50-59"}, {@code bucket(12, 0, 100, 1)}
	 * is {@code "12"}, {@code bucket(-1, 0, 100, 1)} is {@code "less than 0"} and
	 * {@code bucket(5000, 50, 3000, 10)} is {@code "3010 and above"}.
	 *
	 * @param value The value.
	 * @param min Start of the first range.
	 * @param max A value of the last range; at least {@code min}.
	 * @param step Width of each range; at least 1.
	 * @return Name of the range holding {@code value}.
	 */
	public static String bucket(final int value, final int min, final int max, final int step) {
		if (step < 1) {
			throw new IllegalArgumentException("step must be at least 1"); //$NON-NLS-1$
		}
		if (max < min) {
			throw new IllegalArgumentException("max must be at least min"); //$NON-NLS-1$
		}

		if (value < min) {
			return "less than " + min; //$NON-NLS-1$
		}

		final long end = min + ((long) (max - min) / step + 1) * step;
		if (value >= end) {
			return end + " and above"; //$NON-NLS-1$
		}

		final long lower = min + ((long) (value - min) / step) * step;
		if (1 == step) {
			return Long.toString(lower);
		}
		return lower + "-" + (lower + step - 1); //$NON-NLS-1$
	}
}
