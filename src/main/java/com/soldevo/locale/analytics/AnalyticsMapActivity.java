/*
 * Map-screen counterpart of the analytics base activity. When analytics is enabled, onCreate opens
 * a session and tags an event for the location-training screen or for a class whose simple name is
 * "Accuracy". There is no closed flag here: onResume opens the session whenever analytics is
 * enabled and a session exists, and onPause closes it. All session errors are caught and ignored.
 */
package com.soldevo.locale.analytics;

import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.soldevo.locale.ui.activities.LocationTrainActivity;
import com.soldevo.locale.PluginUtils;

public abstract class AnalyticsMapActivity extends MapActivity {
	/**
	 * This is null when analytics is disabled or construction threw.
	 */
	protected com.analytics.tracking.AnalyticsSession analytics;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final String className = this.getClass().getSimpleName();
		super.onCreate(savedInstanceState);
		if (PluginUtils.isAnalyticsEnabled()) {
			try {
				analytics = new com.analytics.tracking.AnalyticsSession(getApplicationContext(), "YOUR_ANALYTICS_APP_KEY");
				analytics.open();
				if (className.equals(LocationTrainActivity.class.getSimpleName()) ||
						className.equals("Accuracy")) { // ui.activities.Accuracy, left out of the build
					analytics.tagEvent(className);
				}
			} catch (Exception tracker) {}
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
		// Resume calls open unconditionally, including the resume that directly follows the open
		// in onCreate.
		if (PluginUtils.isAnalyticsEnabled() && analytics != null) {
			try {
				analytics.open();
			} catch (Exception e) {}
		}
	}

	@Override
	protected void onPause() {
		getClass().getSimpleName();
		super.onPause();
		if (PluginUtils.isAnalyticsEnabled()) {
			if (analytics != null) {
				try {
					analytics.close();
				} catch (Exception e) {
					getClass().getSimpleName();
				}
			}
		}
	}
}
