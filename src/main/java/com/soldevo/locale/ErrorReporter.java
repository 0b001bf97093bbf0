package com.soldevo.locale;

import android.content.Context;

import com.analytics.tracking.AnalyticsSession;

import java.util.Map;

/**
 * Records screen views, events and error reports of one analytics account through the analytics
 * library. Screens start the reporter while shown and stop it when paused; one-off reports open
 * the session themselves.
 */
public final class ErrorReporter {
	private final AnalyticsSession session;

	/**
	 * @param context Application context.
	 * @param apiKey The analytics account, see {@link ServiceEndpoints#getApiKey(Context)}.
	 */
	public ErrorReporter(final Context context, final String apiKey) {
		session = new AnalyticsSession(context, apiKey);
	}

	/**
	 * Opens the session. Starting a started reporter does nothing.
	 */
	public void start() {
		session.open();
	}

	/**
	 * Closes the session.
	 */
	public void stop() {
		session.close();
	}

	/**
	 * Records the screen being shown. Ignored while the reporter is stopped.
	 *
	 * @param screenName Name of the screen.
	 */
	public void setScreenName(final String screenName) {
		session.tagScreen(screenName);
	}

	/**
	 * Records a view within a screen.
	 *
	 * @param path Path of the view.
	 */
	public void trackView(final String path) {
		session.open();
		session.tagScreen(path);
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
	 * Records an error report. Same as {@link #trackEvent(String, Map)}.
	 */
	public void report(final String message, final Map<String, String> attributes) {
		trackEvent(message, attributes);
	}

	/**
	 * Records a message report. Same as {@link #trackEvent(String, Map)}.
	 */
	public void reportMessage(final String message, final Map<String, String> attributes) {
		trackEvent(message, attributes);
	}

	/**
	 * Hands the recorded reports over.
	 */
	public void sendReports() {
		session.upload();
	}

	/**
	 * Hands the recorded reports over. Same as {@link #sendReports()}.
	 */
	public void dispatch() {
		sendReports();
	}

	/**
	 * Hands the recorded reports over. Same as {@link #sendReports()}.
	 */
	public void flush() {
		sendReports();
	}
}
