/*
 * Works out, on a background thread, where a backup could be written. The result is the .xml.gz
 * path in the external storage root, but only when storage is mounted,
 * PluginUtils.hasBackupEnabler passes, and either the existing file or, if the file is absent, its
 * directory is writable; otherwise it is null. The result is cached in path and redelivered on
 * each start. A BackupPathReceiver registered for media broadcasts marks content as changed, so
 * mounting or removing storage leads to a recheck. onReset unregisters the receiver and clears the
 * cache.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;

final class BackupPathLoader extends AsyncTaskLoader<Object> {

    private BackupPathReceiver mediaReceiver = null;
    private String path = null;

    public BackupPathLoader(Context context) {
        super(LocaleHelper.getAppContext(context));
    }

    private void applyPath(String path) {
        // Caches before delivering; a result that arrives while the loader is stopped is delivered
        // by the next onStartLoading.
        this.path = path;
        if (isStarted()) super.deliverResult(this.path);
    }

    @Override
    public void deliverResult(Object object) {
        applyPath((String) object);
    }

    @Override
    public Object loadInBackground() {
        // Each condition must hold; if any fails, the method skips the file checks and returns
        // null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                PluginUtils.hasBackupEnabler(getContext())) {
            File directory = Environment.getExternalStorageDirectory();
            if (null != directory) {
                File file = new File(directory, "com.soldevo.locale.backup.xml.gz");
                // File.canWrite is false for a file that does not exist, so a new file needs a
                // writable directory.
                if (file.exists() ? file.canWrite() : directory.canWrite()) return file.getPath();
            }
        }
        return null;
    }

    @Override
    protected void onStartLoading() {
        // Redelivers the cached path at once; the forceLoad test below reloads only after a
        // broadcast received while stopped or when nothing is cached, and takeContentChanged runs
        // first so its flag is always cleared.
        if (null != path) applyPath(path);
        if (null == mediaReceiver) {
            mediaReceiver = new BackupPathReceiver(this, (byte) 0);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.MEDIA_REMOVED");
            filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            filter.addAction("android.intent.action.MEDIA_MOUNTED");
            // Media broadcasts carry a file: data URI, and a filter without a data scheme would
            // not match them.
            filter.addDataScheme("file");
            getContext().registerReceiver(mediaReceiver, filter);
        }
        if (takeContentChanged() || null == path) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any running check, unregisters the receiver and clears the cache, so a later
        // start registers again and reloads.
        cancelLoad();
        if (null != mediaReceiver) {
            getContext().unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        path = null;
        super.onReset();
    }
}
