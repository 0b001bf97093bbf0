/*
 * Registers a new ScreenOnReceiver for screen-on broadcasts and drops it on unregister. Calls must
 * alternate: a second register or an unpaired unregister throws IllegalStateException.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * While registered, a screen turned on asks for a fresh location ({@link ScreenOnReceiver}).
 */
final class ScreenMonitor implements ReceiverRegistrar {
    private ScreenOnReceiver receiver = null;

    ScreenMonitor(final byte unused) {
    }

    @Override
    public void register(final Context context) {
        if (null != receiver) {
            throw new IllegalStateException("Receiver already registered"); //$NON-NLS-1$
        }
        receiver = new ScreenOnReceiver();
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public void unregister(final Context context) {
        if (null == receiver) {
            throw new IllegalStateException("Receiver is not registered"); //$NON-NLS-1$
        }
        // The receiver's enabled flag is cleared before the receiver is unregistered.
        receiver.enabled = false;
        context.unregisterReceiver(receiver);
        receiver = null;
    }
}
