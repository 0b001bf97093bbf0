package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the place result for a latitude and longitude. While running, it
 * listens for connectivity changes and reloads once the network becomes
 * available if no usable result has been loaded yet.
 */
public final class LocationLoader extends AsyncTaskLoader<Object> {
	/**
	 * Integer.  The latitude value in microdegrees (degrees * 1E6).
	 */
	public static final String EXTRA_LATITUDE_E6 = LocationLoader.class.getName() + ".arg.INT_LATITUDE_E6"; //$NON-NLS-1$
	
	/**
	 * Integer.  The longitude value in microdegrees (degrees * 1E6).
	 */
	public static final String EXTRA_LONGITUDE_E6 = LocationLoader.class.getName() + ".arg.INT_LONGITUDE_E6"; //$NON-NLS-1$

	/**
	 * Fixed at construction, so every load reverse-geocodes this same coordinate pair in
	 * microdegrees.
	 */
	private final int				latitudeE6;	
	private final int				longitudeE6;
	/**
	 * Gives us notification when there is a change in connectivity
	 */
	BroadcastReceiver	connectivityReceiver	= null;

	/**
	 * @param latitudeE6 in microdegrees (degrees * 1E6)
	 * @param longitudeE6 in microdegrees (degrees * 1E6)
	 */
     public LocationLoader(final Context context, final int latitudeE6, final int longitudeE6)
	{
		super(context);
		
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	/*
	 * Holds on to a copy of the result and ships it out if started
	 */
	PlaceSearchResult	result	= null;

	/**
	 * Main thread only. The result is cached even while stopped so onStartLoading can hand it back
	 * later. It is passed on only while started.
	 */
	private void setResult(final PlaceSearchResult result)
	{
		if(Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}
		
		this.result = result;

		if (isStarted())
		{
			/*
			 * super is AsyncTaskLoader... not this
			 */
			super.deliverResult(this.result);
		}
	}

	@Override
	public final void deliverResult(final Object data)
	{
		setResult((PlaceSearchResult) data);
	}

	@Override
	public final Object loadInBackground()
	{
		// Runs on the background thread. The returned value reaches deliverResult, which casts it
		// to PlaceSearchResult.
		return LocaleHelper.reverseGeocode(getContext(), latitudeE6, longitudeE6);
	}

	@Override
	protected final void onStartLoading()
	{
		if(Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}
		
		/*
		 * Hand back previous result if it exists
		 */
		if (result != null)
		{
			setResult(result);
		}

		// Registered at most once and kept across stops. Only onReset unregisters it and clears
		// the field, and clearing the field makes the old receiver ignore later broadcasts.
		if (connectivityReceiver == null)
		{
			connectivityReceiver = new LocationConnectivityReceiver(this);
			getContext().registerReceiver(connectivityReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		/*
		 * Start if the content changed or there is no data
		 */
		if (takeContentChanged() || result == null)
		{
			forceLoad();
		}
	}

	@Override
	protected final void onStopLoading()
	{
		if(Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}
		
		cancelLoad();
	}

	@Override
	protected final void onReset()
	{
		if(Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}
		
		// Cancel any running load before dropping the receiver and the cached result.
		onStopLoading();

		if(connectivityReceiver != null)
		{
			getContext().unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
		
		// With no result, the next start forces a fresh load.
		result = null;

		super.onReset();
	}
}
