/*
 * Hosts one dialog fragment, chosen by the class name passed in the Intent extra, behind an empty
 * content view that is hidden. The name is compared against six known dialog classes; a match is
 * shown with its own class name as tag, and any other or absent name shows nothing.
 */
package com.soldevo.locale.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.soldevo.locale.AirplaneModeDialogFragment;
import com.soldevo.locale.ExpiredDialogFragment;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.NotificationDialogFragment;
import com.soldevo.locale.TetheringDialogFragment;
import com.soldevo.locale.TrackedActivity;
import com.soldevo.locale.UnlicensedDialogFragment;
import com.soldevo.locale.UpdateDialogFragment;

/**
 * This Activity does nothing except host dialogs that the application may need to show out of band.
 */
public final class DialogActivity extends TrackedActivity {

    /**
     * Key for specifying which class name should be displayed in the dialog.
     * <p>
     * Type: String
     */
    public static final String classExtraKey =
            DialogActivity.class.getName() + ".extra.STRING_CLASS"; //$NON-NLS-1$

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Remove corrupt extras before the Intent extras are read.
         */
        LocaleHelper.clearCorruptExtras(getIntent());
        LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

        /*
         * Use an empty, hidden content view; only the dialog is shown.
         */
        final LinearLayout contentView = new LinearLayout(getApplicationContext());
        setContentView(contentView);
        contentView.setVisibility(View.GONE);

        // Dialogs are shown only on a fresh start; after recreation the fragment manager restores
        // the dialog it already holds, so showing it again would add a second one.
        if (null == savedInstanceState) {
            // A missing extra gives null, which matches none of the names below.
            final String classNameToShow = getIntent().getStringExtra(classExtraKey);

            // Each branch calls equals on the constant class name, so a null extra cannot throw
            // here.
            if (AirplaneModeDialogFragment.class.getName().equals(classNameToShow)) {
                new AirplaneModeDialogFragment().show(getSupportFragmentManager(), AirplaneModeDialogFragment.class.getName());
            } else if (UnlicensedDialogFragment.class.getName().equals(classNameToShow)) {
                new UnlicensedDialogFragment().show(getSupportFragmentManager(), UnlicensedDialogFragment.class.getName());
            } else if (ExpiredDialogFragment.class.getName().equals(classNameToShow)) {
                new ExpiredDialogFragment().show(getSupportFragmentManager(), ExpiredDialogFragment.class.getName());
            } else if (UpdateDialogFragment.class.getName().equals(classNameToShow)) {
                new UpdateDialogFragment().show(getSupportFragmentManager(), UpdateDialogFragment.class.getName());
            } else if (TetheringDialogFragment.class.getName().equals(classNameToShow)) {
                new TetheringDialogFragment().show(getSupportFragmentManager(), TetheringDialogFragment.class.getName());
            } else if (NotificationDialogFragment.class.getName().equals(classNameToShow)) {
                // An unknown name leaves the activity with only its hidden view.
                new NotificationDialogFragment().show(getSupportFragmentManager(), NotificationDialogFragment.class.getName());
            }

        }
    }
}
