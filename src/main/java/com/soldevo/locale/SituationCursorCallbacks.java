/*
 * Loads the situation list for SituationListFragment through loader id 0 and hands the resulting
 * cursor to the fragment's adapter. The query asks the situation content URI for the id, name,
 * enabled flag and priority, sorted by ascending priority. When the cursor has more than one row,
 * it starts loader 1 with SituationStateCallbacks for the last row's id, then shows the list and
 * swaps in the cursor. A reset swaps in null so the adapter lets go of the old cursor.
 */
package com.soldevo.locale;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

final class SituationCursorCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    private SituationListFragment fragment;

    /**
     * Constructor.
     * 
     * @param fragment Instance of {@link SituationListFragment}. Cannot be {@code null}.
     */
    SituationCursorCallbacks(final SituationListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        switch (id) {
            case 0:
                // Uses the application context, so the loader does not keep the activity alive.
                return new CursorLoader(this.fragment.getActivity().getApplicationContext(),
                        SituationUris.CONTENT_URI,
                        new String[] { "_id", "name", "enabled", "priority" },
                        null,
                        null,
                        "priority ASC"); //$NON-NLS-1$
            default:
                throw new AssertionError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onLoaderReset(final Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 0:
                this.fragment.adapter.swapCursor(null);
                break;
            default:
                throw new AssertionError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onLoadFinished(final Loader<Cursor> loader, final Cursor dataObj) {
        final Cursor data = dataObj;

        switch (loader.getId()) {
            case 0:
                this.fragment.setEmptyText(this.fragment.getString(R.string.home_list_nosituations));

                // Example: with three rows sorted by priority, moveToLast reaches the row with the
                // largest priority value, and its _id is passed on; with zero or one row, no state
                // loader is started.
                if (data.getCount() > 1) {
                    /*
                     * With more than one situation, load the preference for the last situation in the list.
                     */
                    if (data.moveToLast()) {
                        // initLoader creates loader 1 only if it does not exist yet; otherwise the
                        // existing loader is kept and its result is delivered again.
                        this.fragment.getLoaderManager().initLoader(1, null, new SituationStateCallbacks(this.fragment,
                                data.getLong(data.getColumnIndexOrThrow("_id"))));
                    }
                }

                // Shows the list with an animation once the fragment is added to its activity, and
                // without one otherwise.
                if (this.fragment.isAdded()) {
                    this.fragment.setListShown(true);
                } else {
                    this.fragment.setListShownNoAnimation(true);
                }

                // swapCursor, unlike changeCursor, does not close the old cursor; the CursorLoader
                // closes the cursors it delivered itself.
                this.fragment.adapter.swapCursor(data);
                break;
            default:
                throw new AssertionError();
        }
    }
}
