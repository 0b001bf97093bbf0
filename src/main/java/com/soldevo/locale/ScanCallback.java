/*
 * Moves scan-state notifications onto a session handler's thread by posting a started or finished
 * task that carries this callback.
 */
package com.soldevo.locale;

final class ScanCallback implements ScanStateListener
{
	final WifiScanSessionHandler handler;
	
	ScanCallback(final WifiScanSessionHandler handler)
	{
		super();
		
		this.handler = handler;
	}

	public final void onScanStarted()
	{
		this.handler.post(new ScanStartedTask(this));
	}

	public final void onScanFinished()
	{
		this.handler.post(new ScanFinishedTask(this));
	}
}
