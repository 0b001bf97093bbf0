/*
 * Singleton setting that writes the screen-off timeout from a Bundle holding one int, then briefly
 * wakes the screen. fire validates with checkBundle and stores the int in
 * Settings.System.SCREEN_OFF_TIMEOUT. It then acquires a bright wake lock and releases it at once.
 * isSupported uses a config override when one is stored; otherwise it requires the WRITE_SETTINGS
 * permission before deferring to the superclass.
 */
package com.soldevo.locale;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import com.soldevo.locale.ui.activities.DisplaySleepSettingActivity;

public final class DisplaySleepSetting extends AbstractSetting {
    /**
     * Built lazily by getInstance. The package name from the first call is kept for every later
     * call.
     */
    private static DisplaySleepSetting instance = null;

    private DisplaySleepSetting(final String packageName) {
        super(packageName, DisplaySleepSettingActivity.class.getName());
    }

    public static synchronized DisplaySleepSetting getInstance(final String packageName) {
        if (DisplaySleepSetting.instance == null) {
            DisplaySleepSetting.instance = new DisplaySleepSetting(packageName);
        }
        return DisplaySleepSetting.instance;
    }

    @Override
    public final void fire(final Context context, final Bundle bundle) {
        try {
            // An invalid bundle surfaces as an unchecked RuntimeException, so nothing is written
            // to system settings.
            checkBundle(bundle);
        } catch (BundleException e) {
            throw new RuntimeException(e);
        }

        final int sleepDelay = bundle.getInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT");
        // The value is stored exactly as given. For example, -1 passes checkBundle and is written
        // unchanged.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, sleepDelay);

        /*
         * Briefly acquire and release a wake lock that turns the screen on.
         */
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // SCREEN_BRIGHT_WAKE_LOCK turns the screen on, and ON_AFTER_RELEASE resets the user
        // activity timer when the lock is released. The lock tag is the class's simple name.
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, DisplaySleepSetting.class.getSimpleName());
        try {
            // The finally pairs release with acquire so the lock is not left held when fire
            // returns.
            wakeLock.acquire();
        } finally {
            wakeLock.release();
        }
    }

    @Override
    public final void checkBundle(final Bundle bundle) throws BundleException {
        super.checkBundle(bundle);

        if (!bundle.containsKey("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT")) {
            throw new BundleException(String.format("Bundle must contain extra %s", "com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT"));
        }

        // Exactly one key is allowed; the timeout alone.
        if (bundle.keySet().size() != 1) {
            throw new BundleException(String.format("bundle must contain 1 key, but currently contains %d keys: %s", bundle.keySet().size(), bundle.keySet().toString()));
        }

        // A real int reads back identically with both defaults. Any other type returns MAX_VALUE
        // and then MIN_VALUE, which differ, so the bundle is rejected.
        if (bundle.getInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT", Integer.MAX_VALUE) != bundle.getInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT", Integer.MIN_VALUE)) {
            throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be an int", "com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT"));
        }

        final int sleepDelay = bundle.getInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT");
        // Only a lower bound applies: -1 and every non-negative int pass, while -2 and below fail.
        if (bundle.getInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT") < -1) {
            throw new BundleException(String.format("Extra %s=%d is not in the required range [-1, %d", "com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT", sleepDelay, Integer.MAX_VALUE));
        }
    }

    @Override
    public final boolean isSupported(final Context context) {
        final boolean ret;

        if (null == context) {
            throw new IllegalArgumentException("context cannot be null");
        }

        final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;
        // A stored override decides before the WRITE_SETTINGS permission is checked.
        if (config.hasBoolean("uCEUOfUkeoDYfGu4dm7L4NsoB")) {
            ret = config.getBoolean("uCEUOfUkeoDYfGu4dm7L4NsoB", true);
        } else if (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.WRITE_SETTINGS, context.getPackageName())) {
            ret = false;
        } else {
            ret = super.isSupported(context);
        }

        return ret;
    }
}
