package com.soldevo.locale;

import android.view.View;

import com.soldevo.locale.ui.activities.SupportActivity;

/**
 * OnClickListener that delegates clicks to {@link SupportActivity}.
 */
public final class SupportClickListener implements View.OnClickListener {

    /**
     * The Activity to delegate to.
     */
    private SupportActivity activity;

    /**
     * Constructor.
     *
     * @param activity The Activity to delegate to.
     */
    public SupportClickListener(final SupportActivity activity) {
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final View v) {
        // The clicked view is ignored. Every click sends through the stored activity.
        SupportActivity.requestSend(activity);
    }
}
