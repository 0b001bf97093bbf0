/*
 * Performs the same preference check and DialogActivity launch as DialogLaunchTask, but on behalf
 * of NotificationClickReceiver and keeping its broadcast alive while it runs. goAsync() is called
 * in the constructor, so the task must be built inside the receiver's onReceive, and run() ends
 * the broadcast with finish().
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.service.receivers.internal.NotificationClickReceiver;
import com.soldevo.locale.ui.activities.DialogActivity;

/**
 * Background task that will launch the notification dialog unless the preference is set.
 */
public final class NotificationClickTask implements Runnable {
   private NotificationClickReceiver receiver;

   private Context context;

   private final BroadcastReceiver.PendingResult pendingResult;

   /**
    * @param receiver Receiver that invoked this task.
    */
   public NotificationClickTask(final NotificationClickReceiver receiver, final Context context) {
      this.receiver = receiver;
      this.context = context;

      pendingResult = receiver.goAsync();
   }

   @Override
   public final void run() {
      final boolean preferenceValue =
         LocaleHelper.getPreferenceBoolean(context, "com.soldevo.locale.preferences.main", "taXR0TVF8UFhLtqPlf6NfrkOif6sLL");

      if (!preferenceValue) {
         context.startActivity((new Intent(context.getApplicationContext(), DialogActivity.class)).putExtra(DialogActivity.classExtraKey,
            NotificationDialogFragment.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
      }

      // Without this call the broadcast stays pending until the system gives up on it.
      pendingResult.finish();
   }
}
