package com.soldevo.locale;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Overlay that draws items with radii and lets the user move the focused item
 * or resize its radius.
 */
public class LocationOverlay extends ItemizedOverlay
{
	/**
	 * Keys carry the class name as a prefix so they cannot clash with other entries in the same
	 * bundle. The arrays under these keys are parallel, so index i in every array describes item
	 * i.
	 */
	private static final String focusIndexKey = LocationOverlay.class.getName() + "extra.INT_FOCUS_INDEX"; //$NON-NLS-1$
	private static final String namesKey = LocationOverlay.class.getName() + "extra.STRING_ARRAY_NAMES"; //$NON-NLS-1$
	private static final String latitudesKey = LocationOverlay.class.getName() + "extra.INT_ARRAY_LATITUDES_E6"; //$NON-NLS-1$
	private static final String longitudesKey = LocationOverlay.class.getName() + "extra.INT_ARRAY_LONGITUDES_E6"; //$NON-NLS-1$
	private static final String radiiKey = LocationOverlay.class.getName() + "extra.INT_ARRAY_RADII"; //$NON-NLS-1$
	private static final String minRadiiKey = LocationOverlay.class.getName() + "extra.INT_ARRAY_MIN_RADII"; //$NON-NLS-1$

	/**
	 * Listens for events on the overlay.
	 */
	private final LocationOverlayListener listener;

	/**
	 * The latitude coordinate (microdegrees) of the focused item when dragging
	 * started. This only applies if {@link #draggingCenter} is <code>true</code>
	 * .
	 */
	private int dragLatitudeE6 = 0;

	/**
	 * The longitude coordinate (microdegrees) of the focused item when dragging
	 * started. This only applies if {@link #draggingCenter} is <code>true</code>
	 * .
	 */
	private int dragLongitudeE6 = 0;
	/**
	 * Fixed radius of the current geofence item when dragging its radius started.
	 */
	private int resizeStartRadius = 0;

	/**
	 * Whether or not the user is scrolling the fence. Scrolling means moving the
	 * entire fence around.
	 */
	private boolean draggingCenter = false;

	/**
	 * Whether or not the user is dragging the fence to resize the radius itself.
	 */
	private boolean resizingRadius = false;

	/**
	 * Used when {@link #draggingCenter} or {@link #resizingRadius} are
	 * <code>true</code>. This is an X-offset used for determining how much
	 * immediate drift was present when the drag or resize operation started.
	 */
	private int touchOffsetX = 0;

	/**
	 * Used when {@link #draggingCenter} or {@link #resizingRadius} are
	 * <code>true</code>. This is a y-offset used for determining how much
	 * immediate drift was present when the drag or resize operation started.
	 */
	private int touchOffsetY = 0;

	/**
	 * The icon to draw over focused items. Focused items are the centers of
	 * geofences.
	 */
	private final Drawable focusIcon;

	/**
	 * The items to draw in the overlay.
	 */
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	/**
	 * Points for use in {@link #draw(Canvas, MapView, boolean, long)}. If these
	 * are members of that method, then each call to the method will construct
	 * duplicate {@link Point}s, triggering garbage collection.
	 */
	private final Point pixelScratch = new Point();

	/**
	 * Scratch array for passing as a parameter to
	 * {@link Location#distanceBetween(double, double, double, double, float[])}.
	 * This is stored as a member only to reduce garbage collection.
	 */
	private final float[] distanceResult = new float[1];

	/**
	 * Calculations for the on-screen representation of the fence's radius.
	 */
	private final RadiusCalculator radiusCalculator = new RadiusCalculator();

	/**
	 * Paint for the border of the circle.
	 */
	private final Paint circleEdgePaint;

	/**
	 * Paint for the fill of the circle.
	 */
	private final Paint circleFillPaint;

	/**
	 * Paint for text labels.
	 */
	private final Paint labelPaint;

	/**
	 * Paint for the outline around text labels.
	 */
	private final Paint labelOutlinePaint;
	
	/**
	 * Application context, used for colors, dimensions and strings on every frame.
	 */
	private final Context context;

	/**
	 * How quickly the bounce of the selection animation decays.
	 */
	private static final float selectionAnimationM = 1.6666666F;

	/**
	 * How fast the selection animation bounces.
	 * 
	 * The circle radius during the selection animation is scaled by
	 * 1 + e<sup>-mt</sup> * sin(kt), where t is the time in seconds.
	 */
	private static final float selectionAnimationK = 5;

