/*
 * Registers a ScreenOnReceiver for charger plug and unplug broadcasts, and unregisters it. Calls
 * must alternate, because a second register or a second unregister throws IllegalStateException.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * While registered, plugging in or unplugging the charger asks for a fresh location ({@link ScreenOnReceiver}).
 */
final class PowerMonitor implements ReceiverRegistrar {
    private ScreenOnReceiver receiver = null;

    PowerMonitor(final byte unused) {
    }

    @Override
    public void register(final Context context) {
        if (null != receiver) {
            throw new IllegalStateException("Receiver already registered"); //$NON-NLS-1$
        }
        receiver = new ScreenOnReceiver();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(receiver, filter);
    }

    @Override
    public void unregister(final Context context) {
        if (null == receiver) {
            throw new IllegalStateException("Receiver is not registered"); //$NON-NLS-1$
        }
        // The receiver is switched off before it is unregistered. Clearing the field afterwards
        // lets a later register start again.
        receiver.enabled = false;
        context.unregisterReceiver(receiver);
        receiver = null;
    }
}
