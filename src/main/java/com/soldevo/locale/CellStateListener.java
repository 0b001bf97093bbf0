package com.soldevo.locale;

import android.telephony.PhoneStateListener;

/**
 * Listener that {@link PhoneStateMonitor} registers for service-state, cell-location and signal
 * callbacks, keeping the radio reporting cell changes while location conditions run. Callbacks
 * arriving after {@link #enabled} is cleared are ignored.
 */
final class CellStateListener extends PhoneStateListener
{
    volatile boolean enabled = true;

    private CellStateListener()
    {
        super();
    }

    CellStateListener(final byte unused)
    {
        this();
    }
}
