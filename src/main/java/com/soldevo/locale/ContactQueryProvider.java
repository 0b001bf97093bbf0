package com.soldevo.locale;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

/**
 * Filters by restarting the owning fragment's loader instead of querying the provider directly.
 */
final class ContactQueryProvider implements FilterQueryProvider
	{
		ContactQueryProvider(final EditContactFragment fragment)
			{
				owner = fragment;
			}

		private EditContactFragment owner;

		@Override
		public Cursor runQuery(final CharSequence constraint)
			{
				final String filter = !TextUtils.isEmpty(constraint) ? constraint.toString() : null;

				final Bundle loaderArguments = new Bundle();
				loaderArguments.putString(EditContactFragment.EXTRA_STRING_FILTER, filter);

				/*
				 * Restart the Loader with the new query parameters, passing the filter as an
				 * argument in a new Bundle.
				 */
				owner.getLoaderManager().restartLoader(0 /* Loader ID */,
						loaderArguments /* Filter */,
						owner /* Loader callbacks */);

				// Returns null because the filtered cursor arrives later, through onLoadFinished
				// and swapCursor.
				return null;
			}
	}
