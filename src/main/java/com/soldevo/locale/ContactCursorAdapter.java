package com.soldevo.locale;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

/**
 * Custom adapter for Contacts.
 */
final class ContactCursorAdapter extends CursorListAdapter implements SectionIndexer
	{
		/**
		 * Custom {@link AlphabetIndexer} that displays an alphabetic index in the ListView
		 */
		private SectionIndexer indexer;
		/**
		 * The section letters come from a string resource, so the index follows the locale.
		 */
		private final String alphabet;

		/**
		 * Constructor.
		 * 
		 * @param context {@link android.content.Context} to use.
		 */
		public ContactCursorAdapter(final Context context)
			{
				/*
				 * Layout, database columns, and view IDs to use in the adapter.
				 */
				super(context, android.R.layout.simple_list_item_single_choice, new String[]
					{ Contacts.DISPLAY_NAME }, new int[]
					{ android.R.id.text1 });

				// Read once here; the indexer is rebuilt from it for every non-null cursor.
				alphabet = context.getString(R.string.contact_alphabet);
			}

		/**
		 * Gets the Lookup Key of the contact at the given position in the Cursor, or an empty
		 * string if there is none.
		 */
		public String getLookupKeyAt(final int position)
			{
				final Cursor cursor = getCursor();
				if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position))
					{
						return cursor.getString(cursor.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
					}

				return "";
			}

		/**
		 * Override the {@link CursorListAdapter#changeCursor(Cursor)} method.
		 * 
		 * @param cursor This contains the entire contact list.
		 */
		@Override
		public void changeCursor(final Cursor cursor)
			{
				// A null cursor leaves the indexer as it was.
				if (cursor != null)
					{
						/*
						 * Set up the custom indexer
						 */
						indexer = new AlphabetIndexer(cursor, cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME), alphabet);
					}
				super.changeCursor(cursor);
			}

		/**
		 * Override the {@link CursorListAdapter#swapCursor(Cursor)} method.
		 * 
		 * @param cursor This contains the entire contact list.
		 */
		@Override
		public Cursor swapCursor(final Cursor cursor)
			{
				if (cursor != null)
					{
						/*
						 * Set up the custom indexer
						 */
						indexer = new AlphabetIndexer(cursor, cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME), alphabet);
					}
				return super.swapCursor(cursor);
			}

		/**
		 * Implements {@link SectionIndexer#getPositionForSection(int)}.
		 */
		@Override
		public int getPositionForSection(final int section)
			{
				// indexer stays null until the first non-null cursor arrives, so the section
				// methods require a cursor to have been set.
				return indexer.getPositionForSection(section);
			}

		/**
		 * Implements {@link SectionIndexer#getSectionForPosition(int)}.
		 */
		@Override
		public int getSectionForPosition(final int position)
			{
				return indexer.getSectionForPosition(position);
			}

		/**
		 * Implements {@link SectionIndexer#getSections()}.
		 */
		@Override
		public Object[] getSections()
			{
				return indexer.getSections();
			}
	}
