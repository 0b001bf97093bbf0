/*
 * Runs a foreground service whose notification lists situation names while events are dispatched.
 * onCreate attaches a SituationMonitor, sets the static running flag, resets ServiceState and
 * looks up startForeground and stopForeground by reflection. It then builds the notification with
 * a PendingIntent to LauncherActivity, registers a SituationObserver and starts EventDispatcher.
 * Each onStart queues its intent on the dispatcher and finishes a pending ConditionChecker.
 * onDestroy clears the flag, unregisters the observer, detaches the monitor, waits on a latch for
 * the dispatcher to stop and leaves the foreground; the flag is read through isRunning, which
 * allows only the main thread.
 */
package com.soldevo.locale.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.soldevo.locale.R;
import com.soldevo.locale.SituationUris;
import com.soldevo.locale.ui.activities.LauncherActivity;
import com.soldevo.locale.util.FeatureChecks;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

public final class LocaleService extends Service
{
    /**
     * Class name for logging.
     */
    static final String TAG = LocaleService.class.getSimpleName();

    /**
     * Projection of the situation name and triggered state.
     */
    static final String[] PROJECTION = new String[] { "name",
                                                     "triggered" };

    /**
     * Selection of triggered situations.
     */
    static final String SELECTION = String.format("%s = ?",
            "triggered");

    /**
     * Selection arguments for triggered situations.
     */
    static final String[] SELECTION_ARGS = new String[] { Integer.toString(1) };

    /**
     * Bookkeeping for whether this service is in operation
     */
    private static boolean running = false;

    /**
     * Created and attached in onCreate, then detached and set to null in onDestroy.
     */
    SituationMonitor monitor;

    private ContentObserver contentObserver;

    private Context context;

    private Notification notification;

    private PendingIntent pendingIntent;

    /**
     * Both Method fields are null when the lookup in onCreate fails, and that null selects the
     * setForeground and NotificationManager path in both updateNotification and onDestroy.
     */
    private Method startForegroundMethod;

    private Method stopForegroundMethod;

    /*
     * Reusable argument arrays for the reflective startForeground and stopForeground calls
     */
    private final Object[] startForegroundArgs = new Object[2];

    private final Object[] stopForegroundArgs = new Object[1];

    @Override
    public final void onCreate()
    {
        super.onCreate();

        context = getApplicationContext();

        monitor = new SituationMonitor(getContentResolver());
        monitor.attach(this);

        running = true;

        ServiceState.reset();

        try
        {
            // getMethod searches the public methods of this class and its superclasses; if either
            // lookup fails, both fields are reset to null so the start and stop paths stay paired.
            startForegroundMethod = getClass().getMethod("startForeground", int.class, Notification.class);
            stopForegroundMethod = getClass().getMethod("stopForeground", boolean.class);
        }
        catch (final NoSuchMethodException e)
        {
            startForegroundMethod = null;
            stopForegroundMethod = null;
        }

        /*
         * This pending intent will be used by the notification bar icon, so that
         * tapping the icon will bring up the launcher activity.
         */
        final Intent notificationIntent = new Intent(getApplicationContext(), LauncherActivity.class);
        notificationIntent.putExtra("com.soldevo.locale.intent.extra.NOTIFICATION", true);
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before this one is made,
        // so the notification gets a fresh one carrying the NOTIFICATION extra.
        pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // persistent notification shown while the service runs
        notification = new Notification(R.drawable.ic_stat_notify, null, 0);
        notification.tickerText = null;
        notification.when = 0;

        if (FeatureChecks.isCupcake() || FeatureChecks.isDonut())
        {
            notification.flags = Notification.FLAG_ONGOING_EVENT;
        }

        // A null cursor makes the title the no-active-situations string and puts the service in
        // the foreground before any situation is read.
        updateNotification(null);

        // register the content observer on situations
        contentObserver = new SituationObserver(this, new Handler());
        // The true argument also delivers changes to URIs below SituationUris.CONTENT_URI.
        getContentResolver().registerContentObserver(SituationUris.CONTENT_URI, true, contentObserver);

        EventDispatcher.start();

    }

    @Override
    public final void onStart(final Intent intent, final int startId)
    {
        super.onStart(intent, startId);

        EventDispatcher.enqueue(intent);

        // The checker instance may not exist yet; a pending one is finished after the intent is
        // queued.
        if (ConditionChecker.instance != null)
        {
            if (ConditionChecker.instance.isPending())
            {
                ConditionChecker.instance.finish();
            }
        }
    }

    @Override
    public final IBinder onBind(final Intent intent)
    {
        return null;
    }

    /**
     * Joins the name column of the given cursor into the notification title and closes the cursor,
     * so callers hand it over. Rows "Home" and "Work" give "Home, Work"; a non-null cursor with no
     * rows gives an empty title.
     */
    final void updateNotification(Cursor situations)
    {
        StringBuilder sb = new StringBuilder();

        try
        {
            if (situations == null)
            {
                sb.append(getString(R.string.notification_no_active_situations));
            }
            else
            {
                int nameIndex = situations.getColumnIndexOrThrow("name");

                while (situations.moveToNext())
                {
                    String situationName = situations.getString(nameIndex);

                    sb.append(situationName);

                    // isLast keeps the separator off the final name.
                    if (!situations.isLast())
                    {
                        sb.append(", ");
                    }
                }
            }
        }
        finally
        {
            if (situations != null)
            {
                situations.close();
            }
        }
        notification.setLatestEventInfo(context, sb, getString(R.string.notification_monitoring), pendingIntent);

        if (startForegroundMethod != null)
        {
            // Notification id 5 is the same id cancelled in onDestroy on the fallback path.
            startForegroundArgs[0] = Integer.valueOf(5);
            startForegroundArgs[1] = notification;
            try
            {
                // Exceptions from the reflective call are ignored.
                startForegroundMethod.invoke(this, startForegroundArgs);
            }
            catch (final Exception e)
            {

            }
        }
        else
        {
            setForeground(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(5, notification);
        }
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        if (!isRunning())
        {
            // service was already stopped
        }

        running = false;

        try
        {
            // An IllegalArgumentException here is ignored, so the rest of the teardown still runs.
            getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;

        }
        catch (final IllegalArgumentException e)
        {
        }

        monitor.detach();
        monitor = null;

        // wait for the event dispatcher to release the latch
        final CountDownLatch latch = new CountDownLatch(1);
        // Blocks this thread until the dispatcher counts the latch down; an interrupt ends the
        // wait early.
        EventDispatcher.stop(latch);

        try
        {
            latch.await();
        }
        catch (final InterruptedException e)
        {
        }

        if (stopForegroundMethod != null)
        {
            // Passing true asks stopForeground to remove the notification as well.
            stopForegroundArgs[0] = Boolean.TRUE;
            try
            {
                stopForegroundMethod.invoke(this, stopForegroundArgs);
            }
            catch (final Exception e)
            {

            }
        }
        else
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(5);
            setForeground(false);
        }
    }

    /**
     * Returns a boolean that states whether the service is currently running. This method must always
     * be called from the main thread.
     * @throws RuntimeException if called from any thread except the main thread.
     */
    public static boolean isRunning()
    {
        // The main thread is the one owning the main Looper; any other caller gets a
        // RuntimeException naming its thread.
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread()))
        {
            throw new RuntimeException(String.format("%s.isRunning(): Called from thread %s instead of main thread", TAG, Thread.currentThread().getName()));
        }

        return running;
    }
}
