/*
 * Started service that hands each start intent to a CheckinHandler built in onCreate. Every
 * onStart acquires the handler's wake lock and then posts the intent as a message with what code
 * -1. onDestroy shuts the handler down and drops it, so onStart depends on onCreate having run and
 * onDestroy not having run.
 */
package com.soldevo.locale.checkin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class CheckinService extends Service {
    static final String TAG = CheckinService.class.getSimpleName();

    public static final String EXTRA_FORCE_UPDATE = CheckinService.class.getName() + ".EXTRA_BOOLEAN_FORCE_UPDATE";
    private CheckinHandler handler;

    @Override
    public final void onCreate() {
        super.onCreate();
        final String tag = TAG;
        handler = new CheckinHandler(this.getApplicationContext());
    }

    @Override
    public final void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);
        final String tag = TAG;
        // The lock is acquired once per start request, before the message is queued.
        handler.wakeLock.acquire();
        handler.sendMessage(handler.obtainMessage(-1, intent));
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        // Binding is not offered, so clients can only start the service.
        return null;
    }

    @Override
    public final void onDestroy() {
        final String tag = TAG;
        // The handler field is cleared after shutdown, so any later use of it in this service
        // would fail.
        handler.shutdown();
        handler = null;
        super.onDestroy();
    }
}
