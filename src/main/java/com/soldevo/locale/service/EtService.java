/*
 * Runs one update pass per received intent, and routes requests to ConnectivityService when there
 * is no internet. An unforced pass is skipped if the timestamp in preferences is at most one day
 * old. Otherwise it stores the new time and starts ConfigurationService. It may post an app-update
 * notification based on the cached configuration. It then starts two analytics sends and, unless
 * turned off in configuration, a license check, each releasing its own CountDownLatch. It blocks
 * until all of those latches are released, inside an analytics session that is opened and closed
 * around the pass.
 */
package com.soldevo.locale.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;

import com.soldevo.locale.AnalyticsSession;
import com.soldevo.locale.AnalyticsTracker;
import com.soldevo.locale.ConnectivityChecker;
import com.soldevo.locale.LatchReleaseRunnable;
import com.soldevo.locale.LatchReleaseTask;
import com.soldevo.locale.LicenseCheckListener;
import com.soldevo.locale.LicenseKeyStore;
import com.soldevo.locale.LicenseVerifier;
import com.soldevo.locale.LocaleApplication;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.LooperService;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;
import com.soldevo.locale.ServiceEndpoints;
import com.soldevo.locale.Configuration2;
import com.soldevo.locale.storage.configuration.ConfigurationService;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Periodic E.T. update. Runs at most once a day unless forced. If there is no network connection, {@link ConnectivityService} is started instead.
 */
public final class EtService extends LooperService {

    /**
     * Intent extra holding the force flag; handleIntent reads it with a default of false, so
     * intents without it run unforced.
     */
    private static final String EXTRA_FORCE_UPDATE = EtService.class.getName() + "extra.BOOLEAN_FORCE_UPDATE"; //$NON-NLS-1$

    /**
     * Constructs a new {@link EtService}.
     */
    public EtService() {
        super(EtService.class.getSimpleName());
    }

