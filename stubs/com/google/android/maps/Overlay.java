// Stand-in for Google Maps v1 (com.google.android.maps.Overlay): something drawn over the map that may take touches.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
    }

    /** @return true if the overlay wants to be drawn again (animation). */
    public boolean draw(final Canvas canvas, final MapView mapView, final boolean shadow, final long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
        return false;
    }

    public boolean onTap(final GeoPoint p, final MapView mapView) {
        return false;
    }
}
