package com.soldevo.locale;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Strategy Plug-In component.
 */
public class PluginComponent {

    /**
     * Package name for the plug-in component.
     */
    public final String packageName;

    /**
     * Class name for the plug-in Activity.
     */
    public final String activityClassName;

    /**
     * Cached value of {@link #flattenName(String, String)}.
     */
    public final String flattenedName;

    /**
     * {@link ComponentName} instance.
     */
    private final ComponentName componentName;

    /**
     * Creates an instance.
     * 
     * @param packageName Package name for the plug-in.
     * @param activityClassName Class name for the plug-in Activity.
     * @throws IllegalArgumentException if {@code packageName} is null or empty.
     * @throws IllegalArgumentException if {@code activityClassName} is null or empty.
     */
    public PluginComponent(final String packageName, final String activityClassName) {
        // Checked here as well as in flattenName, so these messages name the constructor's
        // parameters.
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("packageName cannot be null or empty"); //$NON-NLS-1$
        }

        if (TextUtils.isEmpty(activityClassName)) {
            throw new IllegalArgumentException("activityClassName cannot be null or empty"); //$NON-NLS-1$
        }

        this.packageName = packageName;
        this.activityClassName = activityClassName;

        // Computed once; equals and hashCode depend only on this value, so equal package and class
        // names mean equal components.
        this.flattenedName = flattenName(packageName, activityClassName);
        this.componentName = new ComponentName(packageName, activityClassName);
    }

    /**
     * Returns a flattened version of the package and class names.
     * 
     * @param packageName Package name of an app that might contain a plug-in component. This parameter may not be {@code null}.
     * @param activityClassName Class name for an Activity component that may potentially be activated. This parameter may not be {@code null}.
     * @return Flattened version of the package and class name.
     * @throws IllegalArgumentException if {@code packageName} is null or empty
     * @throws IllegalArgumentException if {@code activityName} is null or empty
     */
    public static String flattenName(final String packageName, final String activityClassName) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("package cannot be null or empty"); //$NON-NLS-1$
        }

        if (TextUtils.isEmpty(activityClassName)) {
            throw new IllegalArgumentException("activityName cannot be null or empty"); //$NON-NLS-1$
        }

        // Example: package com.example.plugin with class com.example.plugin.Edit gives
        // com.example.plugin:com.example.plugin.Edit.
        return String.format("%s:%s", packageName, activityClassName);//$NON-NLS-1$

    }

    /**
     * Subclasses may override this method to do preliminary checks on
     * {@code Bundle}s.
     * <p>
     * The default implementation simply ensures that {@code bundle} is not
     * {@code null}.
     * 
     * @param bundle to validate. May not be {@code null}.
     * @throws BundleException if {@code bundle} appears to be invalid.
     * @throws IllegalArgumentException if {@code bundle} is {@code null}
     * @see #isSupported(Context)
     */
    public void checkBundle(final Bundle bundle) throws BundleException {
        // Only null is rejected by default; overrides can add checks that throw BundleException.
        if (null == bundle) {
            throw new IllegalArgumentException("bundle cannot be null"); //$NON-NLS-1$
        }
    }

    /**
     * Returns whether this plug-in component is supported. The default
     * implementation always returns {@code true}. See
     * {@link #checkBundle(Bundle)} for an alternative.
     * 
     * @param context Application context for this component.
     * @return Whether this plug-in component is supported.
     * @see #checkBundle(Bundle)
     */
    public boolean isSupported(final Context context) {
        return true;
    }

    /**
     * Returns the human-readable label represented by this plug-in component in the user's current locale.
     * 
     * @param context Application context for this component. This parameter may not be {@code null}.
     * @return Localized label.
     * @throws IllegalArgumentException if {@code context} is null.
     */
    public String getLabel(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        PluginUtils.isIceCreamSandwichOrLater();

        try {
            final PackageManager pm = context.getPackageManager();

            // Flags 0 request no extra metadata.
            final ActivityInfo activityInfo = pm.getActivityInfo(componentName,
                    0);
            final CharSequence label;
            // A literal label is used only when no label resource is set; a resource id always
            // takes precedence.
            if (0 == activityInfo.labelRes
                    && null != activityInfo.nonLocalizedLabel) {
                label = activityInfo.nonLocalizedLabel;
            } else if (0 != activityInfo.labelRes) {
                // Resolved from the plug-in's own resources, so the text follows the user's
                // current locale.
                label = pm.getText(packageName, activityInfo.labelRes,
                        activityInfo.applicationInfo);
            } else {
                label = null;
            }

            if (null != label) {
                final int length = label.length();
                if (0 != length) {
                    return label.toString();
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // Fall through to below return statement
        }
        // Reached when the component is not found or its label is null or empty.
        return context.getString(android.R.string.unknownName);
    }

    /**
     * Retrieves the icon for this plug-in component. This returns a stub icon if the component is not found. Bitmap
     * icons are checked for appropriate sizes and scaled to the old icon size.
     * 
     * @param context Application context for this component. This parameter may not be {@code null}.
     * @return Drawable to be used as an icon.
     * @throws IllegalArgumentException if {@code context} is null.
     */
    public final Drawable getIcon(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        PluginUtils.isIceCreamSandwichOrLater();

        try {
            final Drawable icon = context.getPackageManager().getActivityIcon(componentName);

            if (icon instanceof BitmapDrawable) {
                final int iconSize = context.getResources().getDimensionPixelSize(R.dimen.component_icon_size);
                final int iconSizeOld = context.getResources().getDimensionPixelSize(R.dimen.component_icon_size_old);

                // Warns when either side matches neither size; with sizes 48 and 36, a 48x48 icon
                // passes while a 64x64 icon warns.
                if ((icon.getIntrinsicHeight() != iconSize && icon.getIntrinsicHeight() != iconSizeOld)
                        || (icon.getIntrinsicWidth() != iconSize && icon.getIntrinsicWidth() != iconSizeOld)) {
                    Logger.warn(String
                            .format("WARNING: Plug-in %s Activity icon size %dx%d is inappropriate for current screen resolution.  Icon should be %dx%d pixels", //$NON-NLS-1$
                                    activityClassName, icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), iconSize, iconSize));
                }

                // Scale icons that are not already of the old icon size
                if (icon.getIntrinsicHeight() != iconSizeOld || icon.getIntrinsicWidth() != iconSizeOld) {
                    // Any bitmap that is not exactly old size square is rescaled, so with old size
                    // 36 a 48x48 icon becomes 36x36; false turns off filtering.
                    return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(((BitmapDrawable)icon).getBitmap(), iconSizeOld, iconSizeOld, false));
                }
            }

            // Non-bitmap drawables are returned unchanged, with no size check.
            return icon;
        } catch (final PackageManager.NameNotFoundException e) {
            // A missing component yields the bundled placeholder icon instead of an exception.
            return context.getResources().getDrawable(R.drawable.icon_plugin);
        }
    }

    /**
     * Returns the version code that is declared in the Manifest for this plug-in component.
     * 
     * @param context Application context for this component. This parameter may not be {@code null}.
     * @return Version code. Returns {@link Integer#MAX_VALUE} if the package is not found.
     * @throws IllegalArgumentException if {@code context} is null.
     */
    public final int getVersionCode(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            // A missing package reports MAX_VALUE rather than failing, so it compares as newer
            // than any real version code.
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public final boolean equals(final Object o) {
        if (null == o) {
            return false;
        }

        if (this == o) {
            return true; // same object reference
        }

        // Subclass type is ignored: any PluginComponent with the same flattened name is equal.
        if (o instanceof PluginComponent) {
            return this.flattenedName.equals(((PluginComponent) o).flattenedName);
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals because both use only flattenedName.
        return flattenedName.hashCode();
    }
}
