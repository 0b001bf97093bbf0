/*
 * Handles loader 2, which loads a map of situation statuses for SituationListFragment. When the
 * load finishes, the map replaces the fragment's situationStatuses and the adapter is told to
 * redraw, so bindView picks the matching status icons. On reset the existing map is emptied, after
 * which every row falls back to the no-status icon.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.HashMap;

final class SituationStatusCallbacks implements LoaderManager.LoaderCallbacks<Object> {

    private SituationListFragment fragment;

    /**
     * Constructor.
     * 
     * @param fragment Instance of {@link SituationListFragment}. Cannot be {@code null}.
     */
    SituationStatusCallbacks(final SituationListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Loader<Object> onCreateLoader(final int id, final Bundle args) {
        switch (id) {
            case 2:
                return new SituationStateLoader(this.fragment.getActivity().getApplicationContext());
            default:
                throw new AssertionError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onLoaderReset(final Loader<Object> loader) {
        switch (loader.getId()) {
            case 2:
                // The map stays null until the first load finishes, hence the check.
                if (null != this.fragment.situationStatuses) {
                    this.fragment.situationStatuses.clear();
                }
                break;
            default:
                throw new AssertionError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onLoadFinished(final Loader<Object> loader, final Object dataObj) {
        final HashMap data = (HashMap) dataObj;

        @SuppressWarnings("unused")
        final Object[] array = { Integer.valueOf(loader.getId()), data };

        switch (loader.getId()) {
            case 2:
                // The delivered map is stored by reference, so the clear in onLoaderReset empties
                // this same object.
                this.fragment.situationStatuses = data;
                // Needed because the cursor itself has not changed; without it, rows already on
                // screen would keep their old icons.
                this.fragment.adapter.notifyDataSetChanged();
                break;
            default:
                throw new AssertionError();
        }
    }
}
