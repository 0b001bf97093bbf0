package com.soldevo.locale.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.EditContactFragment;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;

/**
 * This is the "edit" activity for the Locale plug-in for Contact.
 */
public final class ContactConditionActivity extends AbstractPluginActivity {

    /**
     * A result is set only when EditContactFragment reports a successful write. Otherwise the
     * caller gets the activity's default result.
     */
    @Override
    public final void finish() {
        /*
         * If everything was filled in properly, save the configuration bundle
         */
        if (!dontSave) {

            final Intent resultIntent = new Intent();

            // The fragment lookup relies on the tag used in onCreate. It is expected to succeed
            // because the fragment manager restores the fragment after recreation.
            if (((EditContactFragment) getSupportFragmentManager().findFragmentByTag(EditContactFragment.class.getName())).writeToIntent(resultIntent)) {
                setResult(Activity.RESULT_OK, resultIntent);
            }
        }

        super.finish();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Remove corrupt extras before the Intent extras are read.
         */
        LocaleHelper.clearCorruptExtras(getIntent());
        LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

        setContentView(R.layout.activity_edit_contact);

        /*
         * Use the app name as title on Honeycomb or later, otherwise the breadcrumb title.
         */
        setTitle(PluginUtils.isHoneycombOrLater() ?
                getString(R.string.app_name) :
                LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(), getString(R.string.contact_name)));

        // The fragment is created only once. On recreation the restored instance is reused.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_frame, new EditContactFragment(),
                            EditContactFragment.class.getName()).commit();
        }

    }
}
