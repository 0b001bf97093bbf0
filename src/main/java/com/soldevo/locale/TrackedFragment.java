package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Extend this class to automatically track analytics for a fragment. 
 */
public abstract class TrackedFragment extends Fragment {

	/**
	 * Null until the creation callback runs; every tracking method checks for null, so earlier
	 * calls are dropped.
	 */
	protected ErrorReporter tracker = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PluginUtils.checkNotMonkey(getActivity().getApplicationContext());
		
		// Built on each creation from the application context and not started within this class.
		tracker = new ErrorReporter(getActivity().getApplicationContext(), ServiceEndpoints.getApiKey(getActivity().getApplicationContext()));
	}
	
	/**
	 * Record a view.
	 * 
	 * @param path path of the view
	 * @see ErrorReporter#trackView(String)
	 */
	protected final void trackView(final String path) {
		if (tracker != null) {
			tracker.trackView(path);
		}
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
			// A fresh single-entry map is built for every call.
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
}
