/*
 * Singleton setting that turns Bluetooth on or off from a Bundle holding one boolean. fire runs
 * checkBundle first, rethrows any BundleException unchecked, and then passes the stored boolean to
 * BluetoothToggle. isSupported lets a stored config override decide first. Without one, it rejects
 * the setting when the BLUETOOTH_ADMIN permission is denied or the Bluetooth system feature is
 * missing, and otherwise defers to the superclass.
 */
package com.soldevo.locale;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.soldevo.locale.ui.activities.BluetoothSettingActivity;

public final class BluetoothSetting extends AbstractSetting {
    /**
     * Created lazily by getInstance. The package name from the first call is kept, and later
     * arguments are ignored.
     */
    private static BluetoothSetting instance = null;

    private BluetoothSetting(final String packageName) {
        super(packageName, BluetoothSettingActivity.class.getName());
    }

    /**
     * Synchronized so two concurrent first callers cannot build two instances.
     */
    public static synchronized BluetoothSetting getInstance(final String packageName) {
        if (BluetoothSetting.instance == null) {
            BluetoothSetting.instance = new BluetoothSetting(packageName);
        }
        return BluetoothSetting.instance;
    }

    @Override
    public final void fire(final Context context, final Bundle bundle) {
        try {
            checkBundle(bundle);
        } catch (BundleException e) {
            throw new RuntimeException(e);
        }
        BluetoothToggle.setEnabled(context, bundle.getBoolean("com.soldevo.locale.setting.bluetooth.extra.BOOLEAN_STATE"));
    }

    @Override
    public final void checkBundle(final Bundle bundle) throws BundleException {
        super.checkBundle(bundle);

        if (!bundle.containsKey("com.soldevo.locale.setting.bluetooth.extra.BOOLEAN_STATE")) {
            throw new BundleException(String.format("Bundle must contain extra %s", "com.soldevo.locale.setting.bluetooth.extra.BOOLEAN_STATE"));
        }

        // Exactly one key is allowed, so a bundle with the state flag plus any other extra is
        // rejected.
        if (1 != bundle.keySet().size()) {
            throw new BundleException(String.format("bundle must contain 1 key, but currently contains %d keys: %s", bundle.keySet().size(), bundle.keySet().toString()));
        }

        // Type check: a real boolean reads back the same with either default. If the key holds
        // another type, getBoolean returns each default (true, then false), the values differ, and
        // the bundle is rejected.
        if (bundle.getBoolean("com.soldevo.locale.setting.bluetooth.extra.BOOLEAN_STATE", true) != bundle.getBoolean("com.soldevo.locale.setting.bluetooth.extra.BOOLEAN_STATE", false)) {
            throw new BundleException(String.format("Extra %s appears to be the wrong type.  It must be a boolean", "com.soldevo.locale.setting.bluetooth.extra.BOOLEAN_STATE"));
        }
    }

    @Override
    public final boolean isSupported(final Context context) {
        final boolean ret;

        if (null == context) {
            throw new IllegalArgumentException("context cannot be null");
        }

        final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;
        // A stored override answers first and skips the permission and feature checks entirely.
        if (config.hasBoolean("2KrBTA08DzLGN3KFI4A9QrLDS")) {
            ret = config.getBoolean("2KrBTA08DzLGN3KFI4A9QrLDS", true);
        } else if (PackageManager.PERMISSION_DENIED == context.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName())) {
            ret = false;
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            ret = false;
        } else {
            ret = super.isSupported(context);
        }
        return ret;
    }
}
