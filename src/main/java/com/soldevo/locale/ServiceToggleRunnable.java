package com.soldevo.locale;

import android.content.Context;

import com.soldevo.locale.service.EtService;
import com.soldevo.locale.service.SituationService;

/**
 * Runs off the main thread and inverts the service state captured when it was constructed.
 * Applies one toggle on a background thread, using the state captured when it was built.
 */
final class ServiceToggleRunnable implements Runnable {

    private HomeToggleFragment host;

    /**
     * Application {@link Context} used for the service calls.
     */
    private final Context appContext;

    private final boolean wasEnabled;

    private HomeServiceMenuFragment fragment;

    ServiceToggleRunnable(HomeServiceMenuFragment fragment) {
        this.fragment = fragment;
        // The application context is read in the constructor, on the click thread, and used later
        // from the worker thread.
        this.appContext = this.fragment.getActivity().getApplicationContext();
        this.wasEnabled = this.fragment.serviceEnabled;
    }

    /**
     * Constructor.
     * 
     * @param fragment instance of {@link HomeToggleFragment}. Cannot be {@code null}.
     */
    ServiceToggleRunnable(final HomeToggleFragment fragment) {
        this.host = fragment;
        this.appContext = this.host.getActivity().getApplicationContext();
        // Copied on the calling thread so run() never reads the fragment's field. serviceEnabled
        // must be non-null here, or unboxing throws.
        this.wasEnabled = this.host.serviceEnabled;
    }

    @Override
    public final void run() {
        // Enabling also sends an update broadcast and starts an EtService update. Disabling only
        // turns components off.
        if (this.wasEnabled) {
            SituationService.disableComponents(this.appContext);
        } else {
            SituationService.enableComponents(this.appContext);
            SituationService.sendUpdateBroadcast(this.appContext, null, true);
            EtService.startUpdate(this.appContext, true);
        }
    }
}
