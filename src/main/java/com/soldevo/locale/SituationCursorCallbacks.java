package com.soldevo.locale;

import android.database.Cursor;
import android.os.Bundle;

/**
 * Loads the situation rows for loader id 0 and feeds them to the fragment's adapter.
 */
final class SituationCursorCallbacks implements aa {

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
    public final ak a(final int id, final Bundle args) {
        switch (id) {
            case 0:
                // Rows are ordered by ascending priority. The adapter reads _id, name and priority
                // from these columns.
                return new aj(this.fragment.g().getApplicationContext(),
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
    public final void a(final ak loader) {
        switch (loader.c) {
            case 0:
                // Drops the old cursor from the adapter when the loader is reset.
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
    public final void a(final ak loader, final Object dataObj) {
        final Cursor data = (Cursor) dataObj;

        switch (loader.c) {
            case 0:
                this.fragment.setEmptyText(this.fragment.c(R.string.home_list_nosituations));

                // Needs at least two rows. Because rows are sorted by ascending priority,
                // moveToLast picks the situation with the highest priority value, and its id goes
                // to the id 1 loader.
                if (data.getCount() > 1) {
                    /*
                     * With more than one situation, load the preference for the last situation in the list.
                     */
                    if (data.moveToLast()) {
                        this.fragment.n().a(1, null, new SituationStateCallbacks(this.fragment,
                                data.getLong(data.getColumnIndexOrThrow("_id"))));
                    }
                }

                if (this.fragment.j()) {
                    this.fragment.showSituations();
                } else {
                    this.fragment.showEmptyState();
                }

                this.fragment.adapter.swapCursor(data);
                break;
            default:
                throw new AssertionError();
        }
    }
}
