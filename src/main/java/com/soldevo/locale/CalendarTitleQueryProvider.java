package com.soldevo.locale;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

import java.text.Collator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Calendar event query provider, which returns the distinct event titles containing the
 * constraint, leaving out events marked as free.
 */
final class CalendarTitleQueryProvider implements FilterQueryProvider
	{
		/**
		 * Projection for the {@link CalendarContract} query.
		 */
		private static final String[] PROJECTION;
		static
			{
				PROJECTION = new String[]
					{ CalendarContract.Instances._ID, CalendarContract.Instances.TITLE };
			}

		/**
		 * Sort order in which to display results.
		 */
		private static final String SORT_ORDER = String.format("%s COLLATE LOCALIZED ASC", CalendarContract.Instances.TITLE);

		/**
		 * {@link ContentResolver} used to query {@link CalendarContract}.
		 */
		private final ContentResolver contentResolver;

		/**
		 * Constructor.
		 * 
		 * @param resolver {@link ContentResolver} to use to query {@link CalendarContract}. This
		 *            cannot be null.
		 */
		public CalendarTitleQueryProvider(final ContentResolver resolver)
			{
				if (resolver == null)
					{
						throw new IllegalArgumentException("resolver cannot be null"); //$NON-NLS-1$
					}

				contentResolver = resolver;
			}

		@Override
		public Cursor runQuery(final CharSequence constraint)
			{
				// A null or empty constraint gives a null selection. That queries every event with
				// no filter, including those marked free.
				final String selection = TextUtils.isEmpty(constraint) ? null : constraint.toString();

				/*
				 * There may be duplicate titles, so the results go into a set.
				 */
				final SortedSet<String> results = new TreeSet<String>(Collator.getInstance());
				// The cursor is declared outside the try so the finally block can close it even if
				// the query or reading fails.
				Cursor cursor = null;

				try
					{
						// The typed text is bound as an argument, so quotes in it cannot break the
						// statement. A % or _ the user types still acts as a LIKE wildcard.
						final String selectionStatement = selection == null ? null : String.format("%s LIKE ? AND %s IS NOT %d", CalendarContract.Instances.TITLE, CalendarContract.Instances.AVAILABILITY, CalendarContract.Instances.AVAILABILITY_FREE); //$NON-NLS-1$
						// Wrapping the text in % makes this a substring match, so "team" matches
						// "Weekly team sync".
						final String[] selectionArgs = selection == null ? null : new String[]
							{ "%" + selection + "%" }; //$NON-NLS-1$ //$NON-NLS-2$
						cursor = contentResolver.query(CalendarContract.EventsEntity.CONTENT_URI,
								PROJECTION,
								selectionStatement, selectionArgs, SORT_ORDER);
						if (null == cursor)
							{
								return new MatrixCursor(PROJECTION);
							}

						final int index = cursor.getColumnIndex(CalendarContract.Instances.TITLE);
						cursor.moveToPosition(-1);
						while (cursor.moveToNext())
							{
								results.add(cursor.getString(index));
							}
					}
				finally
					{
						if (null != cursor)
							{
								cursor.close();
							}
					}

				/*
				 * Now convert results to a MatrixCursor. 
				 */
				final MatrixCursor matrixCursor = new MatrixCursor(PROJECTION);
				// The _ID column holds each row's position in collator order (0, 1, 2, ...), not
				// the event's own ID.
				int i = 0;
				for (final String s : results)
					{
						matrixCursor.addRow(new String[]
							{ Integer.toString(i++), s });
					}

				return matrixCursor;
			}
	}
