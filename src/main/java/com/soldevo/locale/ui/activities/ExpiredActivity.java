/*
 * Shows an expiry dialog over a translucent activity whose own layout is empty and hidden.
 * onCreate refreshes ConditionChecker and shows the dialog. Each onResume starts CheckinService
 * with a forced update and, if CheckinPolicy no longer reports expiry, opens LauncherActivity and
 * finishes. A PreferenceChangeListener on the app's private preferences is registered in every
 * onResume and unregistered in the matching onPause. The dialog's text and buttons depend on
 * FeatureChecks.isTffStore.
 */
package com.soldevo.locale.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldevo.locale.R;
import com.soldevo.locale.checkin.CheckinPolicy;
import com.soldevo.locale.checkin.CheckinService;
import com.soldevo.locale.service.ConditionChecker;
import com.soldevo.locale.util.FeatureChecks;

/**
 * Informs the user with a dialog that their copy has expired.
 */
public final class ExpiredActivity extends Activity
{
    /**
     * Class name for logging.
     */
    static final String TAG = ExpiredActivity.class.getSimpleName();

    /**
     * Listener registered while the activity is resumed.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        ConditionChecker.refresh(getApplicationContext());

        /*
         * Set the content to an empty, hidden layout so that only the dialog is shown.
         */
        final LinearLayout emptyLayout = new LinearLayout(getApplicationContext());
        setContentView(emptyLayout);
        emptyLayout.setVisibility(View.GONE);

        // onCreateDialog ignores its id, so this builds the single expiry dialog.
        showDialog(0);
    }

    @Override
    protected final void onResume()
    {
        super.onResume();

        // The forced-update extra is sent on every resume.
        startService(new Intent(getApplicationContext(), CheckinService.class).putExtra(CheckinService.EXTRA_FORCE_UPDATE, true));

        // Even after finish is called, the listener below is still registered, and onPause removes
        // it.
        if (!CheckinPolicy.isExpired(getApplicationContext()))
        {
            /*
             * No longer expired, so go back to the launcher.
             */
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            finish();
        }

        // A new listener is made on each resume, so onPause must unregister this same instance
        // before the field is cleared.
        prefsListener = new PreferenceChangeListener(this);

        getSharedPreferences("com.soldevo.locale", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    protected final void onPause()
    {
        super.onPause();

        // Uses the same name and mode as the registration in onResume.
        getSharedPreferences("com.soldevo.locale", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsListener);
        prefsListener = null;
    }

    @Override
    protected final Dialog onCreateDialog(final int id)
    {
        final boolean showTffStore = FeatureChecks.isTffStore(getApplicationContext());

        final View content = LayoutInflater.from(ExpiredActivity.this).inflate(R.layout.soldevo_locale_dialog,
              null);

        final TextView primaryMessage =
                (TextView) content.findViewById(R.id.soldevo_locale_dialog_primary_message);

        // Both messages pick their string by the same store check.
        primaryMessage.setText(showTffStore ? R.string.dialog_expired_message_alert_tffstore:
                R.string.dialog_expired_message_alert_market);

        final TextView secondaryMessage =
                (TextView) content.findViewById(R.id.soldevo_locale_dialog_secondary_message);

        secondaryMessage.setText(showTffStore ? R.string.dialog_expired_message_informative_tffstore:
             R.string.dialog_expired_message_informative_market);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);
        builder.setTitle(R.string.dialog_expired_title);

        // One OK button in one case; install and cancel buttons otherwise.
        if (showTffStore)
        {
            builder.setNeutralButton(android.R.string.ok, new OkClickListener(ExpiredActivity.this));
        }
        else
        {
            builder.setPositiveButton(R.string.dialog_expired_button_install,
                  new InstallClickListener(ExpiredActivity.this));

            builder.setNegativeButton(android.R.string.cancel,
                  new CancelClickListener(ExpiredActivity.this));
        }

        // Dismissing with back goes to this listener rather than to any button listener.
        builder.setOnCancelListener(new DialogCancelListener(ExpiredActivity.this));

        return builder.create();
    }
}
