package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

/**
 * Notifies the loader that the content has changed.
 */
final class PluginChangeReceiver extends BroadcastReceiver {
    /**
     * Never cleared; the identity check against loader.receiver is what silences a stale receiver.
     */
    private PluginTypeLoader loader;

    /**
     * @param loader instance of the loader waiting on this receiver
     */
    PluginChangeReceiver(final PluginTypeLoader loader) {
        super();
        this.loader = loader;
    }

    /**
     * Notifies the loader of the change if this is still its current receiver.
     * 
     * @param context app context
     * @param intent of plugin broadcast
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Registered without a handler, so Android calls this on the main thread; the check keeps
        // reads of loader.receiver on the thread that writes it.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new MainThreadException();
        }

        Object[] objArr = new Object[1];
        objArr[0] = intent;

        /*
         * Only notify if this is still the current receiver
         */
        if (this == loader.receiver) {
            loader.onContentChanged();
        }
    }
}
