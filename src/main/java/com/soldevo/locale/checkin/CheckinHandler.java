package com.soldevo.locale.checkin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.service.EtService;

/**
 * Runs the check-ins that {@link CheckinService} queues on a background thread: each one is handed
 * to the current check-in, {@link EtService}. The service acquires {@link #wakeLock} before
 * queuing; it is released once the message is handled.
 */
final class CheckinHandler extends Handler
{
    final PowerManager.WakeLock wakeLock;

    private final Context context;

    CheckinHandler(final Context context)
    {
        super(LocaleHelper.createHandlerThread(CheckinService.TAG, Process.THREAD_PRIORITY_BACKGROUND).getLooper());
        this.context = context;
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CheckinService.TAG);
    }

    @Override
    public void handleMessage(final Message msg)
    {
        try
        {
            final Intent intent = (Intent) msg.obj;
            EtService.startUpdate(context, null != intent && intent.getBooleanExtra(CheckinService.EXTRA_FORCE_UPDATE, false));
        }
        finally
        {
            wakeLock.release();
        }
    }

    void shutdown()
    {
        getLooper().quit();
    }
}
