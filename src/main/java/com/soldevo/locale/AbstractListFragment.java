package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Extend this class to automatically track analytics for a list fragment. 
 */
public abstract class AbstractListFragment extends ListFragment {
	
	/**
	 * Null until the creation callback runs; tracking calls made before then are skipped.
	 */
	private ErrorReporter tracker = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PluginUtils.checkNotMonkey(getActivity().getApplicationContext());

		// Built from the application context and never started within this class.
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
			// One new map per call, holding only this pair.
			final Map<String, String> map = new HashMap<String, String>();
			map.put(key, val);
			tracker.trackEvent(category, map);
		}
	}
}
