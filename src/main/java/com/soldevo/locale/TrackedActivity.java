/*
 * Gives each subclass activity an ErrorReporter that is created and started in onCreate, stopped
 * on pause and started again on resume. On resume the reporter is labelled with the running
 * subclass's simple name. On pause, reports are also sent, but only when a cached configuration
 * exists.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Activities should extend this class to automatically start and stop an 
 * {@link ErrorReporter}.
 * 
 */
public abstract class TrackedActivity extends FragmentActivity {

	/**
	 * Used for Analytics tracking.  May be {@code null}.
	 */
	public ErrorReporter tracker = null;
	
	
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
		 
			// Sending needs both a cached configuration and its generic flag set to true; an
			// absent flag reads as false.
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
			tracker.setScreenName(getClass().getSimpleName());
		}
	}
}
