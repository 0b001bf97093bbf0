package com.soldevo.locale;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

/**
 * Spinner adapter that labels each row from the account-name and calendar-name columns.
 */
final class CalendarSpinnerAdapter extends CursorListAdapter {
	/**
	 * Creates a new instance.
	 * 
	 * @param fragment
	 *            The fragment used to format the spinner text.
	 * @param context
	 *            Application context (for tests) or Activity context.
	 * @param from
	 *            The array of columns to bind.
	 * @param to
	 *            The array of view IDs for layout views, in the same order that
	 *            maps to the columns in {@code from}.
	 */
	CalendarSpinnerAdapter(final CalendarNameFragment fragment,
			final Context context, final String[] from,
			final int[] to) {
		// The platform's simple spinner item layout contains the text1 view that bindView writes
		// to.
		super(context, android.R.layout.simple_spinner_item, from, to);
		this.fragment = fragment;
	}

	@Override
	public final void bindView(final View view, final Cursor cursor) {
		final String accountName = cursor.getString(cursor
				.getColumnIndexOrThrow(CalendarNameFragment.Columns.COLUMN_STRING_ACCOUNT_NAME));
		final String calendarName = cursor.getString(cursor
				.getColumnIndexOrThrow(CalendarNameFragment.Columns.COLUMN_STRING_CALENDAR_NAME));

		// The All calendars row has a null account, so only its label is shown. A row with no
		// calendar name shows the account. Otherwise both names are combined with the format
		// string.
		if (accountName == null) {
			((TextView) view.findViewById(android.R.id.text1)).setText(calendarName);
		} else if (calendarName == null) {
			((TextView) view.findViewById(android.R.id.text1)).setText(accountName);
		} else {

			((TextView) view.findViewById(android.R.id.text1)).setText(fragment
					.getString(
							R.string.calendar_calendar_spinner_calendar_account_format,
							calendarName, accountName));
		}
	}

	private CalendarNameFragment fragment;
}
