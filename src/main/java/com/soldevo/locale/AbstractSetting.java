/*
 * Base for settings that can be fired: it passes a package and activity class name to
 * PluginComponent and leaves fire(Context, Bundle) to each subclass.
 */
package com.soldevo.locale;

import android.content.Context;
import android.os.Bundle;

public abstract class AbstractSetting extends PluginComponent {
    protected AbstractSetting(final String packageName, final String activityClassName) {
        super(packageName, activityClassName);
    }

    /**
     * Executes this Setting.
     */
    public abstract void fire(final Context context, final Bundle configuration);
}
