package com.soldevo.locale;

import android.content.Context;

import com.skyhookwireless.wps.WPS;

/**
 * Lets the Skyhook service keep its access-point tiles in the app's files, reporting progress to a
 * {@link TilingProgressListener}. Works for XPS too, which is a WPS.
 */
final class SkyhookTracker {
    private final Context context;
    private final WPS service;

    SkyhookTracker(final Context context, final WPS service) {
        this.context = context;
        this.service = service;
    }

    void start() {
        // 64 KiB a session, 1 MiB in all
        service.setTiling(context.getDir("skyhook_tiling", Context.MODE_PRIVATE).getAbsolutePath(), 65536L, 1048576L, //$NON-NLS-1$
                new TilingProgressListener((byte) 0));
    }
}
