/*
 * Runs on the session handler's looper when the scan state reports started, and begins the first
 * scan if its callback is still current.
 */
package com.soldevo.locale;

import android.os.Looper;

final class ScanStartedTask implements Runnable
{
	private ScanCallback callback;
	
	ScanStartedTask(final ScanCallback callback)
	{
		super();
		
		this.callback = callback;
	}
	
	public final void run()
	{
		if (Looper.myLooper() != callback.handler.getLooper())
		{
			throw new MainThreadException();
		}

		if (this.callback == callback.handler.callback)
		{	
			this.callback.handler.startScan();
		}
	}
}
