/*
 * Main screen. On first creation it adds a survey fragment, the situation list and a rating
 * fragment with no container, and on every creation it starts loaders 0 and 1. A beta build on a
 * device whose signature is not known shows a toast with a support address, reports it and closes.
 * The options menu opens a store search for plug-ins or the support screen. Each resume calls
 * SituationService.sendUpdateBroadcast, and leaving the screen notifies the situation list through
 * its Callback.
 */
package com.soldevo.locale.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.Callback;
import com.soldevo.locale.HomeFragmentsLoaderCallbacks;
import com.soldevo.locale.HomeRatingFragment;
import com.soldevo.locale.HomeSurveyFragment;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;
import com.soldevo.locale.InstallationLoaderCallbacks;
import com.soldevo.locale.SituationListFragment;
import com.soldevo.locale.analytics.ExceptionService;
import com.soldevo.locale.service.SituationService;

public final class LocaleHomeActivity extends
        AbstractPluginActivity {
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.clearCorruptExtras(getIntent());
        LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra(
                "com.soldevo.locale.intent.extra.BUNDLE"));
        LocaleHelper.bundleToString(getIntent().getExtras());

        setContentView(R.layout.activity_locale_home);

        // Only on first creation; on recreation the fragments are restored, and adding them again
        // would create duplicates.
        if (null == savedInstanceState) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(
                            R.id.fragment_rating,
                            new HomeSurveyFragment(),
                            HomeSurveyFragment.class.getName())
                    .add(
                            R.id.fragment_frame,
                            new SituationListFragment(),
                            SituationListFragment.class.getName())
                    .add(
                            new HomeRatingFragment(),
                            HomeRatingFragment.class.getName()).commit();
        }

        // Loaders are initialised on every creation; initLoader reuses an existing loader with the
        // same id, so recreation reconnects to it rather than starting a new one.
        getSupportLoaderManager().initLoader(0, null,
                new HomeFragmentsLoaderCallbacks(this, (byte) 0));
        getSupportLoaderManager().initLoader(1, null,
                new InstallationLoaderCallbacks(this, (byte) 0));

        /*
         * Only show whitelist warnings in beta
         */

        /*
         * Inform the user that beta isn't whitelisted and that they might want
         * to contact support
         */
        if (PluginUtils.isBeta(getApplicationContext())
                && !PluginUtils.isKnownSignature(getApplicationContext())) {
            // The toast uses the application context, so it can still show after finish below
            // closes the activity.
            Toast.makeText(getApplicationContext(),
                    getString(com.soldevo.locale.R.string.home_toast_whitelist_format,
                            getString(R.string.support_email_address)),
                    Toast.LENGTH_LONG).show();

            {
                ExceptionService.reportMessage(getApplicationContext(),
                        "Non-whitelisted device");
            }
            // finish is called after the fragments and loaders above have already been set up in
            // this same onCreate.
            finish();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public final boolean onMenuItemSelected(final int featureId,
            final MenuItem item) {
        switch (item.getItemId()) {

        case R.id.menu_plugins: {
            if (null != tracker) {
                tracker.trackView("Home: Get Plug-ins");
            }
            // If no app handles the market: URI, the ActivityNotFoundException is caught and a
            // short toast is shown instead.
            try {
                /*
                 * Attempt to open via Google Play
                 */
                startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=\"Locale%20plug-in\""))
                                .addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(
                        getApplicationContext(),
                        com.soldevo.locale.R.string.soldevo_locale_application_not_available,
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        // This case has no return, so after SupportActivity is started control reaches the
        // superclass call below.
        case R.id.menu_support: {
            startActivity(new Intent(getApplicationContext(),
                    SupportActivity.class));
        }
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected final void onResume() {
        super.onResume();

        // Called on every resume with true as the last argument, whereas EditSituationActivity
        // passes false.
        SituationService.sendUpdateBroadcast(getApplicationContext(), null,
                true);
    }

    @Override
    protected final void onUserLeaveHint() {
        super.onUserLeaveHint();

        // The list fragment is found by its class-name tag and is cast to Callback, so it must
        // implement that interface or the cast throws ClassCastException.
        final Fragment homeListFragment = getSupportFragmentManager()
                .findFragmentByTag(SituationListFragment.class.getName());
        if (null != homeListFragment) {
            ((Callback) homeListFragment)
                    .call();
        }
    }
}
