/*
 * Shows a long toast through the backup service's application context, choosing the success or
 * failure message from the flag given at construction. Toast needs a thread with a Looper, so
 * run() must execute on one, such as the main thread.
 */
package com.soldevo.locale;

import android.widget.Toast;

import com.soldevo.locale.storage.backup.SituationBackupServiceInternal;

public final class BackupToastRunnable implements Runnable {
   private SituationBackupServiceInternal backupService;

   private boolean succeeded;

   public BackupToastRunnable(SituationBackupServiceInternal backupService, boolean succeeded) {
      this.backupService = backupService;
      this.succeeded = succeeded;
   }

   @Override
   public final void run() {
      Toast.makeText(
         backupService.getApplicationContext(),
         backupService.getString(succeeded ? R.string.home_dialog_backup_toast_succeeded
            : R.string.home_dialog_backup_toast_failed), Toast.LENGTH_LONG).show();
   }
}
