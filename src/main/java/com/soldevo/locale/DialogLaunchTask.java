/*
 * Reads a boolean from the main preferences file and, only when it is false, starts DialogActivity
 * with an extra naming NotificationDialogFragment.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.ui.activities.DialogActivity;

public final class DialogLaunchTask implements Runnable {
   private Context context;

   public DialogLaunchTask(Context context) {
      this.context = context;
   }

   @Override
   public final void run() {
      final boolean preferenceValue =
         LocaleHelper.getPreferenceBoolean(context.getApplicationContext(), "com.soldevo.locale.preferences.main", "taXR0TVF8UFhLtqPlf6NfrkOif6sLL");

      /*
       * Only launch the dialog when the preference is not set
       */
      if (!preferenceValue) {
         // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an application
         // context rather than from an activity; EXCLUDE_FROM_RECENTS keeps the new task out of
         // the recents list.
         context.startActivity((new Intent(context.getApplicationContext(), DialogActivity.class)).putExtra(DialogActivity.classExtraKey,
            NotificationDialogFragment.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
      }
   }
}
