package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

/**
 * Notifies the loader that the content has changed.
 */
final class SituationChangeReceiver extends BroadcastReceiver
{
	/**
	 * Reference to the loader waiting on the content change.
	 */
	private SituationStateLoader loader;

	/**
	 * @param loader instance of the loader waiting on this receiver
	 */
	SituationChangeReceiver(final SituationStateLoader loader)
	{
		super();
		// Never cleared; the identity check against loader.receiver silences this receiver once it
		// is replaced or unregistered.
		this.loader = loader;
	}

	/**
	 * Notifies the loader of the change if this is still its current receiver.
	 *
	 * @param context app context
	 * @param intent of plugin broadcast
	 */
	@Override
	public final void onReceive(final Context context, final Intent intent)
	{
		// Registered without a handler, so this runs on the main thread, where loader.receiver is
		// also written.
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			throw new MainThreadException();
		}

		Object[] objArr = new Object[1];
		objArr[0] = intent;

		/*
		 * Only notify if this is still the current receiver
		 */
		if (this == loader.receiver)
		{
			loader.onContentChanged();
		}
	}
}//End SituationChangeReceiver
