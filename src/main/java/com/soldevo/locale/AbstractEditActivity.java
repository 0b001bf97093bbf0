package com.soldevo.locale;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public abstract class AbstractEditActivity extends TrackedActivity {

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dontSave = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return LocaleHelper.setupActionBar(this, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (R.id.soldevo_locale_menu_dontsave == item.getItemId())
            dontSave = true;
        return LocaleHelper.handleMenuItem(this, item);
    }
}
