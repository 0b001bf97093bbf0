package com.soldevo.locale;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listens for when an item is selected in the spinner, and thereby changes the app list.
 */
final class ShortcutFilterListener implements AdapterView.OnItemSelectedListener {
    private AppShortcutFragment fragment;
    /**
     * Constructor.
     *
     * @param fragment The fragment whose list is filtered.
     */
    /* package */ShortcutFilterListener(final AppShortcutFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The position is mapped through the resource array to a string id, so the order of the
        // Spinner entries can change without changing this code.
        final int positionId = LocaleHelper.getTypedResourceId(fragment.getActivity().getApplicationContext(), R.array.shortcut_filter_states, position);

        if (R.string.shortcut_apps_filter_home_only == positionId) {
            fragment.setShowAll(false);
        } else if (R.string.shortcut_apps_filter_all == positionId) {
            fragment.setShowAll(true);
        } else {
            /*Unreachable*/
            throw new AssertionError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
    }
}
