package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

/**
 * Marks the owning loader's content as changed when the cache change action is broadcast.
 */
final class CachedValueReceiver extends BroadcastReceiver {

	/**
	 * The Loader to notify when the cached value changes
	 */
	private CachedValueLoader	loader;

	CachedValueReceiver(CachedValueLoader loader) {
		super();
		this.loader = loader;
	}// end constructor

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new MainThreadException();
		}

		/*
		 * Don't reload the results if this receiver has been cancelled.
		 */
		if ((this != loader.changeReceiver)) {
			// A receiver replaced or cleared by a reset no longer matches the loader's field and
			// is ignored.
			return;
		}
		
		/*
		 * Reload the results
		 */
		loader.onContentChanged();

		
	}// end onReceive()

}// end class
