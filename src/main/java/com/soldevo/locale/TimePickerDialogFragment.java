/*
 * Shows a time picker for either the start or the end time of a time condition. The fragment's tag
 * decides which one: the DIALOG_START name means start, and any other tag means end. The picker
 * opens at the hour and minute taken from the matching millisecond value stored in
 * TimeConditionActivity, using the device's 24-hour setting. When the user sets a time, it
 * converts the choice back to milliseconds since midnight, stores it and relabels the matching
 * button.
 */
package com.soldevo.locale;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TimePicker;

import com.soldevo.locale.ui.activities.TimeConditionActivity;

public final class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final TimePickerDialog timeDialog;

        // Any tag other than the DIALOG_START name, including a null tag, is treated as the
        // end-time dialog.
        final boolean isStartTimeDialog = TimeDialogType.DIALOG_START.name().equals(getTag());

        final int hours = TimeConditionActivity
                .millisToHourOfDay(isStartTimeDialog ? TimeConditionActivity.getStartMillis((TimeConditionActivity) getActivity()) :
                        TimeConditionActivity.getEndMillis((TimeConditionActivity) getActivity()));

        final int minutes = TimeConditionActivity
                .millisToMinuteOfHour(isStartTimeDialog ? TimeConditionActivity.getStartMillis((TimeConditionActivity) getActivity()) :
                        TimeConditionActivity.getEndMillis((TimeConditionActivity) getActivity()));

        timeDialog = new TimePickerDialog(
                getActivity(),
                this,
                hours,
                minutes,
                DateFormat.is24HourFormat(getActivity().getApplicationContext()));

        return timeDialog;
    }

    @Override
    public final void onTimeSet(final TimePicker view, final int hourOfDay, final int minute)
    {
        final boolean isStartTimeDialog = TimeDialogType.DIALOG_START.name().equals(getTag());

        if (isStartTimeDialog)
        {
            // For 07:30 the stored value is 7×3600000 + 30×60000 = 27,000,000 ms.
            TimeConditionActivity.setStartMillis((TimeConditionActivity) getActivity(), (hourOfDay * 3600000) + (minute * 60000));

            final Button startTimeButton = (Button) ((TimeConditionActivity) getActivity()).findViewById(R.id.edit_condition_time_start);
            // The label is formatted from the value just stored rather than from the picker's
            // arguments, so it shows what the activity now holds.
            startTimeButton.setText(TimeCondition.formatTimeOfDay(getActivity().getApplicationContext(), TimeConditionActivity.getStartMillis((TimeConditionActivity) getActivity())));

        }
        else
        {
            // The end time uses the same conversion as the start time, stored through
            // setEndMillis.
            TimeConditionActivity.setEndMillis((TimeConditionActivity) getActivity(), (hourOfDay * 3600000) + (minute * 60000));

            final Button endTimeButton = (Button) ((TimeConditionActivity) getActivity()).findViewById(R.id.edit_condition_time_stop);
            endTimeButton.setText(TimeCondition.formatTimeOfDay(getActivity().getApplicationContext(), TimeConditionActivity.getEndMillis((TimeConditionActivity) getActivity())));
        }
    }
}
