/*
 * Applies a brightness percentage from the Intent to this activity's own window, then posts a
 * BrightnessApplier built with this activity so it runs on the main thread after onCreate returns.
 */
package com.soldevo.locale.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.soldevo.locale.BrightnessApplier;
import com.soldevo.locale.LocaleHelper;

/**
 * Activity that applies the brightness from its Intent to its own window.
 */
public final class DisplayBrightnessSettingHackActivity extends Activity {
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Remove corrupt extras before the Intent extras are read.
         */
        LocaleHelper.clearCorruptExtras(getIntent());
        LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

        // The percent is divided by 100 to give the window value, with a floor of about 0.078: 50
        // gives 0.5, 5 gives 0.05 and is raised to 0.078, and a missing extra means 100, which is
        // full brightness.
        final float brightness =
                Math.max(
                        0.078431375f,
                        getIntent().getIntExtra("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS", 100) / 100.0f);
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        getWindow().setAttributes(layoutParams);

        new Handler().post(new BrightnessApplier(this));
    }
}
