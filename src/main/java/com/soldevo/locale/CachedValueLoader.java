package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

/**
 * Loads a cached value.
 */
public final class CachedValueLoader extends AsyncTaskLoader<Object> {

	/**
	 * Receiver that informs this Loader when a change has occurred in the cached
	 * value/environment.
	 */
	/* package */BroadcastReceiver			changeReceiver	= null;

	/**
	 * The last loaded value.
	 */
	private Object								cachedValue		= null;

	private final String						key;

	/**
	 * @param context used to retrieve the application context, must not be null
	 */
	public CachedValueLoader(Context context, String key) {
		// Only the application context is kept.
		super(LocaleHelper.getAppContext(context));

		// A null or empty key is rejected at construction.
		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("key cannot be null or empty"); //$NON-NLS-1$
		}

		this.key = key;
	}// end constructor

	@Override
	public final void deliverResult(Object value) {
		// cachedValue is only written on the main thread.
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new MainThreadException();
		}

		// Stored even while stopped, unless reset, so the next start can deliver it without
		// reloading.
		if (!isReset()) {
			cachedValue = value;
		}

		/*
		 * Only deliver the result if the Loader is started.
		 */
		if (isStarted()) {
			super.deliverResult(cachedValue);
		}
	}// end deliverResult()

	@Override
	public final Object loadInBackground() {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			throw new MainThreadException();
		}

		/*
		 * Read the value from the current configuration
		 */
		final GenericConfig config = LocaleApplication.getCache(getContext()).getConfiguration().genericConfig;

		try {
			// Booleans are checked before integers, so a key holding both yields the boolean.
			// Results are Boolean, Integer, String or null.
			if (config.hasBoolean(key)) {
				return config.getBoolean(key, false);
			} else if (config.hasInteger(key)) {
				return config.getInteger(key);
			}

			if (null == key) {
				throw new IllegalArgumentException("key cannot be null"); //$NON-NLS-1$
			}

			final Object value = config.values.get(key);
			if (value instanceof String) {
				return (String) config.values.get(key);
			}
		} catch (ClassCastException e) {
			// Fall through and return null
		}

		return null;
	}// end loadInBackground()

	@Override
	protected final void onStartLoading() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new MainThreadException();
		}

		/*
		 * Register a receiver for changes if not already registered.
		 */
		if (null == changeReceiver) {
			// Registered at most once between resets.
			changeReceiver = new CachedValueReceiver(this);
			getContext().registerReceiver(changeReceiver, new IntentFilter(LocaleApplication.getCache(getContext()).getChangeAction()));
		}

		// A null result is never treated as cached, so every start reloads until a non-null value
		// arrives.
		if (null != cachedValue) {
			deliverResult(cachedValue);
		}

		/*
		 * Load if the content changed or there is no data yet
		 */
		if (takeContentChanged() || (null == cachedValue)) {
			forceLoad();
		}
	}// end onStartLoading()

	@Override
	protected final void onStopLoading() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new MainThreadException();
		}

		/*
		 * Cancel any pending load
		 */
		cancelLoad();
	}// end onStopLoading()

	@Override
	protected final void onReset() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new MainThreadException();
		}

		/*
		 * Stop this Loader
		 */
		onStopLoading();

		/*
		 * Unregister the receiver so this Loader no longer receives broadcasts.
		 */
		if (null != changeReceiver) {
			// Clearing the field also makes any late broadcast to the old receiver a no-op, since
			// the receiver checks its identity.
			getContext().unregisterReceiver(changeReceiver);
			changeReceiver = null;
		}

		/*
		 * Release the cached value
		 */
		cachedValue = null;

		super.onReset();
	}// end onReset()

}// end class
