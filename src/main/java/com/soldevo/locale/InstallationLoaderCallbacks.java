/*
 * Increments an integer counter in the installation preferences file. Loader 1 reads the stored
 * value, passing 0 to the loader. reportResultWithData destroys the loader, adds one, writes the
 * value back, applies the edit and requests a backup of that preferences file.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.LocaleHomeActivity;

public final class InstallationLoaderCallbacks implements ResultCallback {

    private LocaleHomeActivity activity;

    private InstallationLoaderCallbacks(LocaleHomeActivity activity) {
        this.activity = activity;
    }

    public InstallationLoaderCallbacks(LocaleHomeActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public Loader createResult(int id, Bundle bundle) {
        switch (id) {
            // Only id 1 is accepted; any other id raises AssertionError.
            case 1:
                return new PreferenceValueLoader(activity.getApplicationContext(),
                    "com.soldevo.locale.preferences.installation",
                    "C4b6EzLuZxxH4oqvs1Z6zlxOj5THhW", 0);
            default:
                throw new AssertionError();
        }
    }

    @Override
    public void reportResult(Loader loader) {
        switch (loader.getId()) {
            case 1:
                break;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public void reportResultWithData(Loader loader, Object object) {
        Integer storedValue = (Integer) object;
        switch (loader.getId()) {
            case 1:
                // Destroyed before writing, so the loader cannot redeliver the value and count it
                // twice.
                activity.getSupportLoaderManager().destroyLoader(1);
                Context context = activity.getApplicationContext();
                // For example, a stored 0 becomes 1; Integer.MAX_VALUE would wrap to
                // Integer.MIN_VALUE.
                storedValue++;
                SharedPreferences.Editor editor =
                        LocaleHelper.getPreferences(context,
                        "com.soldevo.locale.preferences.installation").edit();
                // The key is validated against the file before the value is put.
                LocaleHelper.validatePreferenceKey("com.soldevo.locale.preferences.installation",
                    "C4b6EzLuZxxH4oqvs1Z6zlxOj5THhW");
                editor.putInt("C4b6EzLuZxxH4oqvs1Z6zlxOj5THhW", storedValue);
                LocaleHelper.applyEditor(editor);
                LocaleHelper.requestBackup(context, "com.soldevo.locale.preferences.installation");
                break;
            default:
                throw new AssertionError();
        }
    }
}
