/*
 * Pairs a screen timeout in milliseconds with a readable label in the largest unit that fits it.
 */
package com.soldevo.locale;

import android.content.Context;

/**
 * One screen timeout choice: the timeout in milliseconds (-1 for never) and its label.
 */
public final class DisplaySleepState {
    public final int timeout;

    private final String label;

    public DisplaySleepState(final Context context, final int timeout) {
        this.timeout = timeout;

        // -1 is tested first because it is below 60000 and would otherwise get a seconds label.
        if (-1 == timeout) {
            label = context.getString(R.string.screen_timeout_never);
        } else if (timeout < 60000) {
            label = context.getResources().getQuantityString(R.plurals.screen_timeout_seconds, timeout / 1000, timeout / 1000);
        } else if (timeout < 3600000) {
            // Integer division truncates, so 90000 gets the label for 1 minute, and 5400000 falls
            // to the hours branch as 1 hour.
            label = context.getResources().getQuantityString(R.plurals.screen_timeout_minutes, timeout / 60000, timeout / 60000);
        } else {
            label = context.getResources().getQuantityString(R.plurals.screen_timeout_hours, timeout / 3600000, timeout / 3600000);
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
