/*
 * Ties one scan-only Wi-Fi lock and one Wi-Fi state receiver to the presence of a listener.
 * Registering acquires both and tells the listener to start at once; unregistering releases both.
 * Later Wi-Fi state broadcasts become restarted or finished calls.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * Holds a scan-only Wi-Fi lock (named by the tag) while a listener is registered, tells the listener at once that
 * scanning starts, and afterwards when Wi-Fi is turned on again (restart) or off (finished).
 */
final class ScanController extends BroadcastReceiver {
    private final Context context;
    private final WifiManager.WifiLock wifiLock;
    private ScanStateListener listener = null;

    ScanController(final Context context, final String tag) {
        this.context = context;
        this.wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_SCAN_ONLY, tag);
        // Without reference counting, the single release in unregister frees the lock however many
        // times register acquired it.
        this.wifiLock.setReferenceCounted(false);
    }

    void register(final ScanStateListener l) {
        // Only the first listener registers the receiver, and a later register just replaces the
        // listener.
        if (null == listener) {
            context.registerReceiver(this, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
        listener = l;
        wifiLock.acquire();
        l.onScanStarted();
    }

    void unregister() {
        // Unregistering with no listener does nothing.
        if (null != listener) {
            listener = null;
            wifiLock.release();
            context.unregisterReceiver(this);
        }
    }

    void start(final SessionSignals signals) {
        register(signals);
    }

    void stop() {
        unregister();
    }

    @Override
    public void onReceive(final Context c, final Intent intent) {
        // Copied once so a concurrent unregister can't null it between the check and the call.
        final ScanStateListener l = listener;
        // Registering for this sticky action delivers the current state at once, which would
        // otherwise look like a change.
        if (null == l || isInitialStickyBroadcast()) {
            return;
        }
        final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        if (WifiManager.WIFI_STATE_ENABLED == state) {
            l.onScanRestarted();
        } else if (WifiManager.WIFI_STATE_DISABLED == state) {
            l.onScanFinished();
        }
    }
}
