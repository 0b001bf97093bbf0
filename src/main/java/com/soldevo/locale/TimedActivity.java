package com.soldevo.locale;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragments which keep the realtime of their creation should extend this.
 * 
 */
public abstract class TimedActivity extends DialogFragment {

    /**
     * Prefixed with the class name to keep it apart from keys saved by other classes in the same
     * Bundle.
     */
    private static final String EXTRA_LONG_CREATE_REALTIME = TimedActivity.class.getName()
            + ".extra.LONG_CREATE_REALTIME";

    /**
     * Used for Analytics tracking.
     */
	private ErrorReporter tracker = null;
	
    /**
     * {@link SystemClock#elapsedRealtime()} when this fragment was created.
     */
    protected long createRealtime;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Note down the realtime on first creation, restore it otherwise
		if (null == savedInstanceState) {
			// Kept across recreation: created at 5000 ms and recreated at 9000 ms, createRealtime
			// still reads 5000 ms.
			createRealtime = SystemClock.elapsedRealtime();
		} else {
			// Reads 0 if the saved state lacks the key.
			createRealtime = savedInstanceState.getLong(EXTRA_LONG_CREATE_REALTIME);
		}
		
		PluginUtils.checkNotMonkey(getActivity().getApplicationContext());

		
		// Built on each creation from the application context; this class never starts it.
		tracker = new ErrorReporter(getActivity().getApplicationContext(), ServiceEndpoints.getApiKey(getActivity().getApplicationContext()));
	}
	
	/**
	 * Record an event with a single key-value pair.
	 * 
	 * @param category event category
	 * @param key key of the parameter
	 * @param val value
	 * 
	 * @see ErrorReporter#trackEvent(String, Map)
	 */
	protected final void trackEventPair(final String category, final String key, final String val) {
		if (tracker != null) {
			final Map<String, String> map = new HashMap<String, String>();
			map.put(key, val);
			tracker.trackEvent(category, map);
		}
	}
	
	/**
	 * @param category
	 * @param entry
	 */
	protected final void trackEvent(final String category, final Map<String, String> entry) {
		if (tracker != null) {
			tracker.trackEvent(category, entry);
		}
	}


	@Override
	public void onSaveInstanceState(final Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    // Saved so a recreated fragment restores the original time instead of reading the clock
	    // afresh.
	    outState.putLong(EXTRA_LONG_CREATE_REALTIME, createRealtime);
	}
}
