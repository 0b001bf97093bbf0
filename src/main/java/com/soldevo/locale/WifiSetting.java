package com.soldevo.locale;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.soldevo.locale.ui.activities.WifiSettingActivity;

/**
 * A setting to turn the device Wi-Fi on or off.
 */
public final class WifiSetting extends AbstractSetting
{
    /*
     * Static Fields
     */
    /**
     * Bundle extra holding the desired Wi-Fi state.
     */
    private static final String EXTRA_BOOLEAN_STATE = "com.soldevo.locale.setting.wifi.extra.BOOLEAN_STATE"; //$NON-NLS-1$

    /**
     * The singleton instance
     */
    private static WifiSetting instance = null;

    /**
     * Private constructor; use {@link #getInstance(String)}.
     */
    private WifiSetting(final String name)
    {
        super(name, WifiSettingActivity.class.getName());
    }

    /**
     * Singleton. This will always return the same object.
     * <p>
     * {@code name} is only used when the instance is first created.
     * 
     * @return A singleton instance.
     */
    public static synchronized WifiSetting getInstance(final String name)
    {
        if (null == instance)
        {
            instance = new WifiSetting(name);
        }

        return instance;
    }

    @Override
    public final void fire(final Context context, final Bundle bundle)
    {
        try
        {
            // A bundle failing validation surfaces as a RuntimeException that wraps the
            // BundleException.
            checkBundle(bundle);
        }
        catch (final BundleException e)
        {
            throw new RuntimeException(e);
        }

        // checkBundle guarantees the extra is a boolean, so the false default here is never used.
        DeviceUtils.setWifiEnabled(context, bundle.getBoolean(EXTRA_BOOLEAN_STATE));
    }

    /**
     * Checks that a bundle meets the additional constraints of this subclass.
     * 
     * @throws BundleException if <code>bundle</code> does not meet the additional constraints of this subclass.
     */
    @Override
    public final void checkBundle(final Bundle bundle) throws BundleException
    {
        super.checkBundle(bundle);

        /*
         * Perform additional checks for this Setting type
         */
        if (!bundle.containsKey(EXTRA_BOOLEAN_STATE))
        {
            throw new BundleException(String.format("Bundle must contain extra %s", //$NON-NLS-1$
                    EXTRA_BOOLEAN_STATE));
        }

        // The state extra must be the only key in the bundle.
        if (1 != bundle.keySet().size())
        {
            throw new BundleException(String.format("bundle must contain 1 key, but currently contains %d keys: %s",//$NON-NLS-1$
                    bundle.keySet().size(),
                    bundle.keySet().toString()));
        }

        // A boolean extra returns the same value regardless of the default; differing results mean another type
        if (bundle.getBoolean(EXTRA_BOOLEAN_STATE, true) != bundle.getBoolean(EXTRA_BOOLEAN_STATE, false))
        {
            throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be a boolean", //$NON-NLS-1$
                    EXTRA_BOOLEAN_STATE));
        }
    }

    /**
     * @return true if this device supports toggling the Wi-Fi.
     */
    @Override
    public final boolean isSupported(final Context context)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        // When the default config defines this boolean, its value alone decides, and the remaining
        // checks are skipped.
        final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;

        if (config.hasBoolean("atWD2e7CNjvmY2mNq3AxuYmjc")) //$NON-NLS-1$
        {
            final boolean isSupported = config.getBoolean("atWD2e7CNjvmY2mNq3AxuYmjc", true); //$NON-NLS-1$

            return isSupported;
        }

        if (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.CHANGE_WIFI_STATE,
                context.getPackageName()))
        {
            return false;
        }

        // Both CHANGE_WIFI_STATE and WAKE_LOCK must be granted to this package.
        if (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.WAKE_LOCK,
                context.getPackageName()))
        {
            return false;
        }

        // Devices without Wi-Fi hardware cannot toggle it.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI))
        {
            return false;
        }

        // Once the local checks pass, the superclass check has the final say.
        return super.isSupported(context);
    }
}
