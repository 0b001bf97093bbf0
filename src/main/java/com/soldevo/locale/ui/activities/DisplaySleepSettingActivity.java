/*
 * Lets the user pick one display sleep timeout from a single-choice list and returns it to the
 * host as a result bundle plus a blurb. onCreate fills the list from one of two integer resource
 * arrays, chosen by whether the device reports the "com.google.android.tv" feature. On first
 * creation it checks the row whose value matches the incoming bundle's timeout. finish writes a
 * result only when saving is allowed and a row is checked, and onResume scrolls the checked row
 * into view. List positions map straight to array indexes, so both must keep the same order.
 */
package com.soldevo.locale.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soldevo.locale.BundleException;
import com.soldevo.locale.DisplaySleepSetting;
import com.soldevo.locale.DisplaySleepState;
import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;

import java.util.ArrayList;
import java.util.List;

public final class DisplaySleepSettingActivity extends
        AbstractPluginActivity {
    /**
     * Assigned in onCreate; finish and onResume read it, so they rely on onCreate having run
     * first.
     */
    private ListView sleepStateList = null;

    /*
     * Helper Methods
     */

    private static List buildSleepStates(final Context context) {
        final List states = new ArrayList();
        int[] timeouts;
        // This feature check must match the one in onCreate; if the two picked different arrays,
        // the restored check mark would land on the wrong row.
        if (context.getPackageManager()
                .hasSystemFeature("com.google.android.tv")) {
            timeouts = context.getResources().getIntArray(
                    R.array.display_sleep_states_tv);
        } else {
            timeouts = context.getResources().getIntArray(
                    R.array.display_sleep_states);
        }
        for (final int timeout : timeouts) {
            states.add(new DisplaySleepState(context, timeout));
        }
        return states;
    }

    @Override
    public final void finish() {
        // When dontSave is set or no row is checked (-1), this method calls no setResult and only
        // finishes.
        if (dontSave || -1 == sleepStateList.getCheckedItemPosition()) {
            // don't save
        } else {
            final DisplaySleepState selectedSleepState = (DisplaySleepState) sleepStateList
                    .getItemAtPosition(sleepStateList.getCheckedItemPosition());
            final Intent resultIntent = new Intent();

            final Bundle resultBundle = new Bundle();
            // The stored value is the raw integer from the resource array, the same value onCreate
            // later matches against.
            resultBundle
                    .putInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT",
                            selectedSleepState.timeout);
            resultIntent.putExtra(
                    "com.soldevo.locale.intent.extra.BUNDLE",
                    resultBundle);

            /*
             * The blurb is the concise status text to be displayed in the host
             * UI.
             */
            resultIntent.putExtra(
                    "com.soldevo.locale.intent.extra.BLURB",
                    selectedSleepState.toString());

            setResult(RESULT_OK, resultIntent);
        }

        super.finish();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Corrupt extras are dropped before any of them are read below.
        LocaleHelper.clearCorruptExtras(getIntent());
        LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra(
                "com.soldevo.locale.intent.extra.BUNDLE"));

        setContentView(R.layout.activity_edit_screen_timeout);

        setTitle(PluginUtils.isHoneycombOrLater() ? getString(R.string.app_name)
                : LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(),
                        getString(R.string.screen_timeout_name)));

        sleepStateList = (ListView) findViewById(R.id.list);
        sleepStateList.setAdapter(new ArrayAdapter(this,
                android.R.layout.simple_list_item_single_choice,
                android.R.id.text1,
                buildSleepStates(getApplicationContext())));

        // Only on first creation; after recreation the incoming bundle is not applied again.
        if (null == savedInstanceState) {
            final Bundle bundle = getIntent().getBundleExtra(
                    "com.soldevo.locale.intent.extra.BUNDLE");

            if (null != bundle) {
                final DisplaySleepSetting _setting = DisplaySleepSetting
                        .getInstance(getPackageName());

                try {
                    // An invalid bundle becomes an unchecked RuntimeException, so the activity
                    // crashes instead of opening with no selection.
                    _setting.checkBundle(bundle);
                } catch (final BundleException e) {
                    throw new RuntimeException(e);
                }

                final int timeout = bundle
                        .getInt("com.soldevo.locale.setting.display_sleep.extra.INT_SLEEP_TIMEOUT");

                final int[] stateTimes;
                if (getPackageManager().hasSystemFeature(
                        "com.google.android.tv")) {
                    stateTimes = getResources().getIntArray(
                            R.array.display_sleep_states_tv);
                } else {
                    stateTimes = getResources().getIntArray(
                            R.array.display_sleep_states);
                }

                // Every index whose value equals the saved timeout is marked checked; if no value
                // matches, no row is checked and finish saves nothing until the user picks one.
                for (int i = 0; i < stateTimes.length; i++) {
                    if (stateTimes[i] == timeout) {
                        sleepStateList.setItemChecked(i, true);
                    }
                }
            }
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();

        // Example: if row 3 is checked, setSelection(3) scrolls the list so that row is visible
        // when the screen returns.
        final int checked = sleepStateList.getCheckedItemPosition();
        if (-1 != checked) {
            sleepStateList.setSelection(checked);
        }
    }
}
