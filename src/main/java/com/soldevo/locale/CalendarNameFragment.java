package com.soldevo.locale;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * The configuration UI for selecting the calendar.
 */
public final class CalendarNameFragment extends Fragment implements
		android.widget.AdapterView.OnItemSelectedListener,
		ResultCallback, PluginConfiguration {
	/**
	 * Saved instance state key for the account name.
	 */
	private static final String EXTRA_STRING_ACCOUNT_NAME = CalendarNameFragment.class
			.getName() + ".extra.STRING_ACCOUNT_NAME"; //$NON-NLS-1$

	/**
	 * Saved instance state key for the calendar name.
	 */
	private static final String EXTRA_STRING_CALENDAR_NAME = CalendarNameFragment.class
			.getName() + ".extra.STRING_CALENDAR_NAME"; //$NON-NLS-1$

	/**
	 * String indicating the configuration UI's account name.
	 */
	private static final String ARG_STRING_ACCOUNT_NAME = CalendarNameFragment.class
			.getName() + ".arg.STRING_ACCOUNT_NAME"; //$NON-NLS-1$

	/**
	 * String indicating the configuration UI's calendar name.
	 */
	private static final String ARG_STRING_CALENDAR_NAME = CalendarNameFragment.class
			.getName() + ".arg.STRING_CALENDAR_NAME"; //$NON-NLS-1$

	/**
	 * Creates a new instance of the {@link CalendarNameFragment}.
	 * 
	 * @param accountName
	 *            The account name to initiate the UI with. {@code null} implies
	 *            that no selection is specified.
	 * @param calendarName
	 *            The calendar name to initiate the UI with. {@code null} is
	 *            interpreted as all calendars.
	 */
	public static CalendarNameFragment newInstance(
			final String accountName, final String calendarName) {
		// Either name may be null. Null for both stands for all calendars.
		final Bundle args = new Bundle();

		args.putString(ARG_STRING_ACCOUNT_NAME, accountName);
		args.putString(ARG_STRING_CALENDAR_NAME, calendarName);

		final CalendarNameFragment result = new CalendarNameFragment();
		result.setArguments(args);
		return result;
	}

	/**
	 * Programmatically toggles the spinner's selection based on
	 * {@link #accountName} and {@link #calendarName}. Does nothing if both are
	 * {@code null}; sets the spinner to the "All calendars" selection if no
	 * matching row is found.
	 * <p>
	 * This method assumes that the cursor adapter is set and no pending queries
	 * have been modified.
	 */
	private void selectCurrentCalendar() {
		// Nothing is selected when both names are null. The loop starts at 1 because position 0 is
		// always the All calendars row.
		if (null != accountName || null != calendarName) {

			boolean isFound = false;
			for (int x = 1; x < adapter.getCount(); x++) {
				final Cursor currentCursor = (Cursor) adapter.getItem(x);

				// Matches the account name. A null calendar name matches only a row whose name is
				// also null.
				if (TextUtils.equals(accountName, currentCursor.getString(currentCursor
						.getColumnIndexOrThrow(Columns.COLUMN_STRING_ACCOUNT_NAME)))
						&& TextUtils.equals(calendarName, currentCursor.getString(currentCursor
								.getColumnIndexOrThrow(Columns.COLUMN_STRING_CALENDAR_NAME)))) {
					spinner.setSelection(x);
					isFound = true;
					break;
				}
			}

			if (!isFound) {
				// Falls back to the All calendars row when no row matches.
				spinner.setSelection(0);
			}
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(
				R.layout.fragment_activity_edit_calendar_calendar, container,
				/* attachToRoot= */false);

		spinner = (Spinner) view
				.findViewById(R.id.spinner);
		// The adapter already exists, because onCreate runs before onCreateView.
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(/* listener= */this);

		return view;
	}

	@Override
	public final Loader createResult(final int id, final Bundle data) {
		switch (id) {
		case LOADER_ID_CALENDAR: {
			// Queries only visible calendars, sorted by name using localized collation.
			return new CursorLoader(getActivity().getApplicationContext(),
					CalendarContract.Calendars.CONTENT_URI, PROJECTION,
					SELECTION, null, SORT_ORDER);
		}
		

		default: {
			throw new AssertionError();
		}
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is bound to the calendar-name column. CalendarSpinnerAdapter.bindView builds
		// the label itself from both name columns.
		adapter = new CalendarSpinnerAdapter(this, getActivity(),
				new String[] { Columns.COLUMN_STRING_CALENDAR_NAME },
				new int[] { android.R.id.text1 });
		adapter.initialize();

		// Saved state takes precedence over the arguments, so a selection changed before
		// recreation is kept.
		if (null != savedInstanceState) {
			accountName = savedInstanceState
					.getString(EXTRA_STRING_ACCOUNT_NAME);
			calendarName = savedInstanceState
					.getString(EXTRA_STRING_CALENDAR_NAME);
		} else {
			accountName = getArguments().getString(ARG_STRING_ACCOUNT_NAME);
			calendarName = getArguments().getString(ARG_STRING_CALENDAR_NAME);
		}
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		/*
		 * Push the configured settings into the spinner before the calendar
		 * query has finished.
		 */
		if (spinner.getCount() == 0) {
			// This is a placeholder cursor. Row 0 is All calendars with ID -1 and a null account.
			// If a calendar is configured, a row with ID 0 is added for it, so the selection can
			// be shown before the query returns.
			final MatrixCursor allCalendarsCursor = new MatrixCursor(new String[] {
					BaseColumns._ID, Columns.COLUMN_STRING_CALENDAR_NAME,
					Columns.COLUMN_STRING_ACCOUNT_NAME }, /* initialCapacity= */1);
			allCalendarsCursor.addRow(new Object[] { -1,
					getString(R.string.calendar_calendar_spinner_all_calendars),
					null });

			/*
			 * If the current configuration has a calendar selected, add a row
			 * for it so that it can be selected.
			 */
			if (accountName != null || calendarName != null) {
				allCalendarsCursor.addRow(new Object[] { 0, calendarName,
						accountName });
			}

			// The cursor must be swapped in before selecting, because selectCurrentCalendar walks
			// the adapter's rows.
			adapter.swapCursor(allCalendarsCursor);
			selectCurrentCalendar();
		}
	}

	@Override
	public final void reportResult(final Loader loader) {
		switch (loader.getId()) {
		case LOADER_ID_CALENDAR: {
			// On reset, the adapter drops its cursor.
			adapter.swapCursor((Cursor) null);
			break;
		}
		default: {
			throw new AssertionError();
		}
		}
	}

	@Override
	public final void reportResultWithData(final Loader loader, final Object data) {
		Cursor cursor = (Cursor) data;
		switch (loader.getId()) {
		case LOADER_ID_CALENDAR: {
			DatabaseUtils.dumpCursorToString(cursor);

			// Rebuilds the All calendars row so it stays at position 0, ahead of the queried rows.
			// MergeCursor concatenates the cursors in array order.
			final MatrixCursor allCalendarsCursor = new MatrixCursor(new String[] {
					BaseColumns._ID, Columns.COLUMN_STRING_CALENDAR_NAME,
					Columns.COLUMN_STRING_ACCOUNT_NAME }, /* initialCapacity= */1);
			allCalendarsCursor.addRow(new Object[] { -1,
					getString(R.string.calendar_calendar_spinner_all_calendars),
					null });

			Cursor mergeCursor = new MergeCursor(new Cursor[] { allCalendarsCursor, cursor });

			/*
			 * The adapter was previously configured to bind the view to
			 * COLUMN_STRING_CALENDAR_NAME so no remapping of columns is needed
			 * here.
			 */
			adapter.swapCursor(mergeCursor);

			/*
			 * Select the old spinner row.
			 */
			if (accountName != null || calendarName != null) {

				// Reached only when a name is set. The loop starts at 1 to skip the All
				// calendars row.
				boolean isFound = false;
				for (int x = 1; x < adapter.getCount(); x++) {
					final Cursor currentCursor = (Cursor) adapter.getItem(x);

					if (TextUtils.equals(accountName, currentCursor
									.getString(currentCursor
											.getColumnIndexOrThrow(Columns.COLUMN_STRING_ACCOUNT_NAME)))
							&& TextUtils.equals(calendarName, currentCursor
											.getString(currentCursor
													.getColumnIndexOrThrow(Columns.COLUMN_STRING_CALENDAR_NAME)))) {
						spinner.setSelection(x);
						isFound = true;
						break;
					}
				}

				if (!isFound) {
					// Falls back to All calendars when the configured calendar is no longer among
					// the visible ones.
					spinner.setSelection(0);
				}
			}

			break;
		}
		default: {
			throw new AssertionError();
		}
		}
	}

	@Override
	public final boolean writeToIntent(final Intent result) {
		// With no selection there is nothing to save, so the method returns false and leaves the
		// intent untouched.
		if (AdapterView.INVALID_POSITION == spinner.getSelectedItemPosition()) {
			return false;
		}

		// Reuses an existing BUNDLE extra so keys written by other fragments into the same intent
		// are kept.
		Bundle bundle = result.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
		if (null == bundle) {
			bundle = new Bundle();
			result.putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle);
		}

		// Null names are written when All calendars is selected.
		bundle.putString("com.soldevo.locale.condition.calendar.extra.STRING_ACCOUNT_NAME_QUERY",
				accountName);
		bundle.putString("com.soldevo.locale.condition.calendar.extra.STRING_CALENDAR_NAME_QUERY",
				calendarName);
		return true;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initialize the loader to load the list of calendars
		getLoaderManager().initLoader(LOADER_ID_CALENDAR, /* bundle= */null,
				/* callbacks= */this);

	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Position 0 is All calendars, which is saved as null names so onCreate restores it as no
		// specific calendar.
		if (spinner.getSelectedItemPosition() == 0) {
			outState.putString(EXTRA_STRING_ACCOUNT_NAME, null);
			outState.putString(EXTRA_STRING_CALENDAR_NAME, null);
		} else {
			final Cursor selectedCursor = (Cursor) spinner.getSelectedItem();
			outState.putString(EXTRA_STRING_ACCOUNT_NAME, selectedCursor
					.getString(selectedCursor
							.getColumnIndexOrThrow(Columns.COLUMN_STRING_ACCOUNT_NAME)));
			outState.putString(EXTRA_STRING_CALENDAR_NAME, selectedCursor
					.getString(selectedCursor
							.getColumnIndexOrThrow(Columns.COLUMN_STRING_CALENDAR_NAME)));
		}

	}

	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Both position 0 and no selection clear the names, meaning all calendars.
		if (spinner.getSelectedItemPosition() != 0
				&& AdapterView.INVALID_POSITION != spinner.getSelectedItemPosition()) {
			final Cursor selectedCursor = (Cursor) spinner.getSelectedItem();
			accountName = selectedCursor
					.getString(selectedCursor
							.getColumnIndexOrThrow(Columns.COLUMN_STRING_ACCOUNT_NAME));
			calendarName = selectedCursor
					.getString(selectedCursor
							.getColumnIndexOrThrow(Columns.COLUMN_STRING_CALENDAR_NAME));
		} else {
			accountName = null;
			calendarName = null;
		}
	}

	@Override
	public final void onNothingSelected(final AdapterView<?> arg0) {
		/*
		 * Intentionally blank
		 */
	}

	/**
	 * Column names of the calendar table.
	 */
	static interface Columns {

		/**
		 * String containing the account name.
		 * <p>
		 * Type: {@code String}
		 */
		public static final String COLUMN_STRING_ACCOUNT_NAME = CalendarContract.Calendars.ACCOUNT_NAME;

		/**
		 * String containing the calendar's name.
		 * <p>
		 * Type: {@code String}
		 */
		public static final String COLUMN_STRING_CALENDAR_NAME = CalendarContract.Calendars.NAME;
	}

	/**
	 * Loader ID for retrieving the list of calendars from the database.
	 */
	private static final int LOADER_ID_CALENDAR = 0;

	/**
	 * Query for getting data from the calendar database.
	 */
	private static final String[] PROJECTION = new String[] { BaseColumns._ID,
			Columns.COLUMN_STRING_CALENDAR_NAME, Columns.COLUMN_STRING_ACCOUNT_NAME };

	/**
	 * Predicate for getting data from the calendar database.
	 */
	private static final String SELECTION = String.format("%s = 1", CalendarContract.Calendars.VISIBLE); //$NON-NLS-1$

	/**
	 * Sort order for getting data from the calendar database.
	 */
	private static final String SORT_ORDER = String.format("%s COLLATE LOCALIZED ASC", //$NON-NLS-1$
			Columns.COLUMN_STRING_CALENDAR_NAME);

	/**
	 * Spinner UI object for selecting the calendar.
	 * <p>
	 * This is assigned in {@link #onCreateView(LayoutInflater,ViewGroup,Bundle)}
	 */
	private Spinner spinner = null;

	/**
	 * Cursor adapter, used for binding the list of calendars to the
	 * {@link #spinner}.
	 */
	private CursorListAdapter adapter = null;

	/**
	 * Account name associated with the {@link #spinner} selection. Value may be
	 * {@code null} to indicate that no item is selected.
	 */
	private String accountName = null;

	/**
	 * Calendar name associated with the {@link #spinner} selection. Value may
	 * be {@code null} to indicate that no item is selected.
	 */
	private String calendarName = null;
}
