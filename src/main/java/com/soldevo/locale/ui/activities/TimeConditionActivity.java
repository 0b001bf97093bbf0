package com.soldevo.locale.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.R;
import com.soldevo.locale.DaysOfWeekDialogFragment;
import com.soldevo.locale.TimeCondition;
import com.soldevo.locale.TimePickerDialogFragment;
import com.soldevo.locale.TimeDialogType;

import java.util.Arrays;

public final class TimeConditionActivity extends AbstractPluginActivity implements View.OnClickListener
{
    /**
     * Start time in milliseconds since midnight.
     * <p>
     * Type: {@code int}.
     */
    private int            mStartTime  = 0;

    /**
     * End time in milliseconds since midnight.
     * <p>
     * Type: {@code int}.
     */
    private int            mEndTime    = 0;

    /**
     * Days which should be tested.
     * <p>
     * Type: {@code boolean[]}.
     */
    private boolean[]      mRepeatDays = null;

    /**
     *
     * @param time Time in milliseconds since midnight.
     * @return The hour of the day the input time is in.
     */
    public static int millisToHourOfDay(final int time)
    {
        // Subtracts the minutes from the total minutes, then divides by 60. For example, 5400000
        // ms is 90 minutes; 90 - 30 = 60, and 60 / 60 = 1 hour.
        return (int)(time / 60000L - computeMinutes(time)) / 60;
    }

    /**
     *
     * @param time Time in milliseconds since midnight.
     * @return The minute within the hour of the input time.
     */
    public static int millisToMinuteOfHour(final int time)
    {
        return computeMinutes(time);
    }

    /**
     *
     * @param time Time in milliseconds since midnight.
     * @return The minute within the hour of the input time.
     */
    private static int computeMinutes(final int time)
    {
        // Total minutes modulo 60. For example, 5400000 ms is 90 minutes, and 90 % 60 = 30.
        return (int)(time / 60000L) % 60;
    }
    
    public static int getStartMillis(final TimeConditionActivity activity)
    {
        return activity.mStartTime;
    }
    
    public static int getEndMillis(final TimeConditionActivity activity)
    {
        return activity.mEndTime;
    }
    
    /**
     * This setter and the next two store a value and return it unchanged.
     */
    public static int setStartMillis(final TimeConditionActivity activity, int startTime)
    {
        activity.mStartTime = startTime;
        return startTime;
    }
    
    public static int setEndMillis(final TimeConditionActivity activity, int endTime)
    {
        activity.mEndTime = endTime;
        return endTime;
    }
    
    public static boolean[] setDays(final TimeConditionActivity activity, boolean[] days)
    {
        activity.mRepeatDays = days;
        return days;
    }
    
