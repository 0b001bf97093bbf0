/*
 * Forwards each media broadcast to its BackupPathLoader through onContentChanged, which reloads a
 * started loader or flags the change for its next start.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BackupPathReceiver extends BroadcastReceiver {

    private BackupPathLoader loader;

    private BackupPathReceiver(BackupPathLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * The byte argument is never read; it only opens the private constructor to package code.
     */
    BackupPathReceiver(BackupPathLoader loader, byte marker) {
        this(loader);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        (new Object[1])[0] = intent.toString();
        loader.onContentChanged();
    }
}
