package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

/**
 * Notifies the owning {@link IntentQueryLoader} of package changes.
 */
final class PackageChangeReceiver extends BroadcastReceiver
{
	private IntentQueryLoader owner;

	PackageChangeReceiver(final IntentQueryLoader owner)
	{
		super();

		this.owner = owner;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent)
	{
		// Registered without a Handler, so broadcasts arrive on the main thread, which
		// notifyContentChanged needs.
		if(Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}
		else
		{
			/*
			 * Ignore broadcasts for receivers that are no longer the owner's current one.
			 */
			if (this == owner.packageReceiver)
			{
				 // Any package add, remove, replace or change, or any change in external storage
				 // availability, triggers a reload.
				 owner.onContentChanged();
			}
		}
	}

}
