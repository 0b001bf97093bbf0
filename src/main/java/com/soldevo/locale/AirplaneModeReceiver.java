/*
 * Receives airplane mode change broadcasts and asks SituationService to send an update when the
 * "state" extra is false. It does nothing if its monitor has disabled it or if the extras are
 * corrupt.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.SituationService;

final class AirplaneModeReceiver extends BroadcastReceiver {

    protected boolean enabled = true;

    private AirplaneModeReceiver() {
    }

    AirplaneModeReceiver(final byte unused) {
        this();
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        
        if (!enabled) {
            return;
        }
        
        // A true result from clearCorruptExtras drops the broadcast without any update.
        if (LocaleHelper.clearCorruptExtras(intent)) {
            return;
        }
        
        /*
         * Only react when airplane mode has been turned off
         */
        if (!intent.getBooleanExtra("state", false)) {
            // A missing "state" extra reads as false, so it also triggers an update.
            SituationService.sendUpdateBroadcast(context, null, false);
        }
    }
}
