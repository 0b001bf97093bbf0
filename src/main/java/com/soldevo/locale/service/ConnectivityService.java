package com.soldevo.locale.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.soldevo.locale.ConnectivityChecker;
import com.soldevo.locale.ConnectivityReceiver;

/**
 * A {@link Service} that starts {@link EtService} once network connectivity is available.
 */
public final class ConnectivityService extends Service {

    /**
     * Reference to the internal receiver.
     */
    private ConnectivityReceiver connectivityReceiver = null;

    /**
     * Helper method that starts the {@link EtService} and stops this service.
     */
    private void startEtAndStopSelf() {
        // EtService is started first. stopSelf then ends this service, and its onDestroy
        // unregisters the connectivity receiver.
        startService(new Intent(this.getApplicationContext(), EtService.class));

        stopSelf();
    }

    /**
     * Starts {@link ConnectivityService}.
     *
     * @param context application {@link Context}
     */
    public static void start(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        context.startService(new Intent(context, ConnectivityService.class));
    }

    /**
     * Starts the {@link EtService} and stops the given {@link ConnectivityService}.
     *
     * @param service the running {@link ConnectivityService}
     */
    public static void startEtAndStopService(final ConnectivityService service) {
        service.startEtAndStopSelf();
    }

    /**
     * Enables {@link ConnectivityService}. If already enabled, then this method does nothing.
     *
     * @param context application {@link Context}
     */
    public static synchronized void enable(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        // DONT_KILL_APP changes the component state without killing the running process.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectivityService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables {@link ConnectivityService}.
     *
     * @param context application {@link Context}
     */
    public static synchronized void disable(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectivityService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // After the service is disabled, any running instance is also stopped, so its receiver is
        // unregistered in onDestroy.
        context.stopService(new Intent(context, ConnectivityService.class));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public final IBinder onBind(final Intent intent) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public final void onDestroy() {
        // The receiver exists only if onStartCommand ran. It is disabled before it is
        // unregistered, then cleared so a second onDestroy does nothing.
        if (null != connectivityReceiver) {
            connectivityReceiver.disable();

            this.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {

        // The receiver is registered only once per instance. Repeated start commands reuse it.
        if (null == connectivityReceiver) {
            connectivityReceiver = new ConnectivityReceiver(this, (byte) 0);
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // When already online, hand off at once. Otherwise wait for the connectivity broadcast to
        // trigger the hand-off.
        if (ConnectivityChecker.hasInternet(this.getApplicationContext())) {

            startEtAndStopSelf();
        }

        // Not sticky: if the process is killed, this service stays stopped until start() is called
        // again.
        return START_NOT_STICKY;
    }
}
