package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

/**
 * Notifies the owning {@link LocationLoader} once connectivity becomes available.
 */
final class LocationConnectivityReceiver extends BroadcastReceiver
{
	private LocationLoader	owner;

	/**
	 * Records whether the device had connectivity, initially when this receiver
	 * was created and afterwards as it is lost or regained.
	 */
	private boolean			connected;

	public LocationConnectivityReceiver(final LocationLoader owner)
	{
		super();

		this.owner = owner;

		// Sampled at construction, so only a change from offline to online after registration can
		// trigger a reload.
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
			final boolean online = ConnectivityChecker.hasInternet(owner.getContext());
			if (!online)
			{
				connected = false;
			}

			/*
			 * Notify if there was no connectivity before, and now there is connectivity.
			 */
			if (!connected && online)
			{
				// Set before notifying so further connectivity broadcasts while online trigger no
				// more reloads.
				connected = true;

				/*
				 * Reload only if there is no result or the result is not OK
				 */
				if (null == owner.result || PlaceStatus.OK != owner.result.getStatusCode())
				{
					// A result with OK status is kept. A null or failed result is retried now that
					// the network is back.
					owner.onContentChanged();
				}
			}
		}
	}
}
