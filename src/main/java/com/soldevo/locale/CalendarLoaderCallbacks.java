package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.CalendarConditionActivity;

/**
 * The Loader callbacks for the {@link CalendarConditionActivity}.
 */
public final class CalendarLoaderCallbacks implements ResultCallback {

    @Override
    public final Loader createResult(final int id, final Bundle args) {
        switch (id) {
        case LOADER_ID_SHOULD_SHOW_UI: {
            // The result of this loader is read as a Boolean in reportResultWithData.
            return new CachedValueLoader(mActivity.getApplicationContext(), "dgnEZZBAPTL4fC5KKjf7oWFap"); //$NON-NLS-1$
        }

        default: {
            throw new AssertionError();
        }
        }
    }

    @Override
    public final void reportResultWithData(final Loader loader, final Object data) {
        final Boolean cursor = (Boolean) data;

        switch (loader.getId()) {
        case LOADER_ID_SHOULD_SHOW_UI: {
            // The busy fragment is shown only when the result is true and no fragment with that
            // tag exists yet, so repeated deliveries do not add a second one.
            if ((null != cursor && cursor)
                    && (null == mActivity.getSupportFragmentManager().findFragmentByTag(BusyFragment.class
                            .getName()))) {
                CalendarConditionActivity.showBusyFragment(mActivity);
            }
            break;
        }

        default: {
            throw new AssertionError();
        }
        }
    }

    @Override
    public final void reportResult(final Loader loader) {
        switch (loader.getId()) {
        case LOADER_ID_SHOULD_SHOW_UI: {
            // A reset needs no action.
            break;
        }
        default: {
            throw new AssertionError();
        }
        }
    }

    /**
     * Creates the callbacks for the given Activity.
     */
    private CalendarLoaderCallbacks(final CalendarConditionActivity activity) {
        // The activity is kept for creating the loader and for showing the busy fragment.
        mActivity = activity;
    }

    /**
     * Creates the callbacks for the given Activity; the second parameter is unused.
     */
    public CalendarLoaderCallbacks(final CalendarConditionActivity activity, final byte ignored) {
        this(activity);
    }

    /**
     * The reference to the Activity
     */
    private CalendarConditionActivity mActivity;

    /**
     * Loader ID for determining whether to show the UI.
     */
    private static final int LOADER_ID_SHOULD_SHOW_UI = 0;
}
