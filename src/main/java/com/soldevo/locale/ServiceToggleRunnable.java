package com.soldevo.locale;

import android.content.Context;

import com.soldevo.locale.service.EtService;
import com.soldevo.locale.service.SituationService;

/**
 * Runs off the main thread and inverts the service state captured when it was constructed.
 */
final class ServiceToggleRunnable implements Runnable {

    private final Context context;
    private final boolean serviceEnabled;
    private HomeServiceMenuFragment fragment;

    ServiceToggleRunnable(HomeServiceMenuFragment fragment) {
        this.fragment = fragment;
        // The application context is read in the constructor, on the click thread, and used later
        // from the worker thread.
        this.context = this.fragment.getActivity().getApplicationContext();
        this.serviceEnabled = this.fragment.serviceEnabled;
    }

    @Override
    public void run() {
        if (serviceEnabled) {
            SituationService.disableComponents(context);
        } else {
            SituationService.enableComponents(context);
            // Enabling also sends an update broadcast and starts an update.
            SituationService.sendUpdateBroadcast(context, null, true);
            EtService.startUpdate(context, true);
        }
    }
}
