/*
 * Registers a new TetheringReceiver for Wi-Fi hotspot state broadcasts and later unregisters it.
 * Only one registration at a time is allowed: a second register, or an unregister with nothing
 * registered, throws IllegalStateException.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

/* package */final class TetheringMonitor implements ReceiverRegistrar
{
	private TetheringReceiver receiver = null;

	TetheringMonitor(final byte unused)
	{
	}

	@Override
	public final void register(final Context context)
	{
		if (null != receiver)
		{
			throw new IllegalStateException("Receiver already registered");
		}

		receiver = new TetheringReceiver();

		final IntentFilter filter = new IntentFilter(
				"android.net.wifi.WIFI_AP_STATE_CHANGED");

		// The Handler is bound to the caller's looper, so onReceive runs there, and the caller
		// must have a Looper.
		context.registerReceiver(receiver, filter, null, new Handler());
	}

	@Override
	public final void unregister(final Context context)
	{
		if (null == receiver)
		{
			throw new IllegalStateException("Receiver is not registered");
		}

		// Disabled first, so a broadcast still delivered to this instance returns early.
		receiver.enabled = false;
		context.unregisterReceiver(receiver);

		receiver = null;
	}
}
