/*
 * Holds back service starts until the situation engine can take them. Until ready is set, each
 * start first checks that the plugin and cache data are loaded. Within 30 seconds of boot it may
 * then wait for external storage or a network connection, using a receiver and a timeout alarm.
 * When no wait applies, it ends any wait, queues the Intent with its start id, acquires wakeLock
 * and sends the start to its handler. After onInitialized sets ready, starts go straight to the
 * situation manager's postIntent.
 */
package com.soldevo.locale;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import com.soldevo.locale.service.SituationService;

import java.util.LinkedList;

public final class SituationMonitor
{
	private ConnectivityTimeoutReceiver                 connectivityTimeoutReceiver;
	/**
	 * Elapsed realtime of the BOOT_COMPLETED start. It stays 0 otherwise, so the 30-second window
	 * then covers the first 30 seconds since the device booted.
	 */
	long                                                 bootTime;
	
    final SituationService                               service;
    private MediaTimeoutReceiver                         mediaTimeoutReceiver;

    final AnalyticsSession                               wakeLock;
	/**
	 * Set by the first start handled; after that, safety-net alarms are ignored.
	 */
	private boolean                                      initialized;
    boolean                                              ready;
    /**
     * Runs in step with queuedStartIds: each queued start adds one entry to both.
     */
    final LinkedList<Intent>                    queuedIntents;
    final LinkedList<Integer>                    queuedStartIds;
    /**
     * ServiceHandler receives each queued start as a message.
     */
    final Handler                               handler;

    private SituationMonitor(final SituationService situationService)
    {
        service = situationService;

        mediaTimeoutReceiver = null;
        connectivityTimeoutReceiver = null;
        wakeLock = new AnalyticsSession(situationService.getApplicationContext(),
                SituationMonitor.class.getName(), true);

        initialized = false;
        ready = false;
        queuedIntents = new LinkedList();
        queuedStartIds = new LinkedList();
        handler = new ServiceHandler(this, (byte) 0);

        bootTime = 0L;
    }

    public SituationMonitor(final SituationService situationService,
            byte b)
    {
        this(situationService);
    }

    /**
     * Called once the first start has been handed to the situation manager: later starts skip the
     * wait checks.
     */
    final void onInitialized()
    {
        ready = true;
    }
    
    /**
     * Each PendingIntent is built again with the same action and request code 0, so it matches the
     * one given to the alarm and cancels it.
     */
    public final void cancelTimeouts() {
      if (mediaTimeoutReceiver != null)
      {
        ((AlarmManager)service.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(service.getApplicationContext(), 0, new Intent(mediaTimeoutReceiver.timeoutAction), PendingIntent.FLAG_IMMUTABLE));
        service.unregisterReceiver(mediaTimeoutReceiver);
        mediaTimeoutReceiver = null;
      }
      if (connectivityTimeoutReceiver != null)
      {
        ((AlarmManager)service.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(service.getApplicationContext(), 0, new Intent(connectivityTimeoutReceiver.timeoutAction), PendingIntent.FLAG_IMMUTABLE));
        service.unregisterReceiver(connectivityTimeoutReceiver);
        connectivityTimeoutReceiver = null;
      }
    }