	/**
	 * Time of the first call to {@link #draw(Canvas, MapView, boolean, long)};
	 * the selection animation is timed from it.
	 */
	private long animationStartTime = -1;

	/**
	 * @param marker A drawable for the icon at the location of focused items.
	 * @param listener Callback for events from the overlay.
	 */
	public LocationOverlay(final Drawable marker, final Context context, final LocationOverlayListener listener)
	{
		// The marker is bounded so its bottom center sits on the item's point. draw() places
		// focusIcon by hand at the same anchor.
		super(boundCenterBottom(marker));

		this.context = LocaleHelper.getAppContext(context);
		this.focusIcon = boundCenterBottom(marker);
		this.listener = listener;
		// Slop in pixels widens the marker hit box and the ring band, and sets the snap tolerance
		// while resizing.
		this.touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
		new EmptyHandler();

		circleEdgePaint = new Paint();
		circleEdgePaint.setColor(context.getResources().getColor(R.color.location_circle_edge));
		circleEdgePaint.setStyle(Style.STROKE);
		// This alpha must come after setColor, because setColor replaces the whole ARGB value,
		// alpha included.
		circleEdgePaint.setAlpha(32);
		circleEdgePaint.setStrokeWidth(this.context.getResources().getDimension(R.dimen.location_radius_border));
		circleEdgePaint.setAntiAlias(true);

		circleFillPaint = new Paint();
		circleFillPaint.setColor(context.getResources().getColor(R.color.location_circle_fill));
		circleFillPaint.setStyle(Style.FILL);
		circleFillPaint.setAlpha(32);

		labelPaint = new Paint();
		labelPaint.setColor(Color.BLACK);
		labelPaint.setTextAlign(Align.CENTER);
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		labelPaint.setTextSize(this.context.getResources().getDimension(R.dimen.location_text_size));
		labelPaint.setAntiAlias(true);

		labelOutlinePaint = new Paint();
		labelOutlinePaint.setColor(Color.WHITE);
		labelOutlinePaint.setTextAlign(Align.CENTER);
		labelOutlinePaint.setTypeface(Typeface.DEFAULT_BOLD);
		labelOutlinePaint.setTextSize(this.context.getResources().getDimension(R.dimen.location_text_size));
		labelOutlinePaint.setAntiAlias(true);
	}

	/**
	 * Clears all items from the layer.
	 */
	public final void clearItems()
	{
		// populate() must follow every change to items, so the base class picks up the new count
		// through size() and createItem().
		items.clear();
		populate();
	}

	/**
	 * Saves state of this overlay to the bundle.
	 *
	 * @param savedState The bundle to write the state to.
	 */
	public final void saveState(final Bundle savedState)
	{
		// restoreState reads -1 as "no focus".
		savedState.putInt(focusIndexKey, this.getLastFocusedIndex());

		final int itemCount = this.size();

		final int[] latitudes = new int[itemCount];
		final int[] longitudes = new int[itemCount];
		final int[] radii = new int[itemCount];
		final int[] minRadii = new int[itemCount];
		final String[] names = new String[itemCount];

		// Every item is cast to LocationItem, so items may only be added through addItem.
		for (int i = 0; i < itemCount; ++i)
		{
			final LocationItem geoItem = (LocationItem) this.getItem(i);
			latitudes[i] = geoItem.getPoint().getLatitudeE6();
			longitudes[i] = geoItem.getPoint().getLongitudeE6();
			names[i] = geoItem.getTitle();
			radii[i] = geoItem.getRadius();
			minRadii[i] = geoItem.getMinRadius();
		}

		savedState.putIntArray(latitudesKey, latitudes);
		savedState.putIntArray(longitudesKey, longitudes);
		savedState.putStringArray(namesKey, names);
		savedState.putIntArray(radiiKey, radii);
		savedState.putIntArray(minRadiiKey, minRadii);
	}

	/**
	 * Adds an item to the layer.
	 * 
	 * @param item
	 */
	public final void addItem(final LocationItem item)
	{
		items.add(item);

		populate();
	}

	/**
	 * Restores state of this overlay from the bundle.
	 *
	 * @param savedState the bundle where the state of the overlay is saved.
	 */
	/**
	 * Makes the item the overlay's only item.
	 */
	public final void setItem(final LocationItem item)
	{
		items.clear();
		addItem(item);
	}

