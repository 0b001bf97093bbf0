package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A setting provided by an external plug-in, fired by sending a broadcast to
 * the plug-in's BroadcastReceiver.
 */
public final class PluginSetting extends AbstractSetting {
    /**
     * Class name of the BroadcastReceiver associated with this Setting
     * Plugin.
     */
    private volatile String receiverClassName;

    /**
     * Key is a flattened component name. Value is a
     * <code>PluginSetting</code>.
     */
    private static final Map instances;

    static {
        // A plain HashMap, read and written only inside the synchronized getInstance.
        instances = new HashMap();
    }

    private PluginSetting(final String packageName, final String activityClassName, final String receiverClassName) {
        super(packageName, activityClassName);

        if (TextUtils.isEmpty(receiverClassName)) {
            throw new IllegalArgumentException("receiverClassName cannot be null or empty"); //$NON-NLS-1$
        }

        this.receiverClassName = receiverClassName;
    }

    /**
     * Gets the plug-in setting for the given activity, creating it if needed,
     * and updates its receiver class name.
     *
     * @param packageName the package of the plugin components.
     * @param activityClassName the fully qualified classname of the plugin activity.
     * @param receiverClassName the fully qualified classname of the plugin BroadcastReceiver.
     * @return unique instance of a <code>PluginSetting</code>.
     */
    public static synchronized PluginSetting getInstance(final String packageName, final String activityClassName, final String receiverClassName) {
        // The key is package plus activity only. The same activity with a different receiver
        // reuses the stored instance.
        final String flattenedComponentName = PluginComponent.flattenName(packageName, activityClassName);

        PluginSetting retValue = (PluginSetting) PluginSetting.instances.get(flattenedComponentName);
        if (null == retValue) {
            retValue = new PluginSetting(packageName, activityClassName, receiverClassName);

            PluginSetting.instances.put(flattenedComponentName, retValue);
        } else {
            // The constructor's check does not run on this path, so it is repeated. An empty
            // receiver throws and the old receiver stays in place.
            if (TextUtils.isEmpty(receiverClassName)) {
                throw new IllegalArgumentException("receiverClassName cannot be null or empty"); //$NON-NLS-1$
            }

            // The field is volatile, so fire on another thread sees the new receiver.
            retValue.receiverClassName = receiverClassName;
        }

        return retValue;
    }

    /**
     * <p>
     * Fires a Setting Plug-in by sending a broadcast Intent to the plug-in's
     * BroadcastReceiver.
     * </p>
     *
     * @param context - the Context used to send the broadcast.
     * @param configuration -
     *            a bundle from the same Setting Plug-in's Settings UI.
     */
    @Override
    public final void fire(final Context context, final Bundle configuration) {

        // Only the bundle is checked here. context is used without a null check.
        if (null == configuration) {
            throw new IllegalArgumentException("bundle cannot be null"); //$NON-NLS-1$
        }

        Logger.log("Firing plug-in setting %s", new Object[]{flattenedName}); //$NON-NLS-1$

        /*
         * Prepare the Intent which will fire the Settings on the secondary
         * plug-in
         */
        final Intent firePluginIntent = new Intent();
        firePluginIntent.setAction("com.soldevo.locale.intent.action.FIRE_SETTING");
        // An explicit component means only this plug-in's receiver gets the broadcast.
        firePluginIntent.setClassName(packageName, receiverClassName);

        // If the registry marks this plug-in version as needing backwards
        // compatibility, also put the extras directly in the Intent
        try {
            final PluginRegistry2 registry = LocaleApplication.getCache(context).getConfiguration().pluginConfig;

            final String componentName = flattenedName;
            // This throws NameNotFoundException if the package is not installed. The catch below
            // then skips compatibility mode, but the broadcast is still sent.
            final int versionCode = context.getPackageManager().getPackageInfo(
                    packageName, 0).versionCode;

            if (null == componentName) {
                throw new IllegalArgumentException("name cannot be null"); //$NON-NLS-1$
            }

            final PluginRegistryEntry entry = (PluginRegistryEntry) registry.settings.get(componentName);

            final boolean backwardsCompatible;
            if (null != entry) {
                // For example, with maxVersionCode 10, installed version 10 uses the entry's flag
                // and version 11 gets false. Versions above the maximum are never backwards
                // compatible.
                if (versionCode <= entry.maxVersionCode) {
                    backwardsCompatible = entry.backwardsCompatible;
                } else {
                    backwardsCompatible = false;
                }
            } else {
                backwardsCompatible = false;
            }

            if (backwardsCompatible) {
                Logger.log("WARNING: Plug-in setting backwards compatibility mode is enabled.  Extras will be placed directly in the Intent and in EXTRA_BUNDLE, athlough plug-ins should only be reading extras from EXTRA_BUNDLE",
                        new Object[0]);
                // These copies are in addition to the nested bundle, which is always added below.
                firePluginIntent.putExtras(configuration);
            }
        } catch (final PackageManager.NameNotFoundException doNothing) {
        }

        firePluginIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", configuration);

        try {
            // The catch below also covers isDebugBuild, so any failure here is only logged and
            // fire does not throw.
            if(PluginUtils.isDebugBuild(context)) {
                firePluginIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
            }

            context.sendBroadcast(firePluginIntent);
        } catch(final Exception e) {
            Logger.logError("Could not fire plug-in setting", e);  //$NON-NLS-1$
        }
    }

    /**
     * <p>Returns the configured override if one exists, otherwise the result
     * of the superclass check.</p>
     * {@inheritDoc}
     */
    @Override
    public final boolean isSupported(final Context context) {
        boolean retval;

        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;

        // A config override is checked before the superclass check.
        if (config.hasBoolean("TZuUcyHWL8Tz3RfymQGr9MolI")) {
            retval = config.getBoolean("TZuUcyHWL8Tz3RfymQGr9MolI", true);
        } else {
            retval = super.isSupported(context);
        }

        return retval;
    }
}
