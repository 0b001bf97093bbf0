package com.soldevo.locale.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.soldevo.locale.AnalyticsSession;
import com.soldevo.locale.LocaleApplication;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.MainThreadException;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;
import com.soldevo.locale.SituationDispatcher;
import com.soldevo.locale.SituationIntentReceiver;
import com.soldevo.locale.SituationMonitor;
import com.soldevo.locale.SituationReceiver;
import com.soldevo.locale.conditions.PluginConditionFactory$PluginAsynchronousUpdateReceiver;
import com.soldevo.locale.service.receivers.external.BootReceiver;
import com.soldevo.locale.service.receivers.external.ReinstallReceiverCompat;
import com.soldevo.locale.service.receivers.internal.AlarmReceiver;
import com.soldevo.locale.service.receivers.internal.NotificationClickReceiver;
import com.soldevo.locale.service.receivers.internal.StartReceiver;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Long-running service that handles situation updates.
 */
public final class SituationService extends Service {

    /**
     * Analytics session for the service.
     */
    private static AnalyticsSession analyticsSession = null;

    /**
     * Number of update requests. Every 100th request also starts an update of {@link EtService}.
     */
    private static int startCount = 0;

    /**
     * Lock used when enabling or disabling components.
     */
    private static final Object[] lock = new Object[0];

    /**
     * Channel of the ongoing notification.
     */
    private static final String NOTIFICATION_CHANNEL = "ongoing"; //$NON-NLS-1$

    /**
     * When set, incoming intents are queued instead of being handled.
     */
    private boolean queueing = false;

    /**
     * Intents received while queueing.
     */
    private final List<Intent> pendingIntents = new LinkedList<Intent>();

    /**
     * Volatile so that threads other than the one running onCreate see the dispatcher assigned
     * there.
     */
    private volatile SituationDispatcher situationManager;

    private SituationMonitor situationHandler;

    /**
     * Both receivers are created once per instance, registered in onCreate, and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver situationReceiver = new SituationIntentReceiver((byte) 0);

    private final BroadcastReceiver localeReceiver = new SituationReceiver((byte) 0);

    /**
     * Broadcast sent to {@link AlarmReceiver} as a safety net alarm.
     */
    private PendingIntent alarmSafetyIntent;

    private ContentObserver contentObserver;

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private HandlerThread handlerThread;

    /**
     * Set in onDestroy and read through isDestroyed.
     */
    private boolean destroyed = false;

    private Notification ongoingNotification;

