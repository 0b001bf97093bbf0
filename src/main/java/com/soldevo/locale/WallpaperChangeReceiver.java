/*
 * Tracks wallpaper broadcasts so that a caller can tell whether the wallpaper changed without a
 * prior changing-wallpaper announcement. Each changing-wallpaper broadcast arms a flag that the
 * next wallpaper-changed broadcast consumes. An unannounced change sets externalChange instead.
 */
package com.soldevo.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class WallpaperChangeReceiver extends BroadcastReceiver {
    /**
     * Set when the wallpaper changed without a preceding changing-wallpaper
     * broadcast.
     */
    protected boolean externalChange = false;

    /**
     * True after a changing-wallpaper broadcast until the next
     * wallpaper-changed broadcast.
     */
    private boolean changingWallpaper = false;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final Object[] args = new Object[] {
                intent.toString(),
                LocaleHelper.bundleToString(intent.getExtras())
        };

        if ("com.soldevo.locale.intent.action.CHANGING_WALLPAPER".equals(intent.getAction())) {
            changingWallpaper = true;
        } else if (Intent.ACTION_WALLPAPER_CHANGED.equals(intent.getAction())) {
            // A change that was announced beforehand only clears the flag and leaves
            // externalChange as it was.
            if (!changingWallpaper) {
                externalChange = true;
            } else {
                changingWallpaper = false;
            }
        }
    }
}
