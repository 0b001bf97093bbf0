/*
 * Handles loader 1, which reads one boolean preference with a default of false. When the value is
 * false, it adds a DefaultsDialogFragment for the situation id given at construction.
 * SituationCursorCallbacks starts this loader with the last situation's id. The dialog is added
 * only when neither the EULA dialog nor another defaults dialog is attached.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

final class SituationStateCallbacks implements LoaderManager.LoaderCallbacks<Object> {
    private SituationListFragment fragment;

    /**
     * Unique id of the situation
     */
    private final long situationId;

    /**
     * Constructor.
     * 
     * @param fragment Instance of {@link SituationListFragment}. Cannot be {@code null}.
     * @param situationId Unique id of the situation.
     */
    public SituationStateCallbacks(final SituationListFragment fragment, final long situationId) {
        this.fragment = fragment;
        this.situationId = situationId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Loader<Object> onCreateLoader(final int id, final Bundle args) {
        switch (id) {
            case 1:
                // The situation id plays no part in the loader; it only reaches the dialog in
                // onLoadFinished.
                return new PreferenceValueLoader(this.fragment.getActivity().getApplicationContext(),
                        "com.soldevo.locale.preferences.main",
                        "wlVCnKrT1qO6vytuM4hVStTnx",
                        Boolean.FALSE);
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
            case 1:
                // Nothing is held from the loaded value, so there is nothing to release.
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
        final Boolean state = (Boolean) dataObj;

        switch (loader.getId()) {
            case 1:
                // Example: a false value with neither dialog attached adds the defaults dialog; a
                // true value, or either dialog already present, adds nothing.
                if (!state &&
                    null == this.fragment.getFragmentManager().findFragmentByTag(EulaDialogFragment.class.getName()) &&
                    null == this.fragment.getFragmentManager().findFragmentByTag(DefaultsDialogFragment.class.getName())) {
                    // commitAllowingStateLoss lets the transaction through even if the load
                    // finishes after the activity saved its state, where commit would throw; the
                    // dialog can then be missing after a restore.
                    this.fragment.getFragmentManager().beginTransaction().add(DefaultsDialogFragment.newInstance(this.situationId),
                            DefaultsDialogFragment.class.getName()).commitAllowingStateLoss();
                }

                break;
            default:
                throw new AssertionError();
        }
    }
}
