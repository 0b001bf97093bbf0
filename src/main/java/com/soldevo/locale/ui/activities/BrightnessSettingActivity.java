/*
 * Lets the user pick a brightness setting, either automatic or a manual percentage, and returns it
 * as a result bundle with a blurb. The seek bar runs from 0 to 10 in steps of 10 percent; spinner
 * position 0 means automatic and 1 means manual. On first creation the values come from the
 * incoming bundle extra or from the current system brightness. On devices without a light sensor
 * the spinner is forced to manual and hidden. finish writes the result unless dontSave is set.
 */
package com.soldevo.locale.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldevo.locale.LocaleTitles;
import com.soldevo.locale.R;
import com.soldevo.locale.bundle.BundleKeys;
import com.soldevo.locale.ui.components.StringResourceAdapter;
import com.soldevo.locale.util.FeatureChecks;

import java.lang.reflect.Method;

/**
 * This is the Activity where the user edits their setting
 */
public final class BrightnessSettingActivity extends LocaleActivityHolder.LocaleActivity
{
    /**
     * Class name for logging.
     */
    static final String TAG = BrightnessSettingActivity.class.getSimpleName();

    /*
     * Applies a seek bar position (0 to 10) to the brightness of this window
     */
    private void applyBrightness(final int progress)
    {
        final WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Maps progress 0 to 10 onto window brightness: 0 gives 0.11764706, 5 gives about 0.5588
        // and 10 gives 1.0.
        attributes.screenBrightness = progress / 10.0F * 0.88235295F + 0.11764706F;
        getWindow().setAttributes(attributes);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_brightness);

        setTitle(LocaleTitles.buildTitle(getApplicationContext(), getIntent(), getString(R.string.brightness_name)));

        final SeekBar brightnessSeekBar = (SeekBar) findViewById(android.R.id.progress);
        final Spinner controlSpinner = (Spinner) findViewById(R.id.spinner);

        // The percent conversions below assume this range of 0 to 10.
        brightnessSeekBar.setMax(10);
        brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this));

        final int[] objects = new int[] { R.string.brightness_auto, R.string.brightness_manual };
        controlSpinner.setAdapter(new StringResourceAdapter(getApplicationContext(), objects, null));
        controlSpinner.setOnItemSelectedListener(new BrightnessSpinnerListener(this, controlSpinner));

        if(savedInstanceState == null)
        {
            int brightnessPercent;
            boolean controlMode = true;
            /*
             * Initialize based on the intent Bundle, if present. Otherwise initialize to defaults
             */
            final Bundle passedBundle = this.getIntent().getExtras().getBundle("com.soldevo.locale.intent.extra.BUNDLE");
            if(passedBundle != null)
            {
                // A bundle without the key counts as automatic; a missing percent falls back to
                // the current system brightness.
                controlMode = passedBundle.getBoolean(BundleKeys.AUTO_BRIGHTNESS, true);
                brightnessPercent = passedBundle.getInt(BundleKeys.BRIGHTNESS_PERCENT, getScreenBrightnessPercent());
            }
            else
            {
                // The default content is the current system brightness
                brightnessPercent = getScreenBrightnessPercent();
            }

            controlSpinner.setSelection(controlMode ? 0 : 1);
            // Converts percent to progress with rounding: 45 percent gives 4.5, which rounds to 5.
            brightnessSeekBar.setProgress(Math.round((brightnessPercent / 100f) * brightnessSeekBar.getMax()));
        }

        // hasSystemFeature is called by reflection, and any failure there is rethrown as a
        // RuntimeException.
        if (FeatureChecks.isEclairOrNewer())
        {
            try
            {
                final Method hasSystemFeature = PackageManager.class.getMethod("hasSystemFeature", String.class);
                final Object hasLight = hasSystemFeature.invoke(getPackageManager(), PackageManager.FEATURE_SENSOR_LIGHT);
                if (!(Boolean) hasLight)
                {
                    // Without a light sensor, automatic mode is unavailable, so manual is selected
                    // and the spinner is hidden.
                    controlSpinner.setSelection(1);
                    controlSpinner.setVisibility(View.GONE);
                }
            }
            catch (final Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        else
        {
            final SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Older devices check for a light sensor by listing the sensors of that type.
            if(sensorManager.getSensorList(Sensor.TYPE_LIGHT).isEmpty())
            {
                controlSpinner.setSelection(1);
                controlSpinner.setVisibility(View.GONE);
            }
        }

        final TextView summaryView = (TextView) findViewById(android.R.id.summary);
        // Shows the starting percent as progress times 10, so progress 5 gives 50.
        summaryView.setText(getString(R.string.brightness_blurb, Integer.valueOf(Math.round((brightnessSeekBar.getProgress() / 10f) * 100))));
    }

    private int getScreenBrightnessPercent()
    {
        try
        {
            // System brightness from 0 to 255 becomes a percent: 128 gives 50.2, which rounds to
            // 50.
            return Math.round((android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f) * 100);
        }
        catch (final Settings.SettingNotFoundException e)
        {
            // With no stored setting, full brightness is assumed.
            return 100;
        }
    }

    @Override
    public final void finish()
    {
        // dontSave comes from the parent activity; when it is true, no result is set here.
        if (!dontSave)
        {
            // build the result bundle
            final Spinner controlSpinner = (Spinner) findViewById(R.id.spinner);
            final SeekBar brightnessSeekBar = (SeekBar) findViewById(android.R.id.progress);

            // Automatic mode stores only the flag, with no percent.
            if (controlSpinner.getSelectedItemPosition() == 0)
            {
                final Intent response = new Intent();
                Bundle resultBundle = new Bundle();
                resultBundle.putBoolean(BundleKeys.AUTO_BRIGHTNESS, true);

                response.putExtra("com.soldevo.locale.intent.extra.BUNDLE", resultBundle);
                response.putExtra("com.soldevo.locale.intent.extra.BLURB", getString(R.string.brightness_auto));
                setResult(RESULT_OK, response);
            }
            else
            {
                final Intent response = new Intent();
                Bundle resultBundle = new Bundle();
                resultBundle.putBoolean(BundleKeys.AUTO_BRIGHTNESS, false);
                // Progress 7 is stored as 70 and also shown as 70 in the blurb.
                resultBundle.putInt(BundleKeys.BRIGHTNESS_PERCENT, Math.round((brightnessSeekBar.getProgress() / 10f) * 100));
                response.putExtra("com.soldevo.locale.intent.extra.BUNDLE", resultBundle);
                response.putExtra("com.soldevo.locale.intent.extra.BLURB", getString(R.string.brightness_blurb, Integer.valueOf(Math.round((brightnessSeekBar.getProgress() / 10f) * 100))));
                setResult(RESULT_OK, response);
            }
        }

        // setResult runs before super.finish, so the result goes with this activity's close.
        super.finish();
    }
}
