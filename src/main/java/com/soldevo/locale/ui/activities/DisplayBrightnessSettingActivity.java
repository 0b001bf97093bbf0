/*
 * Lets the user choose automatic or manual display brightness, and previews the manual level on
 * this activity's window while editing. A spinner picks the mode and a 0 to 10 seek bar picks the
 * level in steps of ten percent; onItemSelected and onProgressChanged keep the seek pane, the
 * summary text and the window brightness in step with them. onCreate seeds both controls from the
 * forwarded bundle on first creation. finish turns the current state into a bundle holding the
 * auto flag and, in manual mode only, a 0 to 100 percent value.
 */
package com.soldevo.locale.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.DisplayBrightnessSetting;
import com.soldevo.locale.LocaleApplication;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;

/**
 * Activity for setting the display brightness.
 */
public final class DisplayBrightnessSettingActivity extends AbstractPluginActivity implements
        SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Position 0 is automatic and position 1 is manual, matching the two-entry adapter built in
     * onCreate.
     */
    private Spinner modeSpinner = null;

    private View seekPane = null;

    private TextView summaryText = null;

    /**
     * Converts a 0 to 10 seek bar step into a window brightness; for example step 5 gives 0.5 *
     * 0.92156863 + 0.078431375, about 0.539, while step 0 gives about 0.078 and step 10 gives 1.0.
     */
    private void setScreenBrightness(final int progress) {
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        final float brightness = progress / 10.0f;
        // Maps the progress onto the range from 20/255 to full brightness
        layoutParams.screenBrightness = brightness * 0.92156863f + 0.078431375f;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public final void finish() {
        /*
         * Save the state
         */
        if (!dontSave) {
            final SeekBar seekBar = (SeekBar) findViewById(R.id.progress1);

            // Automatic mode stores only the flag; whatever step the seek bar shows is dropped.
            if (0 == modeSpinner.getSelectedItemPosition()) {
                final Intent result = new Intent();
                final Bundle bundle = new Bundle();
                bundle.putBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS", true);
                result.putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle);
                result.putExtra("com.soldevo.locale.intent.extra.BLURB", getString(R.string.brightness_auto));

                setResult(Activity.RESULT_OK, result);
            } else {
                final Intent result = new Intent();
                final Bundle bundle = new Bundle();
                bundle.putBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS", false);
                // The percent is step / 10 * 100 rounded, so the stored value is always a multiple
                // of ten; for example step 7 stores 70.
                bundle.putInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS",
                        Math.round(seekBar.getProgress() / 10.0f * 100.0f));

                result.putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle);
                result.putExtra("com.soldevo.locale.intent.extra.BLURB", getString(R.string.brightness_blurb,
                        Math.round(seekBar.getProgress() / 10.0f * 100.0f)));

                setResult(Activity.RESULT_OK, result);
            }
        }

        super.finish();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Remove corrupt extras before the Intent extras are read.
         */
        LocaleHelper.clearCorruptExtras(getIntent());
        LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

        setContentView(R.layout.activity_edit_brightness);

        /*
         * Use the app name as title on Honeycomb or later, otherwise the breadcrumb title.
         */
        setTitle(PluginUtils.isHoneycombOrLater() ? getString(R.string.app_name) :
                LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(), getString(R.string.brightness_name)));

        modeSpinner = (Spinner) findViewById(R.id.spinner);
        seekPane = findViewById(R.id.seek_pane);
        summaryText = (TextView) findViewById(R.id.summary);

        final SeekBar seekBar = (SeekBar) findViewById(R.id.progress1);
        // Ten steps of ten percent each; every conversion in this class multiplies or divides by
        // this 10.
        seekBar.setMax(10);
        seekBar.setOnSeekBarChangeListener(this);

        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1,
                        new String[] { getString(R.string.brightness_auto),
                                getString(R.string.brightness_manual) });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapter);
        modeSpinner.setOnItemSelectedListener(this);

        if (savedInstanceState == null) {
            boolean autoBrightness = false;
            // A new setting starts in manual mode at 80 percent, which puts the seek bar on step
            // 8.
            int brightness = 80;

            /*
             * If being invoked from an intent, apply that input
             */
            final Bundle forwardedBundle = getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
            if (null != forwardedBundle) {
                final DisplayBrightnessSetting bundleManager =
                        DisplayBrightnessSetting.getInstance(getPackageName());

                try {
                    bundleManager.checkBundle(forwardedBundle);
                } catch (BundleException exception) {
                    throw new RuntimeException(exception);
                }

                autoBrightness = forwardedBundle.getBoolean("com.soldevo.locale.setting.display_brightness.extra.BOOLEAN_AUTOBRIGHTNESS");

                // The same 80 default applies when the key is missing from a bundle that passed
                // the check.
                brightness = forwardedBundle.getInt("com.soldevo.locale.setting.display_brightness.extra.INT_BRIGHTNESS", 80);
            }

            modeSpinner.setSelection(autoBrightness ? 0 : 1);
            // Percent back to step: 75 gives round(7.5) = 8 and 74 gives 7, so values between tens
            // snap to the nearest step.
            seekBar.setProgress(Math.round((brightness / 100.0f) * 10));
        }

        // Runs after the forwarded or restored choice, so on a device without the light-sensor
        // feature it overrides an automatic setting.
        if (!getPackageManager().hasSystemFeature("android.hardware.sensor.light")) { //$NON-NLS-1$
            /*
             * Without a light sensor only manual brightness is offered
             */
            modeSpinner.setSelection(1);
            modeSpinner.setVisibility(View.GONE);
        }

        // Covers the cases where no progress callback fired, such as a recreated activity or a
        // starting step of 0, because setProgress does not report an unchanged value.
        summaryText.setText(getString(R.string.brightness_blurb,
                Math.round(seekBar.getProgress() / 10.0f * 100.0f)));

        // The note is shown when the cached generic configuration holds false under this key; a
        // missing key counts as true and keeps the note hidden.
        if (!LocaleApplication.getCache(getApplicationContext()).getConfiguration().genericConfig.getBoolean("VhsMwl9gyn3OPkUG8vqTQRP1d", true)) { //$NON-NLS-1$
            findViewById(R.id.brightness_note).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemSelected(final AdapterView parent, final View view, final int position,
            final long id) {
        // The adapter has only two entries, so any other position reaches the assertion.
        switch (position) {
            case 0: {
                seekPane.setVisibility(View.GONE);
                summaryText.setVisibility(View.GONE);

                /*
                 * Let the window use the default screen brightness
                 */

                final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.screenBrightness = -1.0f;
                getWindow().setAttributes(layoutParams);

                break;
            }
            case 1: {
                seekPane.setVisibility(View.VISIBLE);
                summaryText.setVisibility(View.VISIBLE);

                final SeekBar seekBar = (SeekBar) findViewById(R.id.progress1);
                // Switching to manual previews the current step on the window at once.
                setScreenBrightness(seekBar.getProgress());
                break;
            }
            default: {
                throw new AssertionError("Fell through switch statement"); //$NON-NLS-1$
            }
        }

    }

    @Override
    public final void onNothingSelected(final AdapterView parent) {
        // Do nothing
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress,
            final boolean fromUser) {
        summaryText.setText(getString(R.string.brightness_blurb,
                Math.round(progress / 10.0f * 100.0f)));
        // The window preview follows the bar only in manual mode; in automatic mode only the
        // summary text changes, for example step 3 shows 30.
        if (1 == modeSpinner.getSelectedItemPosition()) {
            setScreenBrightness(progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
        // Do nothing
    }
}
