package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import java.util.concurrent.CountDownLatch;

/**
 * Loads a best available location fix. Reloads when connectivity becomes
 * available without a location, or when the observed content changes.
 */
public final class LastLocationLoader extends AsyncTaskLoader<Object>
{
	/**
	 * Gives us notification when there is a change in connectivity.
	 */
	BroadcastReceiver		connectivityReceiver	= null;

	/**
	 * Gives us notification when the observed content changes.
	 */
	ContentObserver			settingsObserver		= null;

	/**
	 * Kept apart from result because a finished load may yield a null fix. It tells "loaded,
	 * nothing found" apart from "never loaded".
	 */
	private boolean			hasResult				= false;

	LocationFix					result					= null;

	public LastLocationLoader(final Context context)
	{
		super(context);
	}

	private void setResult(final LocationFix fix)
	{
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}

		hasResult = true;

		result = fix;

		if (isStarted())
		{
			super.deliverResult(result);
		}
	}

	/**
	 * Released when a new load is forced or the loader is reset, so that a
	 * pending fetch stops waiting. The latch is initialized to count 1.
	 */
	private volatile CountDownLatch fixLatch = null;

	/**
	 * @return The location fix, or null if waiting was ended before one arrived.
	 */
	private LocationFix fetchFix()
	{
		/*
		 * Stores the current look-up's answer to the object return.
		 */
		final LocationFix[] results = new LocationFix[]
		{
			null,
		};

		// Read once, so this fetch waits on the latch current when it began even if
		// onForceLoad installs a new one.
		final CountDownLatch latch = fixLatch;

		// The finder calls back FixResultListener, which fills results[0] and then releases the
		// latch.
		final LocationFinder getter = new LocationFinder(
				getContext(), 
				250,
				new FixResultListener(results, latch));

		getter.start();

		try
		{
			// Blocks the background thread until a fix arrives or a content change or reset
			// releases the latch.
			latch.await();

			getter.stop();
		}
		catch (final InterruptedException e)
		{
		}

		// Locked on the same array the listener writes under, so the fix stored on the callback
		// thread is seen here. It stays null when the wait was released first.
		synchronized (results)
		{
			return results[0];
		}
	}

	@Override
	protected final void onForceLoad()
	{

		/*
		 * Release the previous fetch before starting a new one
		 */
		if (fixLatch != null)
		{
			// Ends the wait of a fetch still in progress so its thread is not held while a newer
			// load starts.
			fixLatch.countDown();
		}

		fixLatch = new CountDownLatch(1);

		super.onForceLoad();
	}

	@Override
	public final void deliverResult(final Object data)
	{
		setResult((LocationFix) data);
	}

	@Override
	public final Object loadInBackground()
	{
		return fetchFix();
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
		if (hasResult)
		{
			// May pass a null fix. hasResult, not result, marks that a load finished.
			setResult(result);
		}

		/*
		 * Register for connectivity changes.
		 */
		if (connectivityReceiver == null)
		{
			connectivityReceiver = new LocationSettingsReceiver(this);
			getContext().registerReceiver(connectivityReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		/*
		 * Register for content changes.
		 */
		if (settingsObserver == null)
		{
			// The Handler is created on the main thread, as checked above, so onChange is
			// delivered there as LocationSettingsObserver requires.
			settingsObserver = new LocationSettingsObserver(this, new Handler());
			
			getContext().getContentResolver().registerContentObserver(
					WifiUris.CONTENT_URI, true, settingsObserver);
		}

		/*
		 * Start if the content changed or there is no data
		 */
		if (takeContentChanged() || !hasResult)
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

		if (fixLatch != null)
		{
			// Release any waiting fetch before cancelling so its background thread can return.
			fixLatch.countDown();
		}

		onStopLoading();

		if (connectivityReceiver != null)
		{
			getContext().unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}

		if (settingsObserver != null)
		{
			getContext().getContentResolver().unregisterContentObserver(settingsObserver);
			settingsObserver = null;
		}

		// Both cleared so the next start forces a fresh load.
		hasResult = false;

		result = null;

		super.onReset();
	}
}
