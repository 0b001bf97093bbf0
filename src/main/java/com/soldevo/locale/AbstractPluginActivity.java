package com.soldevo.locale;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the edit screens: the built-in condition and setting editors, the situation editor and
 * the home screen. It adds the help, save and don't-save menu and the {@link #dontSave} flag.
 * <p>
 * A subclass sets its result in {@link #finish()} unless {@link #dontSave} is set, then calls
 * super.finish().
 */
public abstract class AbstractPluginActivity extends TrackedActivity {

    /**
     * Set by the "don't save" menu item. finish() then reports RESULT_CANCELED.
     */
    protected boolean dontSave;

    @Override
    public void finish() {
        // Set just before super.finish, so it replaces any result set earlier.
        if (dontSave) setResult(RESULT_CANCELED);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dontSave = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return LocaleHelper.setupActionBar(this, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The flag is set before the helper finishes the activity, so finish() sees it.
        if (R.id.soldevo_locale_menu_dontsave == item.getItemId())
            dontSave = true;
        return LocaleHelper.handleMenuItem(this, item);
    }
}
