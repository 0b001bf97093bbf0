package com.soldevo.locale;

import android.content.Context;
import android.database.Cursor;

import com.soldevo.locale.ui.activities.LocationConditionActivity;

/**
 * The location condition as far as Wi-Fi goes: it locates the device with Wi-Fi, so with Wi-Fi off
 * it is less accurate.
 */
public final class WifiCondition {
    private final String packageName;

    private WifiCondition(final String packageName) {
        this.packageName = packageName;
    }

    public static WifiCondition newInstance(final String packageName) {
        return new WifiCondition(packageName);
    }

    /**
     * @return whether a situation holds a location condition (components of type 0 are conditions).
     */
    public boolean isInUse(final Context context) {
        final Cursor cursor = context.getContentResolver().query(ComponentColumns.componentsUri, null,
                "package = ? AND activity_class = ? AND type = ?", //$NON-NLS-1$
                new String[] { packageName, LocationConditionActivity.class.getName(), "0" }, null); //$NON-NLS-1$
        if (null == cursor) {
            return false;
        }
        try {
            return 0 < cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
