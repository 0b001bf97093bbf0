/*
 * Same lifecycle as the public tracked activity, but keeps the ErrorReporter private so subclasses
 * cannot reach it. The reporter starts in onCreate, stops on pause, and restarts on resume, named
 * after the concrete subclass.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Activities should extend this class to automatically start and stop an 
 * {@link ErrorReporter}.
 * 
 */
public abstract class TrackedListActivity extends FragmentActivity {

	/**
	 * Used for Analytics tracking.  May be {@code null}.
	 */
	private ErrorReporter tracker = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PluginUtils.checkNotMonkey(getApplicationContext());
		
		tracker = new ErrorReporter(getApplicationContext(), ServiceEndpoints.getApiKey(getApplicationContext()));
		tracker.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (tracker != null) {
			tracker.stop();
			
			// Reports go out only if the application cache returns a configuration whose generic
			// boolean flag is true, defaulting to false.
			final Configuration2 config = LocaleApplication.getCache(getApplicationContext()).getConfiguration(); 
			if (config != null && 
					config.genericConfig.getBoolean("3SZNEMv20yihWFJ8DJvlnxrt9", false)) {
				tracker.sendReports();
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		if (tracker != null) {
			tracker.start();
			// The runtime class, not this base class, supplies the screen name.
			tracker.setScreenName(this.getClass().getSimpleName());
		}
	}
}
