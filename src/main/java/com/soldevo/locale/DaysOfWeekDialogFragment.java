/*
 * Shows a multi-choice dialog that lists the seven weekdays by their localized long names,
 * starting from the locale's first day of the week, and passes the chosen days back to
 * TimeConditionActivity. The days live in selectedDays, a seven-entry array where index 0 is
 * Sunday. It comes from the fragment arguments on first creation and from saved state after
 * recreation. Dialog rows are mapped onto that array through firstDayOffset. Each toggle writes
 * straight into the array, and the Set button pushes it to the activity and relabels the repeat
 * button.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.widget.Button;

import com.soldevo.locale.ui.activities.TimeConditionActivity;

import java.util.Calendar;

public final class DaysOfWeekDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener
{
    /**
     * The same key is used for the arguments and for the saved state, so onCreate reads either
     * source in the same way.
     */
    private static final String EXTRA_BOOLEAN_ARRAY_SELECTED_DAYS = DaysOfWeekDialogFragment.class.getName() + ".extra.BOOLEAN_ARRAY_SELECTED_DAYS"; //$NON-NLS-1$

    private boolean[] selectedDays = null;

    /**
     * Represents the value of {@link Calendar#getFirstDayOfWeek()}, but given in the range 0 - 6
     */
    private final int firstDayOffset;

    public DaysOfWeekDialogFragment()
    {
        super();

        // Calendar.SUNDAY is 1, so a Sunday-first locale gives 0 and a Monday-first locale gives
        // 1.
        firstDayOffset = Calendar.getInstance().getFirstDayOfWeek() - 1;
    }

    /**
     * @param days The selected days. Must be length 7.
     */
    public static DaysOfWeekDialogFragment newInstance(final boolean[] days)
    {
        final DaysOfWeekDialogFragment f = new DaysOfWeekDialogFragment();

        final Bundle args = new Bundle();
        args.putBooleanArray(EXTRA_BOOLEAN_ARRAY_SELECTED_DAYS, days);

        f.setArguments(args);

        return f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(Bundle inputs)
    {
        super.onCreate(inputs);

        // With no saved state this is the first creation and the array comes from newInstance.
        // After recreation it comes from onSaveInstanceState, so toggles made earlier are kept.
        if (null == inputs)
        {
            inputs = getArguments();
            selectedDays = inputs.getBooleanArray(EXTRA_BOOLEAN_ARRAY_SELECTED_DAYS);
        }
        else
        {
            selectedDays = inputs.getBooleanArray(EXTRA_BOOLEAN_ARRAY_SELECTED_DAYS);
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.time_repeat);
        builder.setPositiveButton(R.string.time_dialog_button_set, this);
        builder.setNegativeButton(android.R.string.cancel, null);

        /*
         * Localize the day names
         */
        final String[] items = new String[7];

        for (int i = 0; i < 7; i++)
        {
            // Row i shows Calendar day (i + offset) % 7 + 1. With offset 1, row 0 is day 2
            // (Monday) and row 6 is (6+1)%7+1 = 1 (Sunday).
            items[i] = DateUtils.getDayOfWeekString((i + firstDayOffset) % 7 + 1, DateUtils.LENGTH_LONG);
        }

        /*
         * Keep in mind the days must be offset accordingly.
         */

        final boolean[] checkedItems = new boolean[selectedDays.length];
        for (int i = 0; i < selectedDays.length; i++)
        {
            // This is the same mapping without the +1, because selectedDays is zero-based from
            // Sunday. With offset 1, row 6 reads index 0.
            checkedItems[i] = selectedDays[(i + firstDayOffset) % 7];
        }

        builder.setMultiChoiceItems(items, checkedItems, this);

        return builder.create();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBooleanArray(EXTRA_BOOLEAN_ARRAY_SELECTED_DAYS, selectedDays);
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        // Only the Set button has a listener; Cancel passes null. So only Set hands the array to
        // the activity and refreshes the repeat button label.
        TimeConditionActivity.setDays((TimeConditionActivity) getActivity(), selectedDays);

        final Button daysButton = (Button) getActivity().findViewById(R.id.edit_condition_time_repeats);
        daysButton.setText(TimeCondition.formatDays(selectedDays));

    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which, final boolean isChecked)
    {
        // This uses the same row-to-index mapping as onCreateDialog, so a tick on row 0 in a
        // Monday-first locale sets index 1.
        selectedDays[(which + firstDayOffset) % 7] = isChecked;
    }
}