	public final void restoreState(final Bundle savedState)
	{
		final int[] latitudes = savedState.getIntArray(latitudesKey);
		final int[] longitudes = savedState.getIntArray(longitudesKey);
		final String[] names = savedState.getStringArray(namesKey);
		final int[] radii = savedState.getIntArray(radiiKey);
		final int[] minRadii = savedState.getIntArray(minRadiiKey);

		// Restored items are appended to any items already present. All five arrays must have the
		// length of latitudes.
		for (int i = 0; i < latitudes.length; ++i)
		{
			this.addItem(new LocationItem(new GeoPoint(latitudes[i], longitudes[i]), radii[i], minRadii[i], names[i]));
		}

		final int focusedItemIndex = savedState.getInt(focusIndexKey, -1);
		// The focus index is used only when it falls inside the restored arrays.
		if ((-1 != focusedItemIndex) && (latitudes.length > focusedItemIndex))
		{
			setFocus(this.getItem(focusedItemIndex));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected OverlayItem createItem(final int i)
	{
		// populate() calls this for each index below size(), so items and size() must agree.
		return items.get(i);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean draw(final Canvas canvas, final MapView mapView, final boolean shadow, final long when)
	{
		// The first frame fixes the clock, and every timing below is an offset from it. Nothing
		// else assigns it, so the animation plays once per overlay.
		if (-1 == animationStartTime)
		{
			animationStartTime = when;
		}

		// With no focused item, only the default markers are drawn.
		final LocationItem focusedItem = (LocationItem) getFocus();

		if (focusedItem == null)
		{
			return super.draw(canvas, mapView, shadow, when);
		}

		// For the first 4.5 s, draw() returns true to request another frame.
		final boolean needsMoreAnimationTick = (when - animationStartTime) < 4500L;

		mapView.getProjection().toPixels(focusedItem.getPoint(), pixelScratch);
		final int markerX = pixelScratch.x;
		final int markerY = pixelScratch.y;

		/*
		 * Animate the circle, either when the user selects it or when the user
		 * selects a particular item.
		 */
		final float t = (when - animationStartTime) / 1000F; // elapsed time (in seconds) since selection started
		final float selectionAnimationRadiusPixels = (float) Math.exp(-selectionAnimationM * t);
		final float selectionAnimmationDeltaPixels = FloatMath.sin(selectionAnimationK * t) * selectionAnimationRadiusPixels;
		// The radius is scaled by 1 + e^(-mt)·sin(kt). At t≈0.31 s (kt = π/2) the factor peaks
		// near 1.59. At t=3 s the swing is under 0.7%.
		final float radiusPixels = (1.0F + selectionAnimmationDeltaPixels) * radiusCalculator.radiusToPixels(focusedItem.getPoint(), focusedItem.getRadius(), mapView.getProjection());

		if (resizingRadius)
		{
			// While the radius is being dragged, the edge switches to the selected color.
			circleEdgePaint.setColor(context.getResources().getColor(R.color.location_circle_edge_selected));
		}
		else
		{
			circleEdgePaint.setColor(context.getResources().getColor(R.color.location_circle_edge));
		}

		circleEdgePaint.setAlpha(32);

		canvas.drawCircle(markerX, markerY, radiusPixels, circleFillPaint);
		canvas.drawCircle(markerX, markerY, radiusPixels, circleEdgePaint);

		/*
		 * Drop the pin into place
		 */
		final float selectionAnimationMarkerDropPercentage;
		// The pin's y runs from 0 to markerY over 750 ms, so it falls from the top of the view. At
		// 375 ms it is halfway down.
		selectionAnimationMarkerDropPercentage = Math.min(1.0F, (when - animationStartTime) / 750F);
		// The marker must be a BitmapDrawable. Its left edge is half its width left of the point,
		// so it is centered horizontally.
		canvas.drawBitmap(((BitmapDrawable) focusIcon).getBitmap(), markerX - (focusIcon.getIntrinsicWidth() / 2),
				markerY * selectionAnimationMarkerDropPercentage - focusIcon.getIntrinsicHeight(), null);

		/*
		 * Draw the location name text
		 * 
		 * The text fades in after the pin has dropped.
		 */
		final long TEXT_DELAY = 750L;
		final long TEXT_DURATION = 950L;
		final int textAlpha;
		// The text stays invisible for 750 ms, then fades in over 950 ms. At 1225 ms its alpha is
		// round(255 × 0.5) = 128.
		if ((when - (animationStartTime + TEXT_DELAY)) < 0)
		{
			textAlpha = 0;
			labelPaint.setAlpha(textAlpha);
			labelOutlinePaint.setAlpha(textAlpha);
		}
		else
		{
			textAlpha = Math.round(255 * Math.min(1, (when - (animationStartTime + TEXT_DELAY)) / (float) TEXT_DURATION));
			labelPaint.setAlpha(textAlpha);
			labelOutlinePaint.setAlpha(textAlpha);
		}
		
		final String label;
		if (resizingRadius)
		{
			// While resizing, the label adds the radius in meters, formatted with the locale's
			// digit grouping.
			label = context.getString(R.string.location_size_format, focusedItem.getTitle(), DecimalFormat.getIntegerInstance().format(focusedItem.getRadius()));
		}
		else
		{
			label = focusedItem.getTitle();
		}

		/*
		 * Draw a white stroke around the label so that it can be read over the map
		 * image
		 */
		{
			// The baseline sits above the icon by the configured text distance.
			final int labelTextY = markerY - (focusIcon.getIntrinsicHeight() + Math.round(context.getResources().getDimension(R.dimen.location_text_distance)));

			// Four copies offset diagonally by one pixel form the white outline. They are drawn
			// first, so the black text lands on top.
			for (int centerX = -1; centerX < 2; centerX += 2)
			{
				for (int centerY = -1; centerY < 2; centerY += 2)
				{
					canvas.drawText(label, markerX + centerX, labelTextY + centerY, labelOutlinePaint);
				}
			}

			canvas.drawText(label, markerX, labelTextY, labelPaint);
		}

		// During the animation super.draw is skipped, so only the hand-drawn focused marker
		// appears.
		if (needsMoreAnimationTick)
		{
			/*
			 * Requests an immediate redraw. This creates an animation effect.
			 */
			return true;
		}

		return super.draw(canvas, mapView, shadow, when);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e, final MapView mapView)
	{
		final LocationItem focusedItem = (LocationItem) getFocus();

		if (null == focusedItem)
		{
			return super.onTouchEvent(e, mapView);
		}

		/*
		 * Clamp the event coordinates to the bounds of the map view.
		 */
		final int eventX = Math.max(0, Math.min(mapView.getWidth(), Math.round(e.getX())));
		final int eventY = Math.max(0, Math.min(mapView.getHeight(), Math.round(e.getY())));

		switch (e.getAction())

		{
			case MotionEvent.ACTION_DOWN:
			{
				// Hit box: one icon width on either side of the point and one icon height above
				// it, padded by the slop. For a 40 px icon and slop 16, x spans p−56 to p+56.
				mapView.getProjection().toPixels(focusedItem.getPoint(), pixelScratch);
				final int iconLeft = (pixelScratch.x - focusIcon.getIntrinsicWidth()) - touchSlop;
				final int iconRight = (pixelScratch.x + focusIcon.getIntrinsicWidth()) + touchSlop;
				final int iconTop = (pixelScratch.y - focusIcon.getIntrinsicHeight()) - touchSlop;
				final int iconBottom = pixelScratch.y + touchSlop;

				if (iconLeft <= eventX && iconRight >= eventX && iconTop <= eventY && iconBottom >= eventY)
				{
					// The user touched the map marker image
					draggingCenter = true;
					dragLatitudeE6 = focusedItem.getPoint().getLatitudeE6();
					dragLongitudeE6 = focusedItem.getPoint().getLongitudeE6();

					// The offset from the finger to the point keeps the item from jumping under
					// the finger on the first move.
					touchOffsetX = pixelScratch.x - eventX;
					touchOffsetY = pixelScratch.y - eventY;

					// These flags make the vibration ignore both the user's and the view's haptic
					// settings.
					mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);

					return true;
				}

				// The marker test runs first, so a touch inside both the marker box and the ring
				// band starts a move, not a resize.
				final float radiusPixels = radiusCalculator.radiusToPixels(focusedItem.getPoint(), focusedItem.getRadius(), mapView.getProjection());
				final double radiusVector = Math.hypot((eventX - pixelScratch.x), (eventY - pixelScratch.y));
				// The band runs strictly within the slop of the un-animated radius. For a radius
				// of 100 px and slop 16, that is distances between 84 and 116 px.
				if (Math.abs(radiusVector - radiusPixels) < touchSlop)
				{
					// The user touched the map edge of the circle
					resizingRadius = true;
					resizeStartRadius = focusedItem.getRadius();
					// The offset is the vector from the touch to the nearest point on the circle.
					// A touch at (110, 0) on a 100 px circle gives (−10, 0).
					touchOffsetX = (int) Math.round(((radiusPixels - radiusVector) * (eventX - pixelScratch.x)) / radiusVector);
					touchOffsetY = (int) Math.round(((eventY - pixelScratch.y) * (radiusPixels - radiusVector)) / radiusVector);

					return true;
				}

				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				if (draggingCenter)
				{
					// The listener is told only once the gesture ends, not on each move.
					final GeoPoint geopoint = mapView.getProjection().fromPixels(eventX + touchOffsetX, eventY + touchOffsetY);
					focusedItem.setPoint(geopoint);
					return true;
				}
				else if (resizingRadius)
				{
					final GeoPoint cachedCenter = focusedItem.getPoint();
					final GeoPoint edgeGeopoint = mapView.getProjection().fromPixels(eventX + touchOffsetX, eventY + touchOffsetY);
					Location.distanceBetween(cachedCenter.getLatitudeE6() / 1E6, cachedCenter.getLongitudeE6() / 1E6, edgeGeopoint.getLatitudeE6() / 1E6, edgeGeopoint.getLongitudeE6() / 1E6,
							distanceResult);
					// The proposed radius never falls below the item's minimum.
					final int proposedRadius = Math.round(Math.max(focusedItem.getMinRadius(), distanceResult[0]));

					// Radii within half the slop, converted to meters, of 2000 m snap to exactly
					// 2000 m.
					final int SNAP_RADIUS = 2000;

					/*
					 * Convert half the touch slop to meters, using the cache of the radius
					 * calculator
					 */
					final Projection projection = mapView.getProjection();
					final GeoPoint offsetCenter;
					final float distance;
					// This repeats the cache logic of radiusToPixels and writes the same fields,
					// so the two must use the same offset rule.
					if (!cachedCenter.equals(radiusCalculator.cachedCenter))
					{
						radiusCalculator.cachedCenter = cachedCenter;
						radiusCalculator.cachedOffsetCenter = new GeoPoint(((cachedCenter.getLatitudeE6() < 45000000) ? 1000000 : -1000000) + cachedCenter.getLatitudeE6(), cachedCenter.getLongitudeE6());
						offsetCenter = radiusCalculator.cachedOffsetCenter;
						Location.distanceBetween(cachedCenter.getLatitudeE6() / 1E6, cachedCenter.getLongitudeE6() / 1E6, radiusCalculator.cachedOffsetCenter.getLatitudeE6() / 1E6,
								radiusCalculator.cachedOffsetCenter.getLongitudeE6() / 1E6, radiusCalculator.scratch);
						radiusCalculator.cachedDistance = radiusCalculator.scratch[0];
						distance = radiusCalculator.cachedDistance;
					}
					else
					{
						offsetCenter = radiusCalculator.cachedOffsetCenter;
						distance = radiusCalculator.cachedDistance;
					}

					final Point centerPixels = projection.toPixels(cachedCenter, null);
					final Point offsetPixels = projection.toPixels(offsetCenter, null);
					// Meters per pixel times half the slop. For 111,000 m over 1110 px that is 100
					// m/px, so slop 16 gives 800 m and radii 1201–2799 snap.
					final float snapTolerance = distance / (float) Math.sqrt(Math.pow(centerPixels.x - offsetPixels.x, 2.0) + Math.pow(centerPixels.y - offsetPixels.y, 2.0)) * touchSlop / 2.0F;

					if ((Float.compare(proposedRadius, SNAP_RADIUS - snapTolerance) > 0) && (Float.compare(proposedRadius, snapTolerance + SNAP_RADIUS) < 0))
					{
						/*
						 * Snap to a specific radius
						 */
						focusedItem.setRadius(SNAP_RADIUS);
					}
					else
					{
						focusedItem.setRadius(proposedRadius);
					}

					return true;
				}

				break;
			}

			default:
			{
				// Any other action, such as up or cancel, ends the gesture. The listener gets the
				// starting and final values once.
				if (draggingCenter || resizingRadius)
				{
					if (null != listener)
					{
						if (draggingCenter)
						{
							listener.onPositionChanged(dragLatitudeE6, dragLongitudeE6, focusedItem.getPoint().getLatitudeE6(), focusedItem.getPoint().getLongitudeE6());
						}
						if (resizingRadius)
						{
							listener.onRadiusChanged(resizeStartRadius, focusedItem.getRadius());
						}
					}

					// The flags are cleared only after both callbacks have been able to read them.
					draggingCenter = false;
					resizingRadius = false;
					touchOffsetX = 0;
					touchOffsetY = 0;
					return true;
				}
			}
		}

		return super.onTouchEvent(e, mapView);
	}

	public int size()
	{
		return items.size();
	}

	private final int touchSlop;
}
