/*
 * Each time a scan-results broadcast arrives while started, records a filtered snapshot of scan
 * results, keyed by elapsed realtime.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

final class ScanReceiver extends BroadcastReceiver
{
	boolean active = true;
	private WifiScanner scanner;
	
	ScanReceiver(final WifiScanner scanner)
	{
		super();
		
		this.scanner = scanner;
	}
	
	public final void onReceive(final Context context, final Intent intent)
	{
		synchronized (this.scanner.lock)
		{
			// Read under the same lock stop() holds while clearing it, so a broadcast handled
			// after stop records nothing.
			if (this.active)
			{
				this.scanner.results.put(SystemClock.elapsedRealtime(), WifiScanner.fetchScanResults(context));
			}
		}
	}
}
