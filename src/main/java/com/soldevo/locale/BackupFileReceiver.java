/*
 * Forwards each media broadcast to its BackupFileLoader as a content change. The loader reloads at
 * once if it is started, or flags the change for its next start. onReceive must run on the main
 * thread.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

final class BackupFileReceiver extends BroadcastReceiver {

    private BackupFileLoader loader;

    private BackupFileReceiver(BackupFileLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * The byte argument is never read; it only gives package code access to the private
     * constructor.
     */
    BackupFileReceiver(BackupFileLoader loader, byte marker) {
        this(loader);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new WrongThreadException();
        }
        (new Object[1])[0] = intent.toString();
        // Broadcast receivers run on the main thread, which the loader's content-change handling
        // expects.
        loader.onContentChanged();
    }
}
