/*
 * Coordinates service start-up as a small state machine driven by message codes. Code 0 starts one
 * InitializationTask thread, or releases that request's wake lock if one is already running; code
 * 1 stores the preferences the task hands back; code 2 ends initialization and either stops the
 * service or starts monitoring and replays the queued intents. The stop path releases one wake
 * lock hold, while the destroyed and enabled paths release every remaining hold.
 */
package com.soldevo.locale;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.soldevo.locale.service.SituationService;

/**
 * Handler that will process the state machine for coordinating receivers with the {@code <internal>}
 * service object.
 */
final class ServiceHandler extends Handler {
   /**
    * The object that owns this {@code ServiceHandler}.
    */
   final SituationMonitor owner;

   /**
    * Set by message 1 and read only on the enabled path of message 2, which InitializationTask
    * sends only after message 1.
    */
   private SharedPreferences preferences;

   /**
    * The thread responsible for initialization operations.
    */
   private Thread initThread = null;

   private ServiceHandler(final SituationMonitor owningObject) {
      this.owner = owningObject;
   }

   ServiceHandler(final SituationMonitor owningObject, final byte ignored) {
      this(owningObject);
   }

   @Override
   public final void handleMessage(final Message message) {
      switch (message.what) {
         case 0: {
            /*
             * Start initialization once; further requests only release their wake lock.
             */
            if (null == initThread) {
               // The task reads the head of the owner's queues right now, so it initializes for
               // the first queued intent and start id.
               initThread = new Thread(new InitializationTask(this), "ServiceInitialization");
               initThread.start();
            } else
               owner.wakeLock.release();
            break;
         }
         case 1:
            preferences = (SharedPreferences)message.obj;
            break;

         case 2: {
            final Intent intent = (Intent)message.obj;
            final int startId = message.arg1;
            // arg2 is 1 only when InitializationTask found an enabled situation and read the
            // preference as true.
            final boolean isEnabled = (1 == message.arg2) ? true : false;

            /*
             * Initialization is now complete.
             */
            initThread = null;

            if (SituationService.isDestroyed(owner.service)) {
               /*
                * The service was destroyed while initializing, so drop everything that was queued.
                */
               owner.queuedIntents.clear();
               owner.queuedStartIds.clear();

               // Pending code 0 messages are removed because initThread is now null, so any one of
               // them would start a fresh initialization.
               removeMessages(0);

               // The wake lock may be held more than once, so it is released until no hold
               // remains.
               while (owner.wakeLock.isHeld())
                  owner.wakeLock.release();
               break;
            }

            // On the disabled path stopSelfResult stops the service only if startId is the latest
            // start, and this start's hold is released either way. On the enabled path an inexact
            // alarm using the safety intent repeats every 900 000 ms (15 × 60 × 1000), first
            // firing one interval from now on the elapsed-realtime clock, and wakes the device.
            if (!isEnabled) {
               owner.service.stopSelfResult(startId);
               owner.wakeLock.release();
            } else {
               /*
                * 15 minutes in milliseconds
                */
               final long mDelayMilliseconds = (15L * 60L * 1000L);

               ((AlarmManager)owner.service.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                  SystemClock.elapsedRealtime() + mDelayMilliseconds, mDelayMilliseconds, SituationService.getAlarmSafetyIntent(owner.service));

               // The observer gets its own background HandlerThread so that its queries on each
               // change stay off the main thread; its constructor throws if handed a main-looper
               // handler.
               SituationService.setHandlerThread(owner.service,
                  LocaleHelper.createHandlerThread(SituationContentObserver.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND));

               SituationService.setContentObserver(owner.service,
                  new SituationContentObserver(owner.service, new Handler(SituationService.getHandlerThread(owner.service).getLooper())));

               // Passing true also delivers changes made to descendant URIs, so an update to a
               // single row still triggers the observer.
               owner.service.getContentResolver().registerContentObserver(SituationUris.CONTENT_URI, true,
                  SituationService.getContentObserver(owner.service));

               owner.service.getContentResolver().registerContentObserver(SituationMetadataUris.CONTENT_URI, true,
                  SituationService.getContentObserver(owner.service));

               // The listener is registered only here, so preference changes made during
               // initialization never start a shutdown.
               SituationService.setPreferenceListener(owner.service, new PreferenceChangeListener(owner.service, (byte) 0));
               preferences.registerOnSharedPreferenceChangeListener(SituationService.getPreferenceListener(owner.service));

               // The preference is read a second time: if it is now false and startId is still the
               // latest start, so stopSelfResult stops the service, the queued work is dropped
               // instead of started.
               if (!preferences.getBoolean("hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1", false) &&
                  owner.service.stopSelfResult(startId)) {
                  owner.queuedIntents.clear();
                  owner.queuedStartIds.clear();

                  /*
                   * Clear any pending initialization tasks.
                   */
                  removeMessages(0);
               } else {
                  // Otherwise the service goes foreground with notification id 5, the situation
                  // manager is initialized, and the triggering intent is posted before the queued
                  // ones.
                  owner.service.startForeground(5, SituationService.getNotification(owner.service));

                  SituationService.getSituationManager(owner.service).postInitialize();

                  SituationService.getSituationManager(owner.service).postIntent(intent);

                  owner.onInitialized();

                  for (final Intent queuedIntent : owner.queuedIntents) {
                     SituationService.getSituationManager(owner.service).postIntent(queuedIntent);
                  }

                  // Clears pending code 0 requests so that none of them starts a second
                  // initialization now that initThread is null.
                  removeMessages(0);
               }

               /*
                * Release all wake locks still held by the owner.
                */
               while (owner.wakeLock.isHeld())
                  owner.wakeLock.release();
            }

            break;
         }
         default: {
            // Unknown codes are ignored here, unlike NotificationUpdateCallback, which throws.
            break;
         }
      }
   }
}