    public final void handleStart(Intent intent, int i)
    {
        // 初始化之后的安全网闹钟不再处理
        if ((intent == null) || (!"com.soldevo.locale.intent.action.ALARM_SAFETY_NET".equals(intent.getAction())) || (!this.initialized))
        {
          // Reached by a null Intent, by any action other than the safety-net alarm, or by a
          // safety-net alarm that arrives before the first start.
          initialized = true;
          // ready stays false until onInitialized runs; after that every start goes to postIntent
          // below.
          if (!ready)
          {
        	  if ((intent != null) && ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())))
                bootTime = SystemClock.elapsedRealtime();
    
              String mediaState = Environment.getExternalStorageState();
              
              // If either plugin set or the cache is not loaded yet, nothing happens: this start
              // is neither queued nor passed on.
              if ((LocaleApplication.getManager(service.getApplicationContext()).peekPlugins(0) != null) 
            		  &&(LocaleApplication.getManager(service.getApplicationContext()).peekPlugins(1) != null) 
            		  && (LocaleApplication.getCache(service.getApplicationContext()).peek() != null))
              {
	              // 开机30秒内外部存储尚未就绪：等待挂载或超时
	              if ((SystemClock.elapsedRealtime() < bootTime + 30000L) && (!"mounted".equals(mediaState)) && (!"unmountable".equals(mediaState)) && (!"shared".equals(mediaState)) && (!"nofs".equals(mediaState)))
	              {
	                // Only one receiver and one alarm exist per wait, so more starts during the
	                // wait add nothing, and this start is not queued. Example: BOOT_COMPLETED at
	                // elapsed 12000 ms sets bootTime to 12000, so a start at 20000 ms while
	                // storage is still checking waits for a mount broadcast or the alarm at 42000.
	                if (mediaTimeoutReceiver == null)
	                {
	                  mediaTimeoutReceiver = new MediaTimeoutReceiver((byte)0);
	                  IntentFilter localIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
	                  // ACTION_MEDIA_MOUNTED carries a file: data URI, so the filter must list
	                  // that scheme to match it.
	                  localIntentFilter.addDataScheme("file");
	                  // The timeout action needs the app's internal permission and the receiver is
	                  // not exported; the mount filter is registered separately.
	                  service.registerReceiver(mediaTimeoutReceiver, new IntentFilter(mediaTimeoutReceiver.timeoutAction), "com.soldevo.locale.permission.INTERNAL", null, Context.RECEIVER_NOT_EXPORTED);
	                  service.registerReceiver(mediaTimeoutReceiver, localIntentFilter);
	                  ((AlarmManager)service.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, bootTime + 30000L, PendingIntent.getBroadcast(service.getApplicationContext(), 0, new Intent(mediaTimeoutReceiver.timeoutAction), PendingIntent.FLAG_IMMUTABLE));
	                }
	              }
	              // 开机30秒内：等待网络连接变化或超时
	              else if ((SystemClock.elapsedRealtime() < bootTime + 30000L) && (!ConnectivityChecker.hasInternet(service.getApplicationContext())) && (Settings.System.getInt(service.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0))
	              {
	                // The connectivity wait applies only when storage needs no wait, no internet
	                // is available and airplane mode is off.
	                if (connectivityTimeoutReceiver == null)
	                {
	                  connectivityTimeoutReceiver = new ConnectivityTimeoutReceiver(this, (byte)0);
	                  IntentFilter localIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
	                  service.registerReceiver(connectivityTimeoutReceiver, new IntentFilter(connectivityTimeoutReceiver.timeoutAction), "com.soldevo.locale.permission.INTERNAL", null, Context.RECEIVER_NOT_EXPORTED);
	                  service.registerReceiver(connectivityTimeoutReceiver, localIntentFilter);
	                  ((AlarmManager)service.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, bootTime + 30000L, PendingIntent.getBroadcast(service.getApplicationContext(), 0, new Intent(connectivityTimeoutReceiver.timeoutAction), PendingIntent.FLAG_IMMUTABLE));
	                }
	              }
	              else
	              {
	                // No wait applies, so any earlier wait is ended before the start is queued.
	                if (mediaTimeoutReceiver != null)
	                {
	                  ((AlarmManager)service.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(service.getApplicationContext(), 0, new Intent(mediaTimeoutReceiver.timeoutAction), PendingIntent.FLAG_IMMUTABLE));
	                  service.unregisterReceiver(mediaTimeoutReceiver);
	                  mediaTimeoutReceiver = null;
	                }
	                if (connectivityTimeoutReceiver != null)
	                {
	                  ((AlarmManager)service.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(service.getApplicationContext(), 0, new Intent(connectivityTimeoutReceiver.timeoutAction), PendingIntent.FLAG_IMMUTABLE));
	                  service.unregisterReceiver(connectivityTimeoutReceiver);
	                  connectivityTimeoutReceiver = null;
	                }
	                queuedIntents.add(intent);
	                queuedStartIds.add(Integer.valueOf(i));
	                wakeLock.acquire();
	                // what is 0, arg1 carries the start id and obj carries the Intent.
	                handler.sendMessage(handler.obtainMessage(0, i, 0, intent));
	              }
              }
          }
          else
          	SituationService.getSituationManager(service).postIntent(intent);
        }
    }
}
