/*
 * Runs on the session handler's looper when scanning finishes; if its callback is still the
 * handler's current one, it reports failure and ends the session without results.
 */
package com.soldevo.locale;

import android.os.Looper;

final class ScanFinishedTask implements Runnable
{
	private ScanCallback callback;
	
	ScanFinishedTask(final ScanCallback callback)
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
			this.callback.handler.listener.onScanFailed();
			this.callback.handler.finishScan(false);
		}
	}
}
