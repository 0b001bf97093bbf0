/*
 * Singleton setting that switches the screen between automatic brightness and a fixed percentage.
 * fire validates the Bundle through checkBundle. It then either turns on automatic mode, but only
 * when a light sensor exists, or converts the 0–100 percentage to the 0–255 system scale, writes
 * that level and switches the mode to manual. Unless a config flag stores false, it also starts
 * DisplayBrightnessSettingHackActivity with the original percentage. isSupported consults a config
 * override, then rejects devices with the TV feature or without WRITE_SETTINGS before deferring to
 * the superclass.
 */
package com.soldevo.locale;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.soldevo.locale.ui.activities.DisplayBrightnessSettingActivity;
import com.soldevo.locale.ui.activities.DisplayBrightnessSettingHackActivity;

public final class DisplayBrightnessSetting extends AbstractSetting {
    /**
     * Built once by getInstance; the package name from the first call is kept.
     */
    private static DisplayBrightnessSetting instance = null;

    private DisplayBrightnessSetting(final String packageName) {
        super(packageName, DisplayBrightnessSettingActivity.class.getName());
    }

    public static synchronized DisplayBrightnessSetting getInstance(final String packageName) {
        if (DisplayBrightnessSetting.instance == null) {
            DisplayBrightnessSetting.instance = new DisplayBrightnessSetting(packageName);
        }
        return DisplayBrightnessSetting.instance;
    }

    @Override
    public final void fire(final Context context, final Bundle bundle) {
        // Checked before the bundle so a null context fails with a clear message rather than deep
        // inside a settings call.
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null");
        }

        try {
            checkBundle(bundle);
        } catch (BundleException e) {
            throw new RuntimeException(e);
        }

        /*
         * Enable or disable auto brightness
         */
        if (bundle.getBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS")) {
            /*
             * Ensure auto-brightness is supported on the current device
             */
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {
                // Without a light sensor nothing is written, so the previous mode and level stay
                // as they were.
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
        } else /* Set screen brightness level */
        {
            // Present and within [0, 100] whenever auto mode is off, because checkBundle has
            // already run.
            final int requestedValue = bundle.getInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS");

            // Float division keeps the fraction. 50 gives 127.5, which rounds to 128; 100 gives
            // 255; 5 gives 12.75, which rounds to 13 and is then raised to 20 below.
            int pwValue = Math.round((requestedValue / 100F) * 255F);

            /*
             * Map the percentage onto [0, 255], with a minimum of 20.
             */
            if (pwValue < 20) {
                // Any percentage from 0 to 7 lands here; for example 7 gives 17.85, which rounds
                // to 18. At 8 the result is 20.4, which rounds to 20, so the floor no longer
                // applies.
                pwValue = 20;
            }

            // The level is written first, and the next write then switches the mode to manual.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, pwValue);

            /*
             * Disable auto-brightness.
             */
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;
            // The default of true means the activity starts unless the configuration explicitly
            // stores false.
            if (config.getBoolean("VhsMwl9gyn3OPkUG8vqTQRP1d", true)) {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
                // context. The extra carries the raw percentage, not the 0–255 value.
                Intent intent = new Intent(context, DisplayBrightnessSettingHackActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_FROM_BACKGROUND)
                .putExtra("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS", requestedValue);

                /* Start the DisplayBrightnessSettingHackActivity */
                context.startActivity(intent);
            }
        }
    }

    /**
     * <p/>
     * Checks that the <code>bundle</code> contains the auto-brightness extra and,
     * when auto-brightness is off, a brightness level in the range [0, 100].
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public final void checkBundle(final Bundle bundle) throws BundleException {
        super.checkBundle(bundle);

        if (!bundle.containsKey("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS")) {
            throw new BundleException(String.format("Bundle must contain extra %s", "com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS"));
        }

        // Boolean type check: a real boolean returns the same value with defaults true and false,
        // while any other type returns the defaults themselves, which differ.
        if (bundle.getBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS", true) != bundle.getBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS", false)) {
            throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be a boolean", "com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS"));
        }

        // Only manual mode needs a level. In auto mode a brightness extra would push the key count
        // past one and be rejected.
        if (!bundle.getBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS")) {
            if (!bundle.containsKey("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS")) {
                throw new BundleException(String.format("Bundle must contain extra %s", "com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS"));
            }

            // Int type check: a real int reads back identically with either default, while another
            // type yields MAX_VALUE and MIN_VALUE, which differ.
            if (bundle.getInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS", Integer.MAX_VALUE) != bundle.getInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS", Integer.MIN_VALUE)) {
                throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be an int", "com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS"));
            }

            // Manual mode needs exactly two keys: the auto flag and the level.
            if (2 != bundle.keySet().size()) {
                throw new BundleException(String.format("bundle must contain 1 key, but currently contains %d keys: %s", bundle.keySet().size(), bundle.keySet().toString()));
            }

            final int brightness = bundle.getInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS");
            // Inclusive bounds: 0 and 100 pass, while -1 or 101 are rejected.
            if ((brightness > 100) || (brightness < 0)) {
                throw new BundleException(String.format("Extra %s=%d out of bounds [0, 100]", "com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS", brightness));
            }
        } else {
            // Auto mode must carry only the flag.
            if (1 != bundle.keySet().size()) {
                throw new BundleException(String.format("bundle must contain 1 key, but currently contains %d keys: %s", bundle.keySet().size(), bundle.keySet().toString()));
            }
        }
    }

    @Override
    public final boolean isSupported(final Context context) {
        final boolean ret;

        if (null == context) {
            throw new IllegalArgumentException("context cannot be null");
        }

        final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;
        // A stored override wins even on TV devices or when WRITE_SETTINGS is denied.
        if (config.hasBoolean("kKQ23FCze2gJFW9Rsje4iSyHE")) {
            ret = config.getBoolean("kKQ23FCze2gJFW9Rsje4iSyHE", true);
        } else if (context.getPackageManager().hasSystemFeature("com.google.android.tv")) {
            ret = false;
        } else if (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.WRITE_SETTINGS, context.getPackageName())) {
            ret = false;
        } else {
            ret = super.isSupported(context);
        }

        return ret;
    }
}
