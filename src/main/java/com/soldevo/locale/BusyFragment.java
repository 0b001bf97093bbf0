package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

/**
 * The configuration UI for whether free calendar events are ignored.
 */
public final class BusyFragment extends Fragment implements View.OnClickListener, PluginConfiguration {

    /**
     * Boolean indicating if the state was busy or not.
     */
    private static final String ARG_BOOLEAN_BUSY_STATE =
            BusyFragment.class.getName() + ".arg.BOOLEAN_BUSY_STATE"; //$NON-NLS-1$

    /**
     * Creates a new instance of the fragment.
     *
     * @param isBusy Initial state of the fragment view model for {@code isBusy}.
     */
    public static BusyFragment newInstance(final boolean isBusy) {
        // The initial state travels in the arguments, so it survives fragment recreation.
        final Bundle args = new Bundle();

        args.putBoolean(ARG_BOOLEAN_BUSY_STATE, isBusy);

        final BusyFragment result = new BusyFragment();
        result.setArguments(args);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view =
                inflater.inflate(R.layout.fragment_activity_edit_calendar_busy, container, false);

        mCheckedTextView = (CheckedTextView) view.findViewById(R.id.text1);

        return view;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (null == savedInstanceState) {
            // The argument seeds the checkbox only on first creation. After that the view's own
            // state is kept.
            mCheckedTextView.setChecked(getArguments().getBoolean(ARG_BOOLEAN_BUSY_STATE));
        }

        // CheckedTextView does not toggle itself when clicked, so onClick flips it.
        mCheckedTextView.setOnClickListener(/* onClickListener= */this);
    }

    @Override
    public final boolean writeToIntent(final Intent out) {
        // Reuses an existing BUNDLE extra so keys written by other fragments into the same intent
        // are kept. Whichever fragment saves first creates the bundle.
        Bundle bundle = out.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
        if (null == bundle) {
            bundle = new Bundle();
            out.putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle);
        }

        // The checked state is stored under the ignore-free-events key.
        bundle.putBoolean("com.soldevo.locale.condition.calendar.extra.BOOLEAN_IS_IGNORE_FREE_EVENTS",
                mCheckedTextView.isChecked());

        // Always succeeds, because both checkbox states are valid.
        return true;
    }

    @Override
    public final void onClick(final View v) {
        if (v instanceof CheckedTextView) {
            ((CheckedTextView) v).toggle();
        }
    }

    /**
     * Contains the user's selection state (checked or not checked)
     */
    private CheckedTextView mCheckedTextView;
}
