/*
 * Plugs into Android's backup framework as a single-entity helper. performBackup serializes data
 * through SituationBackup.writeBackup, gzips it in memory and writes one entity under a fixed key;
 * restoreEntity wipes four provider tables and rebuilds them from that entity. No backup state is
 * recorded, so oldState and newState go unused and each backup writes the full data. Failures are
 * reported to ExceptionService and never rethrown to the framework.
 */
package com.soldevo.locale;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.soldevo.locale.analytics.ExceptionService;
import com.soldevo.locale.storage.provider.LocaleProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A custom Android BackupHelper that can read and write Situations and the global
 * list of Locations.
 */
public final class SituationBackupHelper implements BackupHelper {
   private final Context appContext;

   public SituationBackupHelper(final Context context) {
      // The application context outlives whichever component created the helper.
      appContext = context.getApplicationContext();
   }

   @Override
   public final void performBackup(final ParcelFileDescriptor oldState, final BackupDataOutput data, final ParcelFileDescriptor newState) {
      ByteArrayOutputStream byteArrayOutputStream = null;
      GZIPOutputStream gzipOutputStream = null;

      try {
         try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

            SituationBackup.writeBackup(appContext, gzipOutputStream, false);

            // finish() writes the gzip trailer into the byte stream; it must run before size() is
            // read, or the entity would be cut short and fail to decompress.
            gzipOutputStream.finish();
            gzipOutputStream.flush();
            byteArrayOutputStream.flush();

            // The header size and the data length are the same byte count, so a 1 200-byte gzip
            // stream gives a header of 1 200 and writes all 1 200 bytes.
            data.writeEntityHeader("com.soldevo.locale.backup.XML", byteArrayOutputStream.size());
            data.writeEntityData(byteArrayOutputStream.toByteArray(), byteArrayOutputStream.size());
         }
         finally {
            // Both close calls run even when writing failed; closing a ByteArrayOutputStream has
            // no effect.
            if (null != gzipOutputStream)
               gzipOutputStream.close();

            if (null != byteArrayOutputStream)
               byteArrayOutputStream.close();
         }
      }
      catch (final Exception e) {
         ExceptionService.reportException(appContext, e, false);
      }
   }

   /**
    * Writes nothing, matching performBackup, which neither reads oldState nor writes newState.
    */
   @Override
   public final void writeNewStateDescription(final ParcelFileDescriptor newState) {
   }

   @Override
   public final void restoreEntity(final BackupDataInputStream data) {
      /*
       * Delete all existing data before restoring the backup.
       */
      {
         // The four tables are deleted in one applyBatch call before the key is checked, so this
         // wipe runs for every entity handed to the helper.
         final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

         operations.add(ContentProviderOperation.newDelete(ComponentColumns.componentsUri).build());
         operations.add(ContentProviderOperation.newDelete(SituationMetadataUris.CONTENT_URI).build());
         operations.add(ContentProviderOperation.newDelete(SituationUris.CONTENT_URI).build());
         operations.add(ContentProviderOperation.newDelete(WifiUris.CONTENT_URI).build());

         try {
            appContext.getContentResolver().applyBatch(LocaleProvider.CONTENT_URI.getAuthority(), operations);
         }
         catch (final OperationApplicationException e) {
            ExceptionService.reportException(appContext, e, false);
            // If the wipe throws, the failure is reported and the entity is not restored.
            return;
         }
         catch (final RemoteException e) {
            ExceptionService.reportException(appContext, e, false);
            return;
         }
      }

      /*
       * Restore the situation entity
       */
      if ("com.soldevo.locale.backup.XML".equals(data.getKey())) {
         InputStream inputStream = null;

         try {
            // The buffer is sized to the entity's full size and filled by a single read call, then
            // gunzipped.
            final byte[] compressedBytes = new byte[data.size()];
            data.read(compressedBytes);
            inputStream = new GZIPInputStream(new ByteArrayInputStream(compressedBytes));

            SituationBackup.restoreBackup(appContext, inputStream);
            PluginUtils.checkNotMonkey(appContext);

            final ErrorReporter errorReporter =
               new ErrorReporter(appContext.getApplicationContext(), ServiceEndpoints.getSecondaryApiKey(appContext));

            // The success report is sent only after restoreBackup and the following check return
            // normally; any exception skips it and goes to ExceptionService instead.
            errorReporter.report("Backup Manager: Situation restore successful", null);
         }
         catch (final Exception e) {
            ExceptionService.reportException(appContext, e, false);
         }
         finally {
            try {
               // Closing the GZIPInputStream also closes the wrapped ByteArrayInputStream; a
               // failure to close is ignored because the restore has already finished or been
               // reported.
               if (null != inputStream) {
                  inputStream.close();
               }
            }
            catch (final IOException e) {
               /*
                * Ignore close failures
                */
            }
         }
      }
   }
}
