package com.soldevo.locale;

/**
 * Told by a {@link ScanController} when Wi-Fi scanning can start, when it can start again after Wi-Fi came back,
 * and when it has become impossible.
 */
interface ScanStateListener {
    void onScanStarted();

    default void onScanRestarted() {
    }

    default void onScanFinished() {
    }
}
