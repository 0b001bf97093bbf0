package com.soldevo.locale.storage.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.SituationBackupHelper;
import com.soldevo.locale.service.SituationService;

import java.io.IOException;

/**
 * Backup agent for backing up Locale preferences and serialized situations.
 */
public class LocaleBackupAgent extends BackupAgentHelper
{
    /**
     * Indicate that the app was just installed and should participate in the next available backup.
     * 
     * @param context Application context.
     */
    public static void markInstallationForBackup(final Context context)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context cannot be null");
        }

        /*
         * If the flag is already set, a backup has already been requested.
         */
        if (LocaleHelper.getPreferenceBoolean(context, "com.soldevo.locale.preferences.installation",
                "GExCrQq8DDtzOxqeKbY5ALjBM9nks4"))
        {
            // The flag stays true until onBackup clears it, so repeated calls between two backups
            // request only one backup.
            return;
        }

        /*
         * Set the flag so that no further backup is requested until the next backup clears it.
         */
        LocaleHelper.putBooleanPreference(
                context,
                "com.soldevo.locale.preferences.installation",
                "GExCrQq8DDtzOxqeKbY5ALjBM9nks4",
                true);

        // This only schedules a backup; the system calls onBackup of this agent later.
        BackupManager.dataChanged(context.getPackageName());
    }

    @Override
    public void onBackup(final ParcelFileDescriptor oldState, final BackupDataOutput data,
            final ParcelFileDescriptor newState) throws IOException
    {
        /*
         * Clear the flag so that a later call to markInstallationForBackup requests a new backup.
         */
        LocaleHelper.putBooleanPreference(getApplicationContext(), "com.soldevo.locale.preferences.installation",
                "GExCrQq8DDtzOxqeKbY5ALjBM9nks4", false);

        // The flag lives in its own preferences file, which neither helper backs up, so it is
        // cleared before delegating and never comes back on restore.
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The helper keys tag each helper's entities in the backup data; renaming a key keeps data
        // from older backups from reaching that helper on restore.
        addHelper(SITUATION_BACKUP_HELPER, new SituationBackupHelper(getApplicationContext()));

        // Only the main preferences file is backed up, not the installation flag's file.
        addHelper(LOCALE_BACKUP_HELPER, new SharedPreferencesBackupHelper(
                getApplicationContext(), "com.soldevo.locale.preferences.main"));
    }

    @Override
    public void onRestore(final BackupDataInput data, final int appVersionCode,
            final ParcelFileDescriptor newState) throws IOException
    {
        /*
         * Disable the components while the restore is running.
         */
        SituationService.disableComponents(getApplicationContext());

        // The components were disabled above, so nothing acts on preferences or situations while
        // the helpers replace them.
        super.onRestore(data, appVersionCode, newState);

        /*
         * After restoring, re-enable the components if the restored preferences say so.
         */
        if (LocaleHelper.getPreferenceBoolean(getApplicationContext(), "com.soldevo.locale.preferences.main",
                "hRbNJ9LgHvCrlLQ0z5tkBot5yinpC1"))
        {
            SituationService.enableComponents(getApplicationContext());
            // The update broadcast is sent only after enabling, never while the components are
            // disabled.
            SituationService.sendUpdateBroadcast(getApplicationContext(), null, false);
        }
        else
        {
            SituationService.disableComponents(getApplicationContext());
        }
    }

    /**
     * Name under which the shared preferences are backed up.
     */
    private static final String LOCALE_BACKUP_HELPER = "SharedPreferencesBackupHelper"; //$NON-NLS-1$

    /**
     * Name under which the situations are backed up.
     */
    private static final String SITUATION_BACKUP_HELPER = "SituationBackupHelper"; //$NON-NLS-1$

}
