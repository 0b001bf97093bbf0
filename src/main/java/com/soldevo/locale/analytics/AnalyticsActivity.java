/*
 * Base activity that, when PluginUtils reports analytics as enabled, opens an analytics session in
 * onCreate. It also tags one event named after the concrete subclass, but only for the home,
 * situation-editing and help screens. Each pause closes the session and records that in a flag,
 * and a later resume reopens it only when that flag is set. Session errors are caught and ignored.
 */
package com.soldevo.locale.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.soldevo.locale.ui.activities.EditSituationActivity;
import com.soldevo.locale.ui.activities.LocaleHelpActivity;
import com.soldevo.locale.ui.activities.LocaleHomeActivity;
import com.soldevo.locale.PluginUtils;

public abstract class AnalyticsActivity extends Activity {
	/**
	 * Stays null when analytics is disabled or the constructor throws, which is why later
	 * callbacks check it before use.
	 */
	public com.analytics.tracking.AnalyticsSession analytics;
	/**
	 * Set only after a successful close in onPause, so onResume never reopens a session that was
	 * not closed, such as the one opened in onCreate.
	 */
	private boolean analyticsClosed;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final String className = this.getClass().getSimpleName();
		super.onCreate(savedInstanceState);
		if (PluginUtils.isAnalyticsEnabled()) {
			try {
				analytics = new com.analytics.tracking.AnalyticsSession(getApplicationContext(), "YOUR_ANALYTICS_APP_KEY");
				analytics.open();
				// The match is by simple class name, so only these three subclasses produce a tag
				// event.
				if (className.equals(LocaleHomeActivity.class.getSimpleName()) ||
						className.equals(EditSituationActivity.class.getSimpleName()) ||
						className.equals(LocaleHelpActivity.class.getSimpleName())) {
					analytics.tagEvent(className);
				}
			} catch (Exception ignored) {}
		}
	}

	@Override
	protected void onStart() {
		getClass().getSimpleName();
		super.onStart();
	}

	@Override
	protected void onStop() {
		getClass().getSimpleName();
		super.onStop();
	}

	@Override
	protected void onResume() {
		getClass().getSimpleName();
		super.onResume();
		// This is not gated on isAnalyticsEnabled, because the flag can only become true through
		// the close in onPause, which is gated.
		if (analyticsClosed && analytics != null) {
			try {
				analytics.open();
				analyticsClosed = false;
			} catch (Exception ignored) {}
		}
	}

	@Override
	protected void onPause() {
		getClass().getSimpleName();
		super.onPause();
		// The session is closed on every pause and reopened in onResume.
		if (PluginUtils.isAnalyticsEnabled()) {
			if (analytics != null) {
				try {
					analytics.close();
					// This stays false when close throws, so a failed close is not followed by a
					// reopen.
					analyticsClosed = true;
				} catch (Exception e) {
					getClass().getSimpleName();
				}
			}
		}
	}

	@Override
	public void finish() {
		getClass().getSimpleName();
		super.finish();
	}
	
}
