package com.soldevo.locale.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.soldevo.locale.R;
import com.soldevo.locale.PluginUtils;

/**
 * A {@link MapView} that catches exceptions thrown while drawing or while
 * dispatching touch events, such as those caused by a corrupt tile. When that
 * happens, the map zooms out one level and displays a Toast notice to the
 * user instead of crashing.
 */
public class HackMapView extends MapView
{
    /**
     * The simple name of this class.
     */
    private static final String  simpleName         = HackMapView.class.getSimpleName();

    public HackMapView(Context context, String apiKey)
    {
        super(context, apiKey);
    }

    /**
     * This prevents a crash if a corrupt tile is encountered. When drawing
     * fails, the map zooms to a less granular level.
     */
    @Override
    public void draw(Canvas canvas)
    {
        /*
         * The flag is switched off while drawing and switched on again
         * afterwards.
         */
        
        final boolean wasHackActive = PluginUtils.isHackActive();
        if (wasHackActive == true)
            PluginUtils.setHackActive(false);
        
        try
        {
            // Any Exception thrown while drawing is caught here, so this frame may be left partly
            // drawn instead of crashing the app.
            super.draw(canvas);
        }
        catch (Exception ex)
        {
            final Context context = getContext();
            Toast.makeText(context, R.string.location_bad_tiles, Toast.LENGTH_LONG).show();
            // Zooming out one level moves off the tiles that made drawing fail; a failure on every
            // frame steps out again and shows another Toast each time.
            getController().setZoom(getZoomLevel() - 1);
            String.format("Caught exception at zoom level %d, adjusting zoom level to %d", getZoomLevel(), getZoomLevel() - 1); //$NON-NLS-1$
        }

        
        if (wasHackActive == true)
            PluginUtils.setHackActive(true);
    }

    /**
     * This prevents a crash if a corrupt tile is encountered. When handling the
     * touch event fails, the map zooms to a less granular level and the event
     * is treated as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        try
        {
            // Exceptions raised while any child view handles the event are caught below as well.
            return super.dispatchTouchEvent(ev);
        }
        catch (Exception ex)
        {
            final Context context = getContext();
            Toast.makeText(context, R.string.location_bad_tiles, Toast.LENGTH_LONG).show();
            getController().setZoom(getZoomLevel() - 1);
            String.format("Caught exception at zoom level %d, adjusting zoom level to %d", getZoomLevel(), getZoomLevel() - 1); //$NON-NLS-1$

            // Reporting the event as handled keeps the failed gesture from being passed on to
            // other views.
            return true;
        }
    }
}
