/*
 * Supplies a Skyhook tiling listener that returns the continue value on every callback, whatever
 * the tile counts.
 */
package com.soldevo.locale;

import com.skyhookwireless.wps.TilingListener;
import com.skyhookwireless.wps.WPSContinuation;

/**
 * Tiling listener that always continues tiling.
 */
final class TilingProgressListener
    implements TilingListener {

    private TilingProgressListener() {
    }

    /**
     * @param dummy not used.
     */
    TilingProgressListener(final byte dummy) {
        this();
    }
    
    @Override
    public WPSContinuation tilingCallback(final int tilesCompleted, final int tilesTotal) {
        // Both counts are ignored, so this listener never stops tiling, even when tilesTotal is
        // zero.
        return WPSContinuation.WPS_CONTINUE;
    }
    
}
