package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.SupportActivity;

/**
 * Loader callbacks that add the e-mail fragment to {@link SupportActivity} when the loaded value is
 * {@code true}.
 */
public final class SupportLoaderCallbacks implements ResultCallback {

    /**
     * The parent activity.
     */
    private SupportActivity activity;

    /**
     * Constructor.
     *
     * @param activity The parent activity.
     */
    private SupportLoaderCallbacks(final SupportActivity activity) {
        this.activity = activity;
    }

    /**
     * Constructor.
     *
     * @param activity The parent activity.
     * @param ignored Not used.
     */
    public SupportLoaderCallbacks(final SupportActivity activity, final byte ignored) {
        // The byte is ignored. This only delegates to the private constructor.
        this(activity);
    }

    /**
     * Required implementation of {@link ResultCallback}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final Loader createResult(final int id, final Bundle args) {
        switch (id) {
            // 2 is the only id handled here. The caller must use the same id when starting the
            // loader.
            case 2: {
                return new CachedValueLoader(activity.getApplicationContext(), "kfb5ptAag88IDkcVpwYDJWhzK"); //$NON-NLS-1$
            }
            default:
                throw new AssertionError();
        }
    }

    /**
     * Required implementation of {@link ResultCallback}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final void reportResult(final Loader loader) {
        /*
         * This thread is on the main thread
         */
        switch (loader.getId()) {
            case 2:
                break;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Required implementation of {@link ResultCallback}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public final void reportResultWithData(final Loader loader, final Object data) {
        /*
         * This thread is on the main thread
         */
        final Boolean returnValue = (Boolean) data;
        switch (loader.getId()) {
            case 2: {
                // A null or false value leaves the Activity unchanged.
                if ((returnValue != null) && returnValue) {
                    // The tag check prevents adding a second email fragment when the result is
                    // delivered again, for example after a configuration change restored the
                    // existing one.
                    if (activity.getSupportFragmentManager().findFragmentByTag(SupportEmailFragment.class.getName()) == null) {
                        final SupportEmailFragment emailFragment = new SupportEmailFragment();
                        activity.getSupportFragmentManager().beginTransaction().add(R.id.frame_email, emailFragment, SupportEmailFragment.class.getName()).commit();
                    }
                }
                break;
            }
            default:
                throw new AssertionError();
        }
    }
}
