/*
 * Handles each scan-results broadcast during a session. It merges the access points that are not
 * ad hoc into the owner's map, then either starts the next scan or, after the third, finishes the
 * session with results.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Iterator;
import java.util.List;

final class ScanResultReceiver extends BroadcastReceiver
{
	private WifiScanSessionHandler owner;
	
	ScanResultReceiver(final WifiScanSessionHandler owner)
	{
		super();
		
		this.owner = owner;
	}
	
	public final void onReceive(final Context context, final Intent intent)
	{
		LocaleHelper.clearCorruptExtras(intent);
		
		// Broadcasts reaching a receiver that finishScan has already dropped or replaced are
		// ignored.
		if (this == owner.receiver)
		{
			final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			final List currentResults = wifiMgr.getScanResults();
			if (currentResults != null
					&& !currentResults.isEmpty())
			{
				for (final Iterator it = currentResults.iterator(); it.hasNext() ;)
				{
					final ScanResult result = (ScanResult) it.next();
					// Skip ad-hoc networks
					if (!result.capabilities.contains("[IBSS]"))
					{
						// Keyed by BSSID, so an access point seen in several scans keeps only its
						// latest result.
						owner.results.put(result.BSSID, result);
					}
				}
			}
			
			// Each startScan increments scanCount, so this holds once the third scan's results
			// arrive.
			if (owner.scanCount >= 3)
			{
				owner.finishScan(true);
			}
			else
			{
				owner.startScan();
			}
		}
	}
}
