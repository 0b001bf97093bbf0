/*
 * Forwards every broadcast it receives, intent included, to SituationService.sendUpdateBroadcast
 * with the flag false. It keeps no state and does no filtering of its own.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.SituationService;

final class SituationBroadcastReceiver extends BroadcastReceiver {

    private SituationBroadcastReceiver() {
    }

    SituationBroadcastReceiver(final byte unused) {
        this();
    }

    @Override
    public final void onReceive(final Context receiverContext, final Intent receivedIntent) {

        SituationService.sendUpdateBroadcast(receiverContext, receivedIntent, false);
        
    }
}
