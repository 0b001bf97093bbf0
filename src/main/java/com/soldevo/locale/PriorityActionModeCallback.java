/*
 * Drives the action mode in which the user reorders situation priorities. Starting the mode sets
 * the fragment's inActionMode flag and, unless one is already present, puts a
 * SituationListHoneycombFragment in place of the current one in a transaction added to the back
 * stack. Ending the mode clears the flag and pops the back stack to bring the previous fragment
 * back.
 */
package com.soldevo.locale;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

final class PriorityActionModeCallback implements ActionMode.Callback {

    private SituationListFragment fragment;

    PriorityActionModeCallback(final SituationListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        // Reports every item click as handled.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        this.fragment.inActionMode = true;

        // The tag lookup keeps a re-created action mode, such as the one onCreate restores, from
        // adding a second copy of the fragment.
        if (null == this.fragment.getFragmentManager().findFragmentByTag(SituationListHoneycombFragment.class.getName())) {
            this.fragment.getFragmentManager().beginTransaction().addToBackStack(null)
                    .replace(R.id.fragment_frame, new SituationListHoneycombFragment(), SituationListHoneycombFragment.class.getName())
                    .commit();
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDestroyActionMode(final ActionMode mode) {
        this.fragment.inActionMode = false;

        // Undoes the back-stack transaction committed in onCreateActionMode.
        this.fragment.getFragmentManager().popBackStack();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        mode.setTitle(R.string.home_prioritize_title);

        return true;
    }
}