	@Override
	protected final void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// These keys are the same ones written in onSaveInstanceState and read from the plug-in
		// bundle in onCreate.
		mStartTime = savedInstanceState.getInt("com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT");
		mEndTime = savedInstanceState.getInt("com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT");
		mRepeatDays = savedInstanceState.getBooleanArray("com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS");
	}

	@Override
	protected final void onResume()
	{
		// Button labels are refreshed on every resume from the current fields, so they pick up
		// values set while paused.
		super.onResume();

		((Button) findViewById(R.id.edit_condition_time_start)).setText(TimeCondition.formatTimeOfDay(getApplicationContext(), mStartTime));
		((Button) findViewById(R.id.edit_condition_time_stop)).setText(TimeCondition.formatTimeOfDay(getApplicationContext(), mEndTime));
		((Button) findViewById(R.id.edit_condition_time_repeats)).setText(TimeCondition.formatDays(mRepeatDays));
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT", mStartTime);
		outState.putInt("com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT", mEndTime);
		outState.putBooleanArray("com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS", mRepeatDays);

		return;
	}

	@Override
	public final void finish()
	{
		if (!dontSave)
		{
			/*
			 * Only return a result if at least one day of the week is selected.
			 */
			boolean dayIsSelected = false;

			// The loop assumes mRepeatDays is non-null and has at least 7 entries. Otherwise it
			// throws.
			for (int index = 0; index <= 6; index++)
			{
				if (mRepeatDays[index])
				{
					dayIsSelected = true;
					break;
				}
			}

			if (dayIsSelected)
			{
				final Intent returnIntent = new Intent();

				final Bundle resultBundle =
						TimeCondition.createArguments(mRepeatDays, mStartTime, mEndTime);

				returnIntent.putExtra(
						"com.soldevo.locale.intent.extra.BLURB",
						TimeCondition.describe(getApplicationContext(), resultBundle));

				returnIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", resultBundle);

				setResult(RESULT_OK, returnIntent);
			}
			else
			{
				// When no day is selected, the edit is cancelled rather than saved.
				setResult(RESULT_CANCELED);
			}
		}
		
		super.finish();
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Scrubbing runs before any extra is read from the intent.
		LocaleHelper.clearCorruptExtras(getIntent());
		LocaleHelper.clearCorruptBundle(getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));
		
		setContentView(R.layout.activity_edit_time);

		setTitle(PluginUtils.isHoneycombOrLater()
				? getString(R.string.app_name)
				: LocaleHelper.getBreadcrumbTitle(getApplicationContext(), getIntent(),
						getString(R.string.time_name)));

		final Button startButton = (Button) findViewById(R.id.edit_condition_time_start);
		final Button stopButton = (Button) findViewById(R.id.edit_condition_time_stop);
		final Button repeatButton = (Button) findViewById(R.id.edit_condition_time_repeats);

		startButton.setOnClickListener(this);

		stopButton.setOnClickListener(this);

		repeatButton.setOnClickListener(this);

		if (null == savedInstanceState)
		{
			/*
			 * If savedInstanceState is null, set defaults. If it is not null,
			 * then do not set defaults because they will be restored in
			 * onRestoreInstanceState(Bundle).
			 */

			final Bundle intentBundle = getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
			if (null == intentBundle)
			{
				/*
				 * Default start time is 12am, or midnight
				 */
				mStartTime = 0;
				/*
				 * Default end time is 1am
				 */
				mEndTime = 3600000;

				/*
				 * Default repeat days is all days of the week
				 */
				mRepeatDays = new boolean[7];
				Arrays.fill(mRepeatDays, true);
			}
			else
			{
				/*
				 * Extract the configuration from the Bundle.
				 */
				final TimeCondition condition = TimeCondition.getInstance(getApplicationContext()
						.getPackageName());

				try
				{
					condition.checkBundle(intentBundle);
				}
				catch (final BundleException e)
				{
					// A bundle that fails validation is fatal, so the activity crashes rather than
					// editing bad data.
					throw new RuntimeException(e);
				}

				mStartTime = intentBundle.getInt("com.soldevo.locale.condition.time.extra.INT_START_MILLIS_SINCE_MIDNIGHT");
				mEndTime = intentBundle.getInt("com.soldevo.locale.condition.time.extra.INT_END_MILLIS_SINCE_MIDNIGHT");
				mRepeatDays = intentBundle.getBooleanArray("com.soldevo.locale.condition.time.extra.BOOLEAN_ARRAY_DAYS");
			}
		}
	}
	
	@Override
	public final void onClick(final View view)
	{
		final int viewId = view.getId();
		
		if (R.id.edit_condition_time_start == viewId)
		{
			/*
			 * Show the dialog!
			 */
			if (null == getSupportFragmentManager().findFragmentByTag(TimeDialogType.DIALOG_START.name()))
			{
				new TimePickerDialogFragment().show(getSupportFragmentManager(), TimeDialogType.DIALOG_START.name());
			}
			
		}
		else if (R.id.edit_condition_time_stop == viewId)
		{
			if (null == getSupportFragmentManager().findFragmentByTag(TimeDialogType.DIALOG_END.name()))
			{
				new TimePickerDialogFragment().show(getSupportFragmentManager(), TimeDialogType.DIALOG_END.name());
			}
		}
		else if (R.id.edit_condition_time_repeats == viewId)
		{
			if (null == getSupportFragmentManager().findFragmentByTag(TimeDialogType.DIALOG_REPEATS.name()))
			{
				/*
				 * The dialog gets its own copy of the array.
				 */
				final boolean[] repeatDaysCopy =
						new boolean[mRepeatDays.length];
				System
						.arraycopy(
								/* src */mRepeatDays, 
								/* srcPos */0,
								/* dest */repeatDaysCopy,
								/* destPos */0,
								/* length */mRepeatDays.length);
				
				DaysOfWeekDialogFragment.newInstance(repeatDaysCopy).show(getSupportFragmentManager(), TimeDialogType.DIALOG_REPEATS.name());
			}
		}
	}
}
