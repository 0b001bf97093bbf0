/*
 * Offers two independent ways to collect Wi-Fi scan results. start() and stop() register a
 * receiver that keeps a time-ordered map of filtered result snapshots from every scan broadcast,
 * guarded by lock. start(listener) instead sends a START_SCAN message to a session handler on a
 * shared background thread, which delivers merged, sorted results to the listener. stop() ends
 * either mode or both.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public final class WifiScanner
{
	private static final IntentFilter scanFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	/**
	 * Shared read-only list returned whenever no usable results exist, so callers never get null.
	 */
	private static final List emptyList = Collections.unmodifiableList(new LinkedList());
	
	private final Context context;
	/**
	 * Monitor for receiver, results and scanHandler; ScanReceiver also holds it while writing.
	 */
	final Object[] lock = new Object[0];
	private ScanReceiver receiver = null;
	/**
	 * Keyed by elapsed realtime, so iteration runs from the oldest snapshot.
	 */
	final SortedMap results = new TreeMap();
	
	public static final List fetchScanResults(final Context context)
	{
		if (null == context)
		{
			throw new IllegalArgumentException("context cannot be null");
		}
		
		final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final List currentResults = wifiMgr.getScanResults();
		final List list;
		if (currentResults != null
				&& !currentResults.isEmpty())
		{
			final List list1 = new LinkedList();
			for (final Iterator it = currentResults.iterator(); it.hasNext() ;)
			{
				final ScanResult result = (ScanResult) it.next();
				// Skip ad-hoc networks
				if (!result.capabilities.contains("[IBSS]"))
				{
					list1.add(result);
				}
			}
			
			// Reached when every result was ad hoc; the shared empty list is returned then as
			// well.
			if (list1.isEmpty())
			{
				list = emptyList;
			}
			else
			{
				list = Collections.unmodifiableList(list1);
			}
		}
		else
		{
			list = emptyList;
		}
		
		return list;
	}
	
	/**
	 * Static, so every WifiScanner instance runs its session handler on this one background
	 * thread.
	 */
	private static final android.os.HandlerThread scanThread = LocaleHelper.createHandlerThread(WifiScanner.class.getSimpleName(),
			android.os.Process.THREAD_PRIORITY_BACKGROUND);

	private WifiScanSessionHandler scanHandler = null;

	public WifiScanner(final Context context)
	{
		super();
		
		if (null == context)
		{
			throw new IllegalArgumentException("context cannot be null");
		}
		
		this.context = LocaleHelper.getAppContext(context);
	}
	
	public final void start()
	{
		synchronized (this.lock)
		{
			// One listening receiver per instance: a second start() without stop() throws.
			if (this.receiver != null)
			{
				throw new IllegalStateException("already started; cannot start again");
			}
			
			// Snapshots from an earlier listening run are dropped.
			this.results.clear();
			this.receiver = new ScanReceiver(this);
			this.context.registerReceiver(this.receiver, scanFilter);
		}
	}
	
	/**
	 * Starts a scan session on a {@link WifiScanSessionHandler}: the listener gets the access points seen in up to three
	 * scans, or a failure.
	 */
	public final void start(final ScanListener listener)
	{
		synchronized (this.lock)
		{
			if (null == this.scanHandler)
			{
				this.scanHandler = new WifiScanSessionHandler(scanThread.getLooper(), this.context);
			}
			this.scanHandler.sendMessage(this.scanHandler.obtainMessage(WifiScanSessionHandler.START_SCAN, listener));
		}
	}

	public final void stop()
	{
		synchronized (this.lock)
		{
			if (null != this.scanHandler)
			{
				this.scanHandler.sendEmptyMessage(WifiScanSessionHandler.FINISH_SCAN);
				// With a session handler, FINISH_SCAN is sent and the method returns early if no
				// receiver is registered. The exception below fires only when neither mode was
				// started.
				if (null == this.receiver)
				{
					return;
				}
			}
			if (receiver == null)
			{
				throw new IllegalStateException("cannot stop without having first started");
			}
			
			// Cleared before unregistering so a broadcast already being delivered records nothing.
			this.receiver.active = false;
			context.unregisterReceiver(this.receiver);
			this.receiver = null;
		}
	}
	
	public final SortedMap getResults()
	{
		synchronized (this.results)
		{
			// A read-only view, not a copy, so later snapshots appear in it.
			return Collections.unmodifiableSortedMap(this.results);
		}
	}
}
