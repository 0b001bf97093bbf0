/*
 * Compresses the current wallpaper to JPEG bytes on a background thread and hands them to the
 * WallpaperRetainFragment that started the task.
 */
package com.soldevo.locale;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Loads current wallpaper and compresses it.
 */
final class WallpaperCompressTask extends AsyncTask<Void, Void, byte[]> {

    private final Context context;

    private WallpaperRetainFragment fragment;

    WallpaperCompressTask(final WallpaperRetainFragment fragment) {
        super();

        this.fragment = fragment;

        // The application context is taken here, so the fragment must be attached to an activity
        // when the task is built.
        context = fragment.getActivity().getApplicationContext();
    }

    @Override
    protected final byte[] doInBackground(final Void... params) {
        PluginUtils.isEmulator();

        return WallpaperSetting.compressWallpaper(this.context, Bitmap.CompressFormat.JPEG);
    }

    @Override
    protected final void onPostExecute(final byte[] result) {
        super.onPostExecute(result);

        this.fragment.wallpaperBytes = result;

        // If the fragment is detached, the bytes stay stored, and its onResume delivers them
        // later.
        if (fragment.isAdded()) {
            fragment.deliverToParent();
        }

        // Clearing the reference lets a later onResume start a new task when the result was null.
        this.fragment.compressTask = null;
    }
}