    /**
     * Helper to request an update from ET.
     *
     * @param context Application {@link Context}. This value cannot be null.
     * @param isForced true to force an update regardless of when the last update occurred.
     */
    public static void startUpdate(final Context context, final boolean isForced) {
        if (null == context) {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.getActiveNetworkInfo();

        // When offline, the force flag is dropped: ConnectivityService later starts this service
        // with a plain intent, so that deferred run is unforced and still subject to the one-day
        // check.
        if (ConnectivityChecker.hasInternet(context.getApplicationContext())) {
            context.startService(new Intent(context, EtService.class).putExtra(EXTRA_FORCE_UPDATE, isForced));
        } else {

            /*
             * Start the connectivity service so that the update runs when the network is restored.
             */
            ConnectivityService.start(context);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.soldevo.locale.LooperService#handleIntent(android.content.Intent)
     */
    @Override
    protected final void handleIntent(final Intent intent) {
        final AnalyticsSession analyticsSession = new AnalyticsSession(this.getApplicationContext(), EtService.class.getSimpleName(), true);
        try {
            analyticsSession.open();

            boolean isForceUpdate;
            // A null intent carries no extras and is treated as an unforced request.
            if (intent == null) {
                isForceUpdate = false;
            } else {
                isForceUpdate = intent.getBooleanExtra(EXTRA_FORCE_UPDATE, false);
            }

            boolean isUpdateDue = true;
            if (!isForceUpdate) {
                long lastUpdateTime = LocaleHelper.getPreferenceLong(this.getApplicationContext(), "com.soldevo.locale.preferences.installation", //$NON-NLS-1$
                        "t8oGSkfrmOVG9Kqm1mNSrOA4Db9Jkj"); //$NON-NLS-1$
                if (lastUpdateTime > System.currentTimeMillis()) {
                    /*
                     * If the system time went backwards, treat the stored time as 0.
                     */
                    lastUpdateTime = 0;
                }
                // Example: a last run 10 hours ago gives 36,000,000 ms elapsed, which is at most
                // INTERVAL_DAY (86,400,000), so the pass is skipped; a stored 0 gives an elapsed
                // time far above one day, so the pass runs.
                final long elapsed = System.currentTimeMillis() - lastUpdateTime;
                final Object[] logArgs = { elapsed, AlarmManager.INTERVAL_DAY - elapsed };
                // Exactly one day elapsed still counts as not due; the pass runs only once elapsed
                // exceeds INTERVAL_DAY.
                if (elapsed <= AlarmManager.INTERVAL_DAY) {
                    isUpdateDue = false;
                }
            }

            if (isUpdateDue) {
                // The configuration is read from the cache before ConfigurationService is started,
                // so the version check below uses values cached before this run.
                final Configuration2 cachedConfiguration = LocaleApplication.getCache(this.getApplicationContext()).getConfiguration();

                // The timestamp is written before any of the work below, so an exception later in
                // the pass still holds off the next unforced pass for a day.
                LocaleHelper.putLongPreference(this.getApplicationContext(), "com.soldevo.locale.preferences.installation", //$NON-NLS-1$
                        "t8oGSkfrmOVG9Kqm1mNSrOA4Db9Jkj", System.currentTimeMillis()); //$NON-NLS-1$

                ConfigurationService.start(this.getApplicationContext());

                final int currentVersionCode = PluginUtils.getVersionCode(this.getApplicationContext());
                // Either cached integer exceeding the installed version code triggers the
                // notification; a key that is absent is skipped. Example: version code 40 with one
                // key set to 42 notifies.
                if ((cachedConfiguration.genericConfig.hasInteger("tR2eBmY8J3NEFdc7CXGCHdolk") && currentVersionCode < cachedConfiguration.genericConfig //$NON-NLS-1$
                        .getInteger("tR2eBmY8J3NEFdc7CXGCHdolk")) //$NON-NLS-1$
                        || (cachedConfiguration.genericConfig.hasInteger("SBQdr42wnzzdSKzwt3oqmd6Lg") && currentVersionCode < cachedConfiguration.genericConfig //$NON-NLS-1$
                                .getInteger("SBQdr42wnzzdSKzwt3oqmd6Lg"))) { //$NON-NLS-1$
                    /*
                     * Notify the user that an update of the app is available.
                     */

                    final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                    // The notification is cancelled and then reposted under the same id 6, so at
                    // most one update notice is shown.
                    notificationManager.cancel(6);

                    final Notification notification = new Notification(R.drawable.ic_stat_notify, this.getString(R.string.notification_update_ticker), System.currentTimeMillis());
                    notification.setLatestEventInfo(this.getApplicationContext(), this.getString(R.string.notification_update_primary), this.getString(R.string.notification_update_secondary),
                            PendingIntent.getActivity(this.getApplicationContext(), 0,
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soldevo.locale")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE)); //$NON-NLS-1$
                    notificationManager.notify(6, notification);
                }

                /*
                 * Wait for each of the checks to finish. Note they run asynchronously.
                 */
                final List<CountDownLatch> runningTasks = new LinkedList<CountDownLatch>();

                {
                    // Each asynchronous task gets its own latch with count 1, added to
                    // runningTasks before the task starts; the runnable or task passed to send
                    // releases it.
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    runningTasks.add(countDownLatch);
                    final AnalyticsTracker primaryAnalyticsTracker = new AnalyticsTracker(this.getApplicationContext(), ServiceEndpoints.getApiKey(this.getApplicationContext()));
                    primaryAnalyticsTracker.send(new LatchReleaseRunnable(countDownLatch));
                }

                PluginUtils.checkNotMonkey(this.getApplicationContext());

                /*
                 * Post a custom event.
                 */
                {
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    runningTasks.add(countDownLatch);
                    // This second tracker uses the secondary API key and queues one event before
                    // sending.
                    final AnalyticsTracker legacyTracker = new AnalyticsTracker(this.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(this.getApplicationContext()));
                    legacyTracker.trackEvent("E.T.", null); //$NON-NLS-1$
                    legacyTracker.send(new LatchReleaseTask(countDownLatch));
                }

                // The license check runs unless the cached configuration sets this flag to false;
                // a missing flag defaults to true.
                if (cachedConfiguration.genericConfig.getBoolean("KWLreRfhnCzyplTp7TOXc7Xd4", true)) { //$NON-NLS-1$
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    runningTasks.add(countDownLatch);
                    final LicenseKeyStore licenseKeyStore = new LicenseKeyStore(this.getApplicationContext());
                    final LicenseVerifier checker = new LicenseVerifier(this.getApplicationContext(), licenseKeyStore,
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCF59lwJ+19wTSEGvtgRLaWOlOCS+eTj29U6jCb1SnZT6EDBh9JheOBqMxbM4Efux6qLYNmrPF8HuTl5SdbMktimYQlTFZgJaUbue95Am/Kp3uyUTNwYMbmUby38GUf6V7JJHTxWXGZjJ6PKUG+BZ5p6T3/5SvtpXcumNpbl98P6wIDAQAB"); //$NON-NLS-1$
                    // The latch and key store are handed to the listener, so the wait loop below
                    // depends on that listener releasing the latch.
                    checker.checkLicense(new LicenseCheckListener(this, checker, countDownLatch, licenseKeyStore));
                }

                // Latches are awaited in insertion order, and handleIntent returns only after
                // every task started above has released its latch.
                for (final CountDownLatch currentLatch : runningTasks) {
                    try {
                        currentLatch.await();
                    } catch (final InterruptedException e) {
                        /*
                         * Intentionally left blank.
                         */
                    }
                }
            }

        } finally {
            // Closing in finally ends the session even when the pass is skipped or one of the
            // steps throws.
            analyticsSession.close();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public final IBinder onBind(final Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }
}
