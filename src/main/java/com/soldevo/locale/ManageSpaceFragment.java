package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * {@link Fragment} showing the manage space configuration.
 */
public final class ManageSpaceFragment extends Fragment implements ResultCallback {

    /**
     * Called to create the content view for this Fragment.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the Fragment adds the returned view to the container
        // itself. Passing true would attach it a second time.
        return inflater.inflate(R.layout.fragment_activity_manage_space_configuration, container, false);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Required implementation of {@link ResultCallback}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final Loader createResult(final int id, final Bundle args) {
        // The loader gets the application Context, so this argument cannot keep the Activity alive
        // across a configuration change.
        return new CachedValueLoader(getActivity().getApplicationContext(), "lvMlH8bSWzmOqGoPSzusmtV4O"); //$NON-NLS-1$
    }

    /**
     * Required implementation of {@link ResultCallback}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final void reportResult(final Loader loader) {

    }

    /**
     * Required implementation of {@link ResultCallback}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final void reportResultWithData(final Loader loader, final Object data) {

    }
}