    /**
     * Enables all components needed while situations are active.
     *
     * @param context application context.
     * @see #disableComponents(Context)
     */
    public static void enableComponents(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        // The same lock is used by disableComponents and exposed through getLock. This keeps an
        // enable and a disable from interleaving, which could leave the component states and the
        // stored flag out of step.
        synchronized (lock) {
            /*
             * Enable the components for ongoing events
             */
            final PackageManager packageManager = context.getPackageManager();
            // DONT_KILL_APP toggles the component without killing the running process.
            // disableComponents must reverse exactly this set of components.
            packageManager.setComponentEnabledSetting(new ComponentName(context, BootReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(context, ReinstallReceiverCompat.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(context, AlarmReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(context, PluginConditionFactory$PluginAsynchronousUpdateReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            /*
             * Also enable the connectivity service.
             */
            ConnectivityService.enable(context);

            /*
             * Store the state change in the preferences.
             */
            LocaleHelper.putBooleanPreference(context, "com.soldevo.locale.preferences.main", "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1", true); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Sends an update broadcast to {@link StartReceiver}.
     *
     * @param context Application {@link Context}. This value cannot be null.
     * @param situationDescriptor intent whose extras and action are passed along. May be null.
     * @param isForceCheck {@code true} to force a condition check.
     */
    public static void sendUpdateBroadcast(final Context context, final Intent situationDescriptor, final boolean isForceCheck) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        final Object[] callerInfo = { Thread.currentThread().getStackTrace()[3].getClassName(), Thread.currentThread().getStackTrace()[3].getMethodName() };

        final Intent i = new Intent(context, StartReceiver.class).setAction("com.soldevo.locale.intent.action.UPDATE_SITUATIONS"); //$NON-NLS-1$

        // With a null descriptor, the broadcast carries only its action and the force flag.
        if (null != situationDescriptor) {
            i.putExtras(situationDescriptor);
            // The descriptor's own action is kept in an extra, because this broadcast's action
            // replaces it.
            i.putExtra("com.soldevo.locale.intent.EXTRA_STRING_PREVIOUS_ACTION", situationDescriptor.getAction()); //$NON-NLS-1$
        }

        // Only receivers holding the internal permission receive this broadcast.
        context.sendBroadcast(i.putExtra("com.soldevo.locale.intent.extra.BOOLEAN_FORCE_CONDITION_CHECK", isForceCheck), //$NON-NLS-1$
                "com.soldevo.locale.permission.INTERNAL"); //$NON-NLS-1$
    }

    /**
     * Makes public the lock used by enableComponents()/disableComponents().
     *
     * @return the lock
     */
    public static Object[] getLock() {
        return lock;
    }

    /**
     * Disables all components enabled by {@link #enableComponents(Context)}.
     *
     * @param context application context.
     * @see #enableComponents(Context)
     */
    public static void disableComponents(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        synchronized (lock) {
            /*
             * Disable the components for ongoing events
             */
            final PackageManager packageManager = context.getPackageManager();
            packageManager.setComponentEnabledSetting(new ComponentName(context, BootReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(context, ReinstallReceiverCompat.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(context, AlarmReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(new ComponentName(context, PluginConditionFactory$PluginAsynchronousUpdateReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            /*
             * Also disable the connectivity service.
             */
            ConnectivityService.disable(context);

            /*
             * Store the state change in the preferences.
             */
            LocaleHelper.putBooleanPreference(context, "com.soldevo.locale.preferences.main", "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1", false); //$NON-NLS-1$ //$NON-NLS-2$

        }
    }

    /**
     * Starts {@link SituationService} with the extras and action of the given intent.
     *
     * @param context Application {@link Context}. This value cannot be null.
     * @param situationDescriptor intent whose extras and action are passed to the service. May be null.
     * @param isFullFlush {@code true} to force a condition check, or {@code false} otherwise.
     * @throws MainThreadException if not called on the main thread.
     */
    public static void requestUpdate(final Context context, final Intent situationDescriptor, final boolean isFullFlush) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        // Must be called on the main thread. This keeps the unsynchronized static startCount and
        // analyticsSession on a single thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new MainThreadException();
        }

        final Intent intent = new Intent(context, SituationService.class);

        if (null != situationDescriptor) {
            if (LocaleHelper.clearCorruptExtras(situationDescriptor)) {
                situationDescriptor.replaceExtras((Bundle) null);
            }
            // Outside debug builds, the force flag is removed from the caller's intent, which
            // changes it in place. A forced check can then come only from isFullFlush.
            if (!PluginUtils.isDebugBuild(context)) {
                /*
                 * Remove all debugging hints
                 */
                situationDescriptor.removeExtra("com.soldevo.locale.intent.extra.BOOLEAN_FORCE_CONDITION_CHECK"); //$NON-NLS-1$
            }
            // replaceExtras discards any extras already on the intent. The force flag is added
            // after this line so it is not lost.
            intent.replaceExtras(situationDescriptor).setAction(situationDescriptor.getAction());
        }

        // A full flush always requests an ET update. Otherwise an update is requested when
        // startCount is a multiple of 100 before the increment, which happens on the 1st, 101st,
        // 201st and later requests. Full flushes advance the count as well.
        if (isFullFlush) {
            intent.putExtra("com.soldevo.locale.intent.extra.BOOLEAN_FORCE_CONDITION_CHECK", true); //$NON-NLS-1$

            EtService.startUpdate(context, false);
        } else if ((startCount % 100) == 0) {
            /*
             * Otherwise every 100th start, also request an ET update.
             */
            EtService.startUpdate(context, false);
        }

        // Created lazily and shared with onCreate, whichever runs first. It is opened again on
        // every request and closed from onStartCommand.
        if (null == analyticsSession) {
            analyticsSession = new AnalyticsSession(context, SituationService.class.getName(), false);
        }
        analyticsSession.open();
        startCount++;

        context.startService(intent);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public final IBinder onBind(final Intent i) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        // onCreate opens the session only when it created it itself.
        if (null == analyticsSession) {
            analyticsSession = new AnalyticsSession(this.getApplicationContext(), SituationService.class.getSimpleName(), false);
            analyticsSession.open();
        }

        situationHandler = new SituationMonitor(this, (byte) 0);
        situationManager = new SituationDispatcher(this.getApplicationContext());

        /*
         * Create the safety net alarm Intent
         */
        alarmSafetyIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0,
                new Intent("com.soldevo.locale.intent.action.ALARM_SAFETY_NET").setClassName(this.getPackageName(), AlarmReceiver.class.getName()), PendingIntent.FLAG_IMMUTABLE); //$NON-NLS-1$

        /*
         * Create the ongoing notification.
         */
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                this.getString(R.string.notification_channel_ongoing), NotificationManager.IMPORTANCE_LOW));
        ongoingNotification = new Notification.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL).setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(this.getString(R.string.notification_ongoing_primary_no_active_situations))
                .setContentText(this.getString(R.string.notification_ongoing_secondary))
                .setContentIntent(PendingIntent.getBroadcast(this.getApplicationContext(), 0, new Intent(this.getApplicationContext(), NotificationClickReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
        ongoingNotification.when = 0;
        ongoingNotification.tickerText = this.getString(R.string.notification_ongoing_ticker_starting);

        /*
         * Register the receivers
         */
        registerReceiver(situationReceiver, new IntentFilter(LocaleApplication.getManager(this.getApplicationContext()).getRegistryChangedAction()),
                "com.soldevo.locale.permission.INTERNAL", null, RECEIVER_NOT_EXPORTED); //$NON-NLS-1$
        // Both receivers accept broadcasts only from senders holding the internal permission.
        registerReceiver(localeReceiver, new IntentFilter(LocaleApplication.getCache(this.getApplicationContext()).getChangeAction()),
                "com.soldevo.locale.permission.INTERNAL", null, RECEIVER_NOT_EXPORTED); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Timeouts are cancelled before teardown, so none fire while the service is shutting down.
        situationHandler.cancelTimeouts();
        destroyed = true;

        if (null != contentObserver) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        if (null != handlerThread) {
            // Quits the looper of the thread given through setHandlerThread.
            handlerThread.getLooper().quit();
        }
        if (null != preferenceListener) {
            getSharedPreferences("com.soldevo.locale.preferences.main", 0).unregisterOnSharedPreferenceChangeListener(preferenceListener); //$NON-NLS-1$
        }

        /*
         * If we are not queueing Intents internally, then post the teardown and wait for it.
         */
        if (!queueing) {
            // This blocks the calling thread until the dispatcher has processed the stop message.
            final CountDownLatch latch = new CountDownLatch(1);
            situationManager.postShutdown(false, latch);
            try {
                latch.await();
            } catch (final InterruptedException e) {
                /*
                 * Intentionally left blank
                 */
            }
        } else {
            /*
             * Otherwise, broadcast all pending intents again
             */
            for (final Intent currentIntent : pendingIntents) {
                // While queueing, the dispatcher is never torn down here. Instead, held intents
                // are sent again through StartReceiver so a later instance handles them. A null
                // intent held here becomes a broadcast that carries no descriptor.
                sendUpdateBroadcast(this.getApplicationContext(), currentIntent, /* isForceCheck */false);
            }
            pendingIntents.clear();
        }

        unregisterReceiver(situationReceiver);
        unregisterReceiver(localeReceiver);

        // Also removes the ongoing notification.
        stopForeground(true /* isRemovingNotification */);
    }

    /**
     * @return {@code true} if the service has been destroyed.
     */
    public static boolean isDestroyed(final SituationService service) {
        return service.destroyed;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        try {
            final Object[] logArgs = { null == intent ? null : intent.toString(), null == intent ? null : LocaleHelper.bundleToString(intent.getExtras()) };

            /*
             * If this instance is queueing up intents, then simply append them to the Queue
             */
            if (queueing) {
                // The intent may be null after a sticky restart. It is queued as-is.
                pendingIntents.add(intent);
            } else {
                situationHandler.handleStart(intent, startId);
            }
        } finally {
            if (null != analyticsSession) {
                // The session is closed when it reports that it should close. In debug builds it
                // is closed after every start.
                if (analyticsSession.shouldClose() || PluginUtils.isDebugBuild(this.getApplicationContext())) {
                    analyticsSession.close();
                }
            }
        }

        // Sticky: after the process is killed, the service is restarted with a null intent.
        return START_STICKY;
    }

    public static SharedPreferences.OnSharedPreferenceChangeListener setPreferenceListener(final SituationService instance, final SharedPreferences.OnSharedPreferenceChangeListener newPreferenceListener) {
        instance.preferenceListener = newPreferenceListener;
        return instance.preferenceListener;
    }

    public static ContentObserver setContentObserver(final SituationService instance, final ContentObserver newContentObserver) {
        instance.contentObserver = newContentObserver;

        return instance.contentObserver;
    }

    public static boolean isQueueing(final SituationService instance) {
        return instance.queueing;
    }

    public static Notification getNotification(final SituationService instance) {
        return instance.ongoingNotification;
    }

    public static Notification setNotification(final SituationService instance, final Notification newNotification) {
        instance.ongoingNotification = newNotification;
        return instance.ongoingNotification;
    }

    /**
     * This only ever sets queueing to true. Nothing here clears it.
     */
    public static boolean setQueueing(final SituationService instance) {
        instance.queueing = true;
        return instance.queueing;
    }

    public static HandlerThread getHandlerThread(final SituationService instance) {
        return instance.handlerThread;
    }

    public static HandlerThread setHandlerThread(final SituationService instance, final HandlerThread newHandlerThread) {
        instance.handlerThread = newHandlerThread;
        return instance.handlerThread;
    }

    public static ContentObserver getContentObserver(final SituationService instance) {
        return instance.contentObserver;
    }

    public static SharedPreferences.OnSharedPreferenceChangeListener getPreferenceListener(final SituationService instance) {
        return instance.preferenceListener;
    }

    public static PendingIntent getAlarmSafetyIntent(final SituationService instance) {
        return instance.alarmSafetyIntent;
    }

    public static SituationDispatcher getSituationManager(final SituationService instance) {
        return instance.situationManager;
    }
}
