/*
 * Exposes the cell-based location from CellLocationHandler as a ManagedLocationProvider. Each
 * instance posts its messages to its own handler bound to one static background HandlerThread.
 * Requests from all instances are therefore served one at a time on that thread, and callbacks
 * arrive there rather than on the caller's thread. isAvailable decides whether the provider should
 * be used, based on configuration, device type, CDMA support and network state.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * Location provider based on the cell location.
 */
public final class CellLocationProvider implements ManagedLocationProvider
{
    /**
     * Background thread that handles location requests.
     */
    private static final HandlerThread sHandlerThread = LocaleHelper.createHandlerThread(CellLocationProvider.class.getSimpleName(),
            Process.THREAD_PRIORITY_BACKGROUND);

    /**
     * Application context.
     */
    private final Context context;

    /**
     * Bound to the shared thread's looper; start and stop only enqueue messages on it.
     */
    private final Handler handler;

    /**
     * Constructor.
     * 
     * @param context Application context.
     */
    public CellLocationProvider(final Context context)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        // CellLocationHandler's constructor asks for an application context rather than an
        // Activity.
        this.context = LocaleHelper.getAppContext(context);

        handler = new CellLocationHandler(sHandlerThread.getLooper(), this.context);
    }

    @Override
    public void stop()
    {
        // The handler ignores this message, and requests already queued are not removed.
        handler.sendEmptyMessage(CellLocationHandler.MESSAGE_STOP);
    }

    @Override
    public void start(final LocationCallback callback)
    {
        if (null == callback)
        {
            throw new IllegalArgumentException("callback cannot be null"); //$NON-NLS-1$
        }

        // The callback travels in msg.obj and is cast back by the handler.
        handler.sendMessage(handler.obtainMessage(CellLocationHandler.MESSAGE_REQUEST_LOCATION, callback));
    }

    /**
     * This provider is only available on non-emulator CDMA devices with an available mobile network.
     */
    @Override
    public boolean isAvailable(final LocationMode type)
    {
        if (null == type)
        {
            throw new IllegalArgumentException("type cannot be null"); //$NON-NLS-1$
        }

        final GenericConfig config = LocaleApplication.getCache(context).getConfiguration().genericConfig;
        // A configuration switch, true when unset, can turn the provider off before any device
        // checks run.
        if (!config.getBoolean("UdASU8pa0qHK0yaUqd7ecbbs0", true)) //$NON-NLS-1$
        {
            return false;
        }

        if (PluginUtils.isGenericEmulatorDevice(context))
        {
            return false;
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA))
        {
            return false;
        }

        // Returns false whenever Wi-Fi is reported on and connected.
        if (DeviceUtils.isWifiOnAndConnected(context))
        {
            return false;
        }

        final ConnectivityManager action = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null on devices without a mobile network type.
        final NetworkInfo info = action.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (null == info)
        {
            return false;
        }
        if (!info.isAvailable())
        {
            return false;
        }

        return true;
    }

    @Override
    public int getPriority()
    {
        return 1;
    }

    @Override
    public String getName()
    {
        return "cell"; //$NON-NLS-1$
    }
}
