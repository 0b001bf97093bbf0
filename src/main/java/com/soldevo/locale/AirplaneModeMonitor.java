/*
 * Registers and unregisters one AirplaneModeReceiver for airplane mode change broadcasts. The
 * receiver field doubles as the registration state, so register and unregister must alternate, and
 * each throws IllegalStateException when called out of turn.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class AirplaneModeMonitor implements ReceiverRegistrar {
    
    private AirplaneModeReceiver receiver = null;

    private AirplaneModeMonitor() {
    }

    AirplaneModeMonitor(final byte unused) {
        this();
    }
    
    @Override
    public final void register(final Context context) {
        
        if (null != receiver) {
            throw new IllegalStateException("Receiver already registered");
        }
        
        receiver = new AirplaneModeReceiver((byte) 0);
        
        context.registerReceiver(
                receiver,
                new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }
    
    @Override
    public final void unregister(final Context context) {
        if (null == receiver) {
            throw new IllegalStateException("Receiver is not registered");
        }
        
        // Disabling the receiver first makes it ignore any broadcast that is still delivered while
        // it is being unregistered.
        receiver.enabled = false;
        context.unregisterReceiver(receiver);
        receiver = null;
    }
}
