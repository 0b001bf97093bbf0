/*
 * Runs one Wi-Fi scan session at a time on a handler thread. START_SCAN stores the listener and
 * registers a ScanCallback with the controller; tasks posted by that callback then start scanning
 * or fail the session. Each startScan requests a scan and arms a five-second retry. Each result
 * broadcast or retry timeout either scans again or, once three scans have started, sorts the
 * merged results and delivers them. finishScan resets all session state, so stale receivers and
 * tasks detect themselves by identity and do nothing.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

final class WifiScanSessionHandler extends Handler
{
	static final int START_SCAN = 0;
	static final int FINISH_SCAN = 1;
	private static final int RETRY_SCAN = 2;
	
	/**
	 * True from START_SCAN until finishScan, which does its work only while this is set.
	 */
	private boolean scanning =  false;
	private boolean callbackActive = false;
	private final WifiManager wifiManager;
	private final Context context;
	
	private final IntentFilter scanFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	
	ScanResultReceiver receiver = null;
	ScanListener listener = null;
	ScanStateListener callback = null;
	
	final HashMap results = new HashMap();
	
	private final Comparator comparator = new ScanResultComparator();
	private final ScanController controller;
	
	long startTime;
	int scanCount;
	
	public WifiScanSessionHandler(final Looper looper, final Context context)
	{
		super(looper);
		
		this.context = context;
		this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		
		this.controller = new ScanController(this.context, WifiScanHandler.class.getSimpleName()); 
	}
	
	final void startScan()
	{		
		// Retry if no scan results arrive within five seconds
		this.removeMessages(RETRY_SCAN);
		// The removeMessages call above drops any earlier timeout, so at most one retry is
		// pending.
		this.sendEmptyMessageDelayed(RETRY_SCAN, 5000L);
		
		this.scanCount++;
		
		if (receiver == null)
		{
			receiver = new ScanResultReceiver(this);
			// Passing this handler as scheduler runs onReceive on this handler's thread, where
			// messages are handled too.
			context.registerReceiver(receiver, scanFilter, null, this);
		}
		
		this.wifiManager.startScan();
	}
	
	final void finishScan(final boolean deliverResult)
	{
		if (this.scanning)
		{
			if (deliverResult)
			{
				final List list = new ArrayList(this.results.values());
				// Strongest signal first, per ScanResultComparator.
				Collections.sort(list, comparator);
				listener.onScanComplete(list);
			}
	    	
			listener = null;
	    	scanning = false;
			scanCount = 0;
	    	startTime = 0;
	    	this.results.clear();
	    	
	    	if (receiver != null)
	    	{
	    		context.unregisterReceiver(receiver);
	    		// Nulling receiver and callback makes late broadcasts and already posted tasks
	    		// fail their identity checks.
	    		receiver = null;
	    	}
	    	
	    	if (this.callbackActive)
	    	{
	    		this.callbackActive = false;
	    		this.callback = null;
	    		this.controller.unregister();
	    	}
	    	
			// Drops a pending timeout so no retry fires after the session ended.
			this.removeMessages(RETRY_SCAN);
		}
	}
	
	@Override
	public final void handleMessage(final Message msg)
	{
		switch (msg.what)
		{
			case START_SCAN:
			{
				final ScanListener listener = (ScanListener) msg.obj;
				// A START_SCAN while a session runs is dropped, and that listener is never called.
				if (!this.scanning)
				{
					scanning = true;
					startTime = SystemClock.elapsedRealtime();
					scanCount = 0;
					results.clear();
					this.listener = listener;
					
					this.callbackActive = true;
					this.callback = new ScanCallback(this);
					// Scanning starts only after this callback's started task runs startScan.
					this.controller.register(callback);
				}
				break;
			}
				
			case FINISH_SCAN:
			{
				this.finishScan(false);
				break;
			}
				
			case RETRY_SCAN:
			{
				if (this.scanCount >= 3)
				{
					this.finishScan(true);
				}
				else
				{
					this.startScan();
				}
				break;
			}
				
			default:
			{
				throw new AssertionError("Fell through switch statement");
			}
		}
	}
}
