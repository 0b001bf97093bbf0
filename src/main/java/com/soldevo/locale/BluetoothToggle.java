package com.soldevo.locale;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Turns the device's Bluetooth radio on or off.
 */
final class BluetoothToggle {
    private BluetoothToggle() {
    }

    static void setEnabled(final Context context, final boolean isEnabled) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // null: the device has no Bluetooth
        if (null == adapter) {
            return;
        }
        if (isEnabled) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }
}
