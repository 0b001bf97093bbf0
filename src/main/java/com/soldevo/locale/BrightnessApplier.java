package com.soldevo.locale;

import android.app.Activity;

/**
 * Posted by the brightness hack Activity once its window has the new brightness: finishing it lets
 * the system keep the brightness level just written to the settings.
 */
public final class BrightnessApplier implements Runnable {
    private final Activity activity;

    public BrightnessApplier(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
