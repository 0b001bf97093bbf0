package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.soldevo.locale.ui.activities.EditSituationActivity;
import com.soldevo.locale.ui.activities.SituationPriorityActivity;

import java.util.HashMap;

/**
 * Home list of situations. Loader ids 0 and 2 are started in onActivityCreated(Bundle), and id 1 is started later
 * by SituationCursorCallbacks.
 */
public final class SituationListFragment extends AbstractListFragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener, Callback {
    /**
     * {@link SituationListAdapter} that powers the UI.
     */
    SituationListAdapter adapter = null;

    /**
     * Map from a situation's id to its {@code EnumSet} of {@link SituationState}. This is {@code null} until the status loader has
     * delivered its result.
     */
    HashMap situationStatuses = null;

    /**
     * {@code true} if the activity is currently in an action mode.
     */
    boolean inActionMode = false;

    /**
     * The priority action mode while it is open, else {@code null}.
     */
    private ActionMode actionMode = null;

    /**
     * Called when the user leaves the home screen: ends an open priority action mode.
     */
    @Override
    public final void call() {
        if (null != this.actionMode) {
            this.actionMode.finish();
            this.actionMode = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_activity_home_situation_list, container, false);

        LocaleHelper.assignViewIds(view);

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The action-mode flag is saved and restored only on Ice Cream Sandwich or later. Older
        // versions use SituationPriorityActivity instead.
        if (PluginUtils.isIceCreamSandwichOrLater() &&
            savedInstanceState != null) {
            /*
             * Restore the action mode, if it was active
             */
            this.inActionMode = savedInstanceState.getBoolean(".extra.BOOLEAN_IS_IN_ACTION_MODE");

            if (this.inActionMode) {
                this.actionMode = getActivity().startActionMode(new PriorityActionModeCallback(this));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_situation_list, menu);

        menu.findItem(R.id.menu_item_priority).setOnMenuItemClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View buttonView = view.findViewById(android.R.id.button3);

        // onClick identifies this button by android.R.id.button3, so both places must use the same
        // id.
        buttonView.setOnClickListener(this);

        // Lets the icons inside each row take focus and clicks separately from the row itself.
        getListView().setItemsCanFocus(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before the loaders start, because both callbacks use it when
        // their results arrive.
        this.adapter = new SituationListAdapter(this, getActivity().getApplicationContext());
        setListAdapter(this.adapter);

        super.setListShown(false);

        // These ids must match the case values in the callbacks: 0 for SituationCursorCallbacks
        // and 2 for SituationStatusCallbacks.
        getLoaderManager().initLoader(0, null, new SituationCursorCallbacks(this));

        getLoaderManager().initLoader(2, null, new SituationStatusCallbacks(this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (PluginUtils.isIceCreamSandwichOrLater()) {
            // Saved only on the versions where onCreate(Bundle) reads it back.
            outState.putBoolean(".extra.BOOLEAN_IS_IN_ACTION_MODE", this.inActionMode);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final View v) {
        if (android.R.id.button3 == v.getId()) {
            trackView("Home: Click add situation button");

            // Null when the cache has no state, which leads to the template dialog below.
            final GenericConfig situationTemplate = ((null == LocaleApplication.getCache(getActivity().getApplicationContext()).getConfiguration()) ? null
                    : LocaleApplication.getCache(getActivity().getApplicationContext()).getConfiguration().genericConfig);

            // The editor opens directly only if a config exists and holds false for this key. A
            // missing key defaults to true and shows the template dialog.
            if (null != situationTemplate && !situationTemplate.getBoolean("Ba7SF2SZbyLEZmAtJxGCOLAxc", true)) {
                // The breadcrumb is the app name only before Honeycomb, and null otherwise.
                startActivity(new Intent(getActivity(),
                        EditSituationActivity.class)
                        .putExtra("com.soldevo.locale.intent.extra.BREADCRUMB",
                        (!PluginUtils.isHoneycombOrLater()) ?
                                getString(R.string.app_name) :
                                null));
            } else if (getFragmentManager().findFragmentByTag(SituationTemplateDialogFragment.class.getName()) == null) {
                // Reached only if the lookup by class name returned null, so a second tap does not
                // stack another dialog.
                new SituationTemplateDialogFragment().show(getFragmentManager(), SituationTemplateDialogFragment.class.getName());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_priority:
                // On Ice Cream Sandwich or later, priorities are edited in an action mode on this
                // screen. Older versions open a separate activity.
                if (PluginUtils.isIceCreamSandwichOrLater()) {
                    this.actionMode = getActivity().startActionMode(new PriorityActionModeCallback(this));
                } else {
                    startActivity(new Intent(getActivity(), SituationPriorityActivity.class));
                }

                return true;
            default:
                return false;
        }
    }
}
