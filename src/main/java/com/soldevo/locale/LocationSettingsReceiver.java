package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

final class LocationSettingsReceiver extends BroadcastReceiver
{
	private LastLocationLoader	owner;

	/**
	 * Records whether the device had connectivity, initially when this receiver
	 * was created and afterwards as it is lost or regained.
	 */
	private boolean				connected;

	public LocationSettingsReceiver(final LastLocationLoader owner)
	{
		super();

		this.owner = owner;

		// Sampled at construction, so only a change from offline to online afterwards can trigger
		// a reload.
		if (ConnectivityChecker.hasInternet(owner.getContext()))
		{
			connected = true;
		}
		else
		{
			connected = false;
		}
	}

	@Override
	public final void onReceive(final Context context, final Intent intent)
	{
		if(Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}

		/*
		 * Ignore broadcasts for receivers that are no longer the owner's current one.
		 */
		if (this == owner.connectivityReceiver)
		{
			/*
			 * Notify if there was no connectivity before, and now there is
			 * connectivity.
			 */
			final boolean online = ConnectivityChecker.hasInternet(owner.getContext());
			if (!online)
			{
				connected = false;
			}

			if (!connected && online)
			{
				// Set first so further broadcasts while online do nothing.
				connected = true;
				
				/*
				 * Reload if there is either no result or a result without a location
				 */
				if (null == owner.result
						|| null == owner.result.getLocation())
				{
					// A fix with a location is kept. A null result or a null location is retried.
					owner.onContentChanged();
				}
			}
		}
	}
}
