/*
 * Subscribes one CellStateListener to the TelephonyManager for service state, cell location and
 * signal strength changes, and removes it again. The listener field marks registration, so
 * register and unregister must alternate; each throws IllegalStateException when called out of
 * turn.
 */
package com.soldevo.locale;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class PhoneStateMonitor implements ReceiverRegistrar {

    
    private CellStateListener listener = null;

    private PhoneStateMonitor() {
    }

    PhoneStateMonitor(final byte unused) {
        this();
    }

    @Override
    public final void register(final Context context) {
        if (null != listener) {
            throw new IllegalStateException("Listener already registered");
        }
        
        final TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        listener = new CellStateListener((byte) 0);
        
        telephonyManager.listen(
                listener,
                (PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS));
    }

    @Override
    public final void unregister(final Context context) {
        if (null == listener) {
            throw new IllegalStateException("Listener is not registered");
        }
        
        // Marks the listener disabled; listening with LISTEN_NONE then stops all of its callbacks.
        // The TelephonyManager is fetched again from the passed context.
        listener.enabled = false;
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
        listener = null;
    }
}
