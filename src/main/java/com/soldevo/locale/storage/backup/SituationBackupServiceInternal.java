package com.soldevo.locale.storage.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;

import com.soldevo.locale.LocaleApplication;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.LooperService;
import com.soldevo.locale.BackupToastRunnable;
import com.soldevo.locale.SituationBackup;
import com.soldevo.locale.analytics.ExceptionService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Service that writes a compressed backup of the situations to internal or external storage.
 */
public final class SituationBackupServiceInternal extends LooperService
{

    /**
     * Starts the backup flow. The backup will only be performed if the preference has enabled
     * backups.
     * 
     * @param context Application context. Must not be null.
     */
    public static void startIfEnabled(final Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        // The configuration value defaults to true, so backups run when the key is missing.
        if (LocaleApplication.getCache(context).getConfiguration().genericConfig.getBoolean(
            "n6BQ5ZlMd1NxTUYMRRZvfqYWw", true))
        {
            // No toast extra is set, so handleIntent reads it as false.
            context.startService(new Intent(context,
                    SituationBackupServiceInternal.class).putExtra(EXTRA_IS_INTERNAL, true));

        }
    }

    /**
     * Triggers a backup to external storage and shows a toast with the result.
     * 
     * @param context Application context. Must not be null.
     */
    public static void startAsToast(final Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
        }

        context.startService(new Intent(context,
                SituationBackupServiceInternal.class).putExtra(EXTRA_IS_INTERNAL, false)
                .putExtra(EXTRA_IS_TOAST, true));

    }

    /**
     * Written in onCreate and read in handleIntent, hence volatile.
     */
    private volatile Handler handler2;

    public SituationBackupServiceInternal()
    {
        super(SituationBackupServiceInternal.class.getSimpleName());
    }

    @Override
    protected final void handleIntent(final Intent intent)
    {
        /*
         * Remove any leftover backup files first.
         */
        LocaleHelper.deleteFilesWithPrefix(getApplicationContext(), "backup.xml.gz");

        // An intent without this extra writes to internal storage.
        final boolean isInternalStorage = intent.getBooleanExtra(EXTRA_IS_INTERNAL, true);

        final boolean isToast = intent.getBooleanExtra(EXTRA_IS_TOAST, false);

        // Becomes true only if writeBackup returns and the stream then closes without error.
        boolean isClean = false;

        File tempFile = null;
        File destinationFile = null;
        GZIPOutputStream compressor = null;

        try
        {
            if (isInternalStorage)
            {
                tempFile = File.createTempFile("backup.xml.gz", null, LocaleHelper.getTempDirectory(getApplicationContext()));
                destinationFile = getFileStreamPath("backup.xml.gz");
            }
            else
            {
                final File storageDirectory = Environment.getExternalStorageDirectory();

                // The temp file is created in the same directory as the destination, so the final
                // move stays within external storage.
                tempFile = File.createTempFile("com.soldevo.locale.backup.xml.gz", null, storageDirectory);

                destinationFile = new File(Environment.getExternalStorageDirectory(), "com.soldevo.locale.backup.xml.gz");
            }

            compressor = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile, false)));

            SituationBackup.writeBackup(getApplicationContext(), compressor, !isInternalStorage);

            /*
             * Done writing the backup
             */
            isClean = true;
        }
        catch (final Exception e)
        {
            /*
             * Report the failure; the temp file is cleaned up below.
             */
            ExceptionService.reportException(getApplicationContext(), e, false);
        }
        finally
        {
            // The stream is closed even after a failed write; finish writes the gzip trailer, and
            // any error here marks the archive unclean so a truncated file is never moved into
            // place.
            if (null != compressor)
            {
                try
                {
                    compressor.finish();
                    compressor.flush();
                    compressor.close();
                }
                catch (final IOException e)
                {
                    isClean = false;
                }
            }
        }

        boolean backupSuccess = false;
        // The destination is touched only after a complete archive exists in the temp file.
        if (isClean)
        {
            /*
             * Rename the temp file to the real filename.
             */
            backupSuccess = LocaleHelper.moveFileSafely(tempFile, destinationFile);
        }

        /*
         * Clean up when the backup could not be completed.
         */
        if (!backupSuccess)
        {
            // Internal storage repeats the prefix cleanup from the start; external storage deletes
            // only the temp file and leaves any earlier backup at the destination alone.
            if (isInternalStorage)
            {
                LocaleHelper.deleteFilesWithPrefix(getApplicationContext(), "backup.xml.gz");
            }
            else if (null != tempFile)
            {
                // tempFile is null when createTempFile itself threw.
                tempFile.delete();
            }
        }

        /*
         * Issue a toast notification if necessary.
         */
        if (isToast)
        {
            // Posted to the handler made in onCreate so the toast runs on the looper of the thread
            // that ran onCreate.
            handler2.post(new BackupToastRunnable(SituationBackupServiceInternal.this, backupSuccess));
        }

    }

    @Override
    public final void onCreate()
    {
        super.onCreate();
        // new Handler() binds to the looper of the calling thread, the main thread for onCreate;
        // it must exist before handleIntent posts the toast.
        handler2 = new Handler();
    }

    /**
     * Boolean Intent Extra that indicates if a toast should be displayed after the backup completes.
     */
    /*
     * To ensure the uniqueness of the Intent extra, we use the canonical class name as the first part of the constant
     * key
     */
    private static final String EXTRA_IS_TOAST = SituationBackupServiceInternal.class.getName().concat(".extra.BOOLEAN_IS_TOAST"); //$NON-NLS-1$

    /**
     * Boolean Intent Extra that indicates the backup should be saved to internal storage.
     */
    /*
     * To ensure the uniqueness of the Intent extra, we use the canonical class name as the first part of the constant
     * key
     */
    private static final String EXTRA_IS_INTERNAL = SituationBackupServiceInternal.class.getName().concat(".extra.BOOLEAN_IS_INTERNAL"); //$NON-NLS-1$

}
