/*
 * Edits a battery-level condition: a spinner chooses above or below, and a seek bar picks a
 * percentage in steps of 5. onCreateView binds the three views. onViewCreated sets the bar's range
 * and listener and, on first creation only, loads the validated intent bundle. writeToIntent
 * converts the selection back into a type code, a level and a blurb. onProgressChanged keeps the
 * summary text current and keeps the thumb off both ends.
 */
package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Fragment to edit the battery level. This fragment is used by the condition
 * editing Activity to get user input.
 */
public final class BatteryLevelFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, PluginConfiguration {

	private Spinner        spinner     = null;
	private SeekBar        seekBar     = null;
	private TextView       summaryText = null;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_activity_edit_battery_level, container, false);

		seekBar = (SeekBar) view.findViewById(R.id.progress1);
		spinner = (Spinner) view.findViewById(R.id.spinner);
		summaryText = (TextView) view.findViewById(R.id.text1);

		return view;
	}

	@Override
	public final void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Progress runs from 0 to 20, and each step is 5 percent, so the level is progress × 5.
		seekBar.setMax(20);
		// The listener is attached before setProgress below, so the initial value also fills the
		// summary text.
		seekBar.setOnSeekBarChangeListener(this);

		if (null == savedInstanceState) {
			final Bundle bundle = getActivity().getIntent().getBundleExtra(
					"com.soldevo.locale.intent.extra.BUNDLE");

			if (null != bundle) {
				final PluginComponent bundleManager = com.soldevo.locale.conditions.BatteryConditionFactory
						.getInstance(getActivity().getPackageName(), com.soldevo.locale.ui.activities.BatteryConditionActivity.class.getName());

				try {
					bundleManager.checkBundle(bundle);
				} catch (BundleException e) {
					throw new IllegalArgumentException(e);
				}

				// Type 1 means above and type 0 means below. A stored level of 37 becomes round(37
				// / 100 × 20) = 7, which is later saved back as 35. A missing level defaults to
				// 50, which becomes 10.
				if (1 == bundle.getInt("com.soldevo.locale.condition.battery.extra.INT_TYPE")) {

					spinner.setSelection(LocaleHelper.getTypedArrayIndex(getActivity()
							.getApplicationContext(), R.array.battery_level_states,
							R.string.battery_above), false);

					seekBar.setProgress(Math.round(bundle.getInt(
							"com.soldevo.locale.condition.battery.extra.INT_LEVEL", 50) / 100.0f * 20f));
				} else if (bundle.getInt("com.soldevo.locale.condition.battery.extra.INT_TYPE") == 0) {
					spinner.setSelection(LocaleHelper.getTypedArrayIndex(getActivity()
							.getApplicationContext(), R.array.battery_level_states,
							R.string.battery_below), false);

					seekBar.setProgress(Math.round(bundle.getInt(
							"com.soldevo.locale.condition.battery.extra.INT_LEVEL", 50) / 100.0f * 20f));

				} else {
					// Any other type leaves the spinner unchanged and starts the bar at 4, which
					// is 20 percent.
					seekBar.setProgress(4);
				}
			} else {
				seekBar.setProgress(4);
			}

		}

	}

	@Override
	public final boolean writeToIntent(final Intent intent) {
		boolean rVal = true;
		if (AdapterView.INVALID_POSITION != spinner.getSelectedItemPosition()) {

			final int typeStringId = LocaleHelper.getTypedResourceId(getActivity()
					.getApplicationContext(), R.array.battery_level_states,
					spinner.getSelectedItemPosition());

			final Bundle bundle = new Bundle();

			// Progress 7 gives round(7 / 20 × 100) = 35.
			final int level = Math.round(seekBar.getProgress() / 20.0f * 100.0f);

			if (typeStringId == R.string.battery_above) {
				bundle.putInt("com.soldevo.locale.condition.battery.extra.INT_TYPE", 1);
				intent.putExtra("com.soldevo.locale.intent.extra.BLURB",
						getString(R.string.battery_above_percent, level));
			} else if (typeStringId == R.string.battery_below) {
				bundle.putInt("com.soldevo.locale.condition.battery.extra.INT_TYPE", 0);
				intent.putExtra("com.soldevo.locale.intent.extra.BLURB",
						getString(R.string.battery_below_percent, level));

			} else {
				throw new AssertionError();
			}

			// The level is stored for both directions.
			bundle.putInt("com.soldevo.locale.condition.battery.extra.INT_LEVEL", level);
			intent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle);
		} else {
			rVal = false;
		}

		return rVal;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, final int progress,
			final boolean fromUser) {

		// The text is computed before the clamp below. The clamp's setProgress call re-enters this
		// method and rewrites the text as 5 or 95.
		final int finalValue = Math.round(progress / 20.0f * 100.0f);

		summaryText.setText(getString(R.string.battery_level_summary, finalValue));

		// Keeps progress within 1 to 19, so the saved level is always between 5 and 95.
		if (0 == progress) {
			seekBar.setProgress(1);
		} else if (20 == progress) {
			seekBar.setProgress(19);
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
		/*
		 * Intentionally blank. This method is inherent to the OnSeekBarChangeListener.
		 */

	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
		/*
		 * Intentionally blank. This method is inherent to the OnSeekBarChangeListener.
		 */

	}

}
