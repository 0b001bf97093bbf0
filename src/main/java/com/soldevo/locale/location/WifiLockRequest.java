package com.soldevo.locale.location;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.soldevo.locale.AnalyticsSession;

/**
 * A requester's claim on Wi-Fi, carried as the message object to {@link LocaleWifiManager}'s handler: the Wi-Fi
 * and wake locks it holds while granted, how often its Wi-Fi lock is held, and the handler told of grants and
 * denials.
 */
final class WifiLockRequest {
	final String tag;
	final Handler handler;
	final WifiManager.WifiLock wifiLock;
	final AnalyticsSession wakeLock;
	int lockCount = 0;

	WifiLockRequest(final Context context, final String tag, final Handler handler) {
		this.tag = tag;
		this.handler = handler;
		this.wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(tag);
		this.wifiLock.setReferenceCounted(true);
		this.wakeLock = new AnalyticsSession(context.getApplicationContext(), tag, true);
	}
}
