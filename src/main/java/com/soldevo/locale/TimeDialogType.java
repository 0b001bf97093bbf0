package com.soldevo.locale;

/**
 * Enum of time dialogs.
 */
public enum TimeDialogType
{
    /**
     * A {@link android.support.v4.app.DialogFragment} for picking the start time.
     */
    DIALOG_START,

    /**
     * A {@link android.support.v4.app.DialogFragment} for picking the end time.
     */
    DIALOG_END,

    /**
     * A {@link android.support.v4.app.DialogFragment} for picking the repeating days.
     */
    DIALOG_REPEATS;
}
