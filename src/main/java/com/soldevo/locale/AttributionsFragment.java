/*
 * Shows an array of HTML attribution strings in a single TextView. newInstance checks the array
 * and stores it in the fragment's argument Bundle, so it survives re-creation of the fragment.
 * onCreateView reads the array back, joins the entries with HTML line breaks and renders the
 * joined markup through Html.fromHtml. Create instances through newInstance, since onCreateView
 * reads the arguments without a null check.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A {@link Fragment} that displays a list of HTML attributions, one per line.
 */
public final class AttributionsFragment extends Fragment {

    /**
     * The argument key is built from the class name, so it cannot clash with keys other classes
     * put into the same Bundle.
     */
    private static final String KEY_ATTRIBUTIONS = AttributionsFragment.class.getName() + ".extra.STRING_ARRAY_ATTRIBUTIONS";

    /**
     * Rejects null or empty input here, so onCreateView can rely on there being at least one
     * entry.
     */
    static AttributionsFragment newInstance(final String[] attributons) {

        if (null == attributons) {
            throw new IllegalArgumentException("attributions cannot be null"); //$NON-NLS-1$
        }
        if (0 == attributons.length) {
            throw new IllegalArgumentException("attributions cannot be empty"); //$NON-NLS-1$
        }

        final AttributionsFragment fragment = new AttributionsFragment();

        final Bundle args = new Bundle();
        args.putStringArray(KEY_ATTRIBUTIONS, attributons);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The view is built in code; no layout is inflated and container is not used as a parent.
        final TextView textView = new TextView(this.getActivity());

        final StringBuilder sb = new StringBuilder();

        final String[] attributions = this.getArguments().getStringArray(KEY_ATTRIBUTIONS);

        final int count = attributions.length;
        // Example: {"a", "b", "c"} becomes "a<br>b<br>c"; the index check leaves out a break after
        // the last entry, so no trailing blank line appears.
        for (int i = 0; i < count; i++) {

            sb.append(attributions[i]);

            /*
             * Separate the attributions with HTML line breaks
             */
            if (i < count - 1) {
                sb.append("<br>"); //$NON-NLS-1$
            }
        }

        @SuppressWarnings("unused")
        Object[] array = { sb.toString() };
        textView.setText(Html.fromHtml(sb.toString()));

        return textView;
    }
}
