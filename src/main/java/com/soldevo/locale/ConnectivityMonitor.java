/*
 * Turns connectivity changes into requests for a fresh location while it is enabled. register and
 * unregister set the enabled flag and throw when called twice in a row. start and stop do the same
 * with the context stored at construction.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.soldevo.locale.service.SituationService;

/**
 * While registered (or started), a network connection coming up asks for a fresh location, since network-based
 * providers can answer again.
 */
final class ConnectivityMonitor extends BroadcastReceiver implements ReceiverRegistrar {
    private final Context context;
    private boolean enabled = false;

    /**
     * With this constructor, register and unregister must be given their context directly, because
     * nothing is stored for start and stop.
     */
    ConnectivityMonitor(final byte unused) {
        this.context = null;
    }

    ConnectivityMonitor(final Context context) {
        this.context = context;
    }

    @Override
    public void register(final Context c) {
        if (enabled) {
            throw new IllegalStateException("Receiver already registered"); //$NON-NLS-1$
        }
        // The flag is set before registering, so a broadcast delivered right after
        // registerReceiver is not dropped by the check in onReceive.
        enabled = true;
        c.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void unregister(final Context c) {
        if (!enabled) {
            throw new IllegalStateException("Receiver is not registered"); //$NON-NLS-1$
        }
        enabled = false;
        c.unregisterReceiver(this);
    }

    void start() {
        register(context);
    }

    void stop() {
        unregister(context);
    }

    @Override
    public void onReceive(final Context c, final Intent intent) {
        // The replayed sticky broadcast that comes with registration is skipped, and a broadcast
        // still queued after unregister fails the enabled test. The received intent itself gets
        // the force extra and is passed on.
        if (enabled && !isInitialStickyBroadcast() && ConnectivityChecker.hasInternet(c)) {
            SituationService.sendUpdateBroadcast(c,
                    intent.putExtra("com.soldevo.locale.conditions.location.extra.FORCE_LOCATION_UPDATE", true), false); //$NON-NLS-1$
        }
    }
}
