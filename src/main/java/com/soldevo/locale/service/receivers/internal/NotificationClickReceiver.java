/*
 * Answers a notification press by opening the home activity as a launcher entry in a new task,
 * then handing further work to a background thread. NotificationClickTask or DialogLaunchTask
 * runs, chosen by a PluginUtils capability check.
 */
package com.soldevo.locale.service.receivers.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.NotificationClickTask;
import com.soldevo.locale.DialogLaunchTask;
import com.soldevo.locale.ui.activities.LocaleHomeActivity;
import com.soldevo.locale.PluginUtils;

/**
 * Starts {@link LocaleHomeActivity} when a notification is pressed, then runs a background task.
 */
public final class NotificationClickReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(final Context context, final Intent intent) {
      final Object[] m0 = { intent, LocaleHelper.bundleToString(intent.getExtras()) };

      final Context applicationContext = context.getApplicationContext();

      // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity, and
      // starting an activity from such a context without it fails.
      context.startActivity(new Intent(applicationContext, LocaleHomeActivity.class)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

      if (PluginUtils.isNotificationClickTaskSupported()) {
         // Both branches start a plain named thread, so onReceive returns without waiting for the
         // task to finish.
         new Thread(new NotificationClickTask(this, context), "NotificationClickAsync").start(); //$NON-NLS-1$
      } else {
         new Thread(new DialogLaunchTask(context), "NotificationClickAsync").start(); //$NON-NLS-1$
      }

   }
}
