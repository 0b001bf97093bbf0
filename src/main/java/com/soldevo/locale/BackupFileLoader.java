/*
 * Finds, on a background thread, a backup file that can be restored, and delivers its path or null
 * on the main thread. The search happens only when the situation table is empty, and the first
 * candidate file that SituationBackup.isRestorable accepts wins. onStartLoading registers a
 * BackupFileReceiver for media mount, unmount and removal broadcasts, so a change in storage
 * triggers a new search. The last result is cached in path, redelivered on each start and cleared
 * by onReset. The lifecycle callbacks and applyPath throw WrongThreadException when called off the
 * main thread.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

final class BackupFileLoader extends AsyncTaskLoader<Object> {

    /**
     * Registered once in onStartLoading and non-null while registered; onReset unregisters it and
     * sets it to null so a later start can register a fresh one.
     */
    private BackupFileReceiver mediaReceiver = null;
    /**
     * Last result handed to deliverResult; null means either that no file was found or that
     * nothing has loaded yet, so onStartLoading forces a load whenever it is null.
     */
    private String path = null;

    public BackupFileLoader(Context context) {
        super(LocaleHelper.getAppContext(context));
    }

    /**
     * Caches the result first, so a result that arrives while the loader is stopped is not lost:
     * it is delivered by the redelivery in the next onStartLoading.
     */
    private void applyPath(String path) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new WrongThreadException();
        }
        this.path = path;
        if (isStarted()) super.deliverResult(this.path);
    }

    /**
     * Runs on the worker thread and returns a file path or null; only the first restorable
     * candidate is returned, and later ones are never opened.
     */
    private String findBackupFile() {
        int count = 0;
        Cursor cursor = null;
        try {
            // Projects the provider's _count column, so the first row's column 0 holds the number
            // of situations.
            cursor = getContext().getContentResolver().query(SituationUris.CONTENT_URI,
                new String[] {"_count"}, null, null, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } finally {
            if (null != cursor) cursor.close();
        }
        (new Object[1])[0] = count;
        // Any existing situation means no search at all and a null result, whatever files exist.
        if (0 == count) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                ArrayList<File> list = new ArrayList<File>();
                File directory = getContext().getExternalFilesDir(null);
                // getExternalFilesDir can return null when storage is unavailable, and then this
                // candidate is left out of the list.
                if (null != directory) {
                    list.add(new File(directory, "backup.xml.gz"));
                }
                directory = Environment.getExternalStorageDirectory();
                list.add(new File(directory, "com.soldevo.locale.backup.xml.gz"));
                list.add(new File(directory, "com.soldevo.locale.backup.xml"));
                // Tried in list order: the app-specific file, then the two files in the storage
                // root; an unreadable file is skipped without opening it.
                for (File file : list) {
                    if (file.canRead()) {
                        InputStream backupStream = null;
                        try {
                            backupStream = new GZIPInputStream(new BufferedInputStream(
                                new FileInputStream(file)));
                            // isRestorable consumes the stream; the finally block closes it
                            // whether the check passes, fails or throws.
                            if (SituationBackup.isRestorable(getContext(), backupStream)) {
                                (new Object[1])[0] = file.getPath();
                                return file.getPath();
                            }
                        } catch (FileNotFoundException f) {
                        } catch (IOException i) {
                        } finally {
                            // A failure to close is ignored so that it cannot stop the search over
                            // the remaining candidates.
                            try {
                                if (null != backupStream) backupStream.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void deliverResult(Object object) {
        applyPath((String) object);
    }

    @Override
    public Object loadInBackground() {
        return findBackupFile();
    }

    @Override
    protected void onStartLoading() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new WrongThreadException();
        }
        if (null == mediaReceiver) {
            mediaReceiver = new BackupFileReceiver(this, (byte) 0);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.MEDIA_REMOVED");
            filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            filter.addAction("android.intent.action.MEDIA_MOUNTED");
            // Media broadcasts carry a file: data URI, and a filter without a data scheme does not
            // match intents that have data.
            filter.addDataScheme("file");
            getContext().registerReceiver(mediaReceiver, filter);
        }
        if (null != path) applyPath(path);
        if (takeContentChanged() || null == path) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new WrongThreadException();
        }
        cancelLoad();
    }

    @Override
    protected void onReset() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new WrongThreadException();
        }
        onStopLoading();
        if (null != mediaReceiver) {
            getContext().unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        path = null;
        super.onReset();
    }
}
