/*
 * A map view that tells the fragment's MapPinController whenever its size changes, then lets the
 * controller try the pending zoom. A size is one of the three conditions adjustZoom waits for,
 * because the zoom is worked out from the view's width and height.
 */
package com.soldevo.locale;

import android.content.Context;

final class LocationMapView extends ZoomSafeMapView
{
    private EditLocationMapFragment mapFragment;

    LocationMapView(final EditLocationMapFragment mapFragment, final Context context,
        final String key)
    {
        super(context, key);
        this.mapFragment = mapFragment;
    }

    @Override
    protected final void onSizeChanged(final int w,
                                       final int h,
                                       final int oldw,
                                       final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        Object[] logParams = {oldw, oldh, w, h};

        // mapSized becomes true on any size change and is never reset here.
        final MapPinController controller = mapFragment.locationSync;
        controller.mapSized = true;
        controller.adjustZoom();
    }
}
