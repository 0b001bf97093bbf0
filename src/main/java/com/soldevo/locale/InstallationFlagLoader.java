package com.soldevo.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the installation flag and reloads it when the watched preference
 * changes.
 */
public final class InstallationFlagLoader extends AsyncTaskLoader<Object>
{
	/**
	 * A cached reference of the installation preferences.
	 */
	private SharedPreferences preferences;

	/**
	 * Controls access to preferences, listenerRegistered and cachedFlag
	 */
	private final Object[] lock = new Object[0];

	/**
	 * Set on the background thread in readInstallationFlag and cleared on the main thread, hence
	 * the lock.
	 */
	private boolean listenerRegistered = false;

	private Boolean cachedFlag = null;

	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeListener2(this);

	public InstallationFlagLoader(final Context context)
	{
		super(context);
	}

	private void setResult(final Boolean flag)
	{
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}

		cachedFlag = flag;

		// A result arriving after reset is not delivered. It unregisters the listener that the
		// late load registered.
		if (isReset())
		{
			synchronized (lock)
			{
				if (listenerRegistered)
				{
					listenerRegistered = false;
					preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
				}
			}
		}
		else if (isStarted())
		{
			super.deliverResult(cachedFlag);
		}
	}

	/**
	 * Registers the preference listener if needed and reads the flag. Must not
	 * be called on the main thread.
	 */
	private Boolean readInstallationFlag()
	{
		// Reverse check: this must run off the main thread.
		if (Looper.getMainLooper() == Looper.myLooper())
		{
			throw new MainThreadException();
		}

		final SharedPreferences prefs = LocaleHelper.getPreferences(getContext(), "com.soldevo.locale.preferences.installation"); //$NON-NLS-1$

		synchronized (lock)
		{
			// Kept so setResult and onReset can unregister the listener later.
			if (null == preferences)
			{
				preferences = prefs;
			}

			if (!listenerRegistered)
			{
				listenerRegistered = true;
				prefs
						.registerOnSharedPreferenceChangeListener(preferenceListener);
			}
		}

		// The listener is registered before reading, so a change during the read still triggers a
		// reload.
		return new LicenseKeyStore(getContext()).isInstalled();
	}

	@Override
	public final void deliverResult(final Object data)
	{
		setResult((Boolean) data);
	}

	@Override
	public final void onCanceled(final Object data)
	{
		// A cancelled load after reset unregisters the listener that it registered.
		if (isReset())
		{
			synchronized (lock)
			{
				if (listenerRegistered)
				{
					listenerRegistered = false;
					preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
				}
			}
		}
	}

	@Override
	public final Object loadInBackground()
	{
		return readInstallationFlag();
	}

	@Override
	protected final void onStartLoading()
	{
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}

		/*
		 * Hand back previous result if it exists
		 */
		if (cachedFlag != null)
		{
			setResult(cachedFlag);
		}

		/*
		 * Start if the content changed or there is no data
		 */
		if (takeContentChanged() || cachedFlag == null)
		{
			forceLoad();
		}
	}

	@Override
	protected final void onStopLoading()
	{
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}

		cancelLoad();
	}

	@Override
	protected final void onReset()
	{
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}

		onStopLoading();

		synchronized (lock)
		{
			if (listenerRegistered)
			{
				listenerRegistered = false;
				preferences
						.unregisterOnSharedPreferenceChangeListener(preferenceListener);
			}

			// Cleared under the lock. The next start forces a fresh read.
			cachedFlag = null;
		}

		super.onReset();
	}
}
