/*
 * Wraps MapView touch dispatch and drawing so that an exception thrown by the base MapView is
 * caught rather than propagated. On such a failure it shows a long toast and requests a zoom one
 * level lower than the current one, so later draws and touches run at a coarser zoom.
 */
package com.soldevo.locale;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.maps.MapView;

/**
 * Map View that catches exceptions while drawing or handling touches. Instead
 * of failing, it lowers the zoom level and shows a toast message.
 */
public class ZoomSafeMapView extends MapView
{
	public ZoomSafeMapView(Context context, String apiKey)
	{
		super(context, apiKey);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		try
		{
			return super.dispatchTouchEvent(ev);
		}
		catch (Exception ex)
		{
			Toast.makeText(getContext(), R.string.location_toast_bad_tiles, Toast.LENGTH_LONG).show();
			getController().setZoom(getZoomLevel() - 1);
			
			String.format("Caught exception at zoom level %d, adjusting zoom level to %d", getZoomLevel(), getZoomLevel() - 1);
		}
		
		// Reached only after a caught exception, so the failed event is reported as consumed.
		return true;
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		PluginUtils.isDebugBuild(getContext());
		
		try
		{
			super.draw(canvas);
		}
		catch (Exception ex)
		{
			Toast.makeText(getContext(), R.string.location_toast_bad_tiles, Toast.LENGTH_LONG).show();
			
			getController().setZoom(getZoomLevel() - 1);
			
			String.format("Caught exception at zoom level %d, adjusting zoom level to %d", getZoomLevel(), getZoomLevel() - 1);
		}
		
		PluginUtils.isDebugBuild(getContext());
	}
	
}
