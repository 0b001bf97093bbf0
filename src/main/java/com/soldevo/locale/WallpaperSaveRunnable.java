package com.soldevo.locale;

import android.content.Context;

/**
 * {@code Runnable} that saves wallpaper data to storage.
 */
public final class WallpaperSaveRunnable implements Runnable {
    private final Context appContext;
    private final byte[] wallpaperBytes;

    /**
     * Constructor
     * 
     * @param context
     *            Application or Activity context
     * @param wallpaperBytes
     *            Compressed wallpaper
     */
    public WallpaperSaveRunnable(final Context context, final byte[] wallpaperBytes) {
        super();

        // Only the application context is kept, so a queued run holds no Activity.
        this.appContext = context.getApplicationContext();

        // The array is stored as given, not copied; callers must not change it afterwards.
        this.wallpaperBytes = wallpaperBytes;
    }

    @Override
    public final void run() {
        WallpaperSetting.setWallpaper(appContext, wallpaperBytes);
    }
}
