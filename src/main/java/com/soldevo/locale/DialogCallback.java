package com.soldevo.locale;

/**
 * Told when a dialog it opened has finished, so it can reset its state.
 */
public interface DialogCallback {
    void onCallback();
}
