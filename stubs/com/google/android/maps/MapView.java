// Stand-in for Google Maps v1 (com.google.android.maps.MapView): a plain view, no tiles, that keeps a centre and a
// zoom level, projects points with the Web Mercator projection (256-pixel world at zoom 0), pans by dragging,
// and draws its overlays and hands them touches. Any Context works (no MapActivity needed).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    public enum ReticleDrawMode {
        DRAW_RETICLE_OVER, DRAW_RETICLE_UNDER, DRAW_RETICLE_NEVER
    }

    private static final int MAX_ZOOM = 21;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Paint gridPaint = new Paint();
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = 1;
    private boolean satellite;
    private boolean builtInZoomControls;
    private ReticleDrawMode reticleDrawMode = ReticleDrawMode.DRAW_RETICLE_OVER;
    private float lastX, lastY;
    private boolean overlayTouch;
    private boolean panned;

    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(final GeoPoint in, final Point out) {
            final Point p = null == out ? new Point() : out;
            final double scale = worldSize();
            p.x = (int) Math.round((worldX(in) - worldX(center)) * scale + getWidth() / 2.0);
            p.y = (int) Math.round((worldY(in) - worldY(center)) * scale + getHeight() / 2.0);
            return p;
        }

        @Override
        public GeoPoint fromPixels(final int x, final int y) {
            final double scale = worldSize();
            final double wx = worldX(center) + (x - getWidth() / 2.0) / scale;
            final double wy = worldY(center) + (y - getHeight() / 2.0) / scale;
            final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
            double lon = wx * 360.0 - 180.0;
            lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }

        @Override
        public float metersToEquatorPixels(final float meters) {
            return (float) (meters / 40075016.686 * worldSize());
        }
    };

    public MapView(final Context context, final String apiKey) {
        // The API key is ignored here, while the library's view needs a valid key to load map
        // tiles.
        super(context);
        init();
    }

    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gridPaint.setColor(Color.rgb(200, 200, 190));
        setWillNotDraw(false);
    }

    private double worldSize() {
        return 256.0 * (1 << zoom);
    }

    /** Mercator x of a point, 0..1 from west to east. */
    private static double worldX(final GeoPoint p) {
        return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0;
    }

    /** Mercator y of a point, 0..1 from north to south (latitudes clamped to +-85.05). */
    private static double worldY(final GeoPoint p) {
        final double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.getLatitudeE6() / 1E6)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    void setCenter(final GeoPoint point) {
        center = point;
        invalidate();
    }

    int setZoom(final int level) {
        zoom = Math.max(1, Math.min(MAX_ZOOM, level));
        invalidate();
        return zoom;
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setSatellite(final boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setBuiltInZoomControls(final boolean on) {
        // Only stored: no zoom buttons are ever shown, unlike the library's view.
        builtInZoomControls = on;
    }

    public void setReticleDrawMode(final ReticleDrawMode mode) {
        // Only stored: onDraw draws no reticle in any mode.
        reticleDrawMode = mode;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // A flat colour and a grid stand in for map tiles, so satellite mode only changes the
        // background colour.
        canvas.drawColor(satellite ? Color.rgb(60, 90, 60) : Color.rgb(235, 232, 222));
        // A grid line every 256 map pixels, so that panning and zooming can be seen.
        final Point origin = projection.toPixels(new GeoPoint(0, 0), null);
        for (int x = ((origin.x % 256) + 256) % 256; x < getWidth(); x += 256) {
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        for (int y = ((origin.y % 256) + 256) % 256; y < getHeight(); y += 256) {
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
        boolean again = false;
        final long when = SystemClock.uptimeMillis();
        for (final Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true, when);
            again |= overlay.draw(canvas, this, false, when);
        }
        if (again) {
            postInvalidateDelayed(16);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        if (MotionEvent.ACTION_DOWN == e.getAction()) {
            overlayTouch = false;
        }
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(e, this)) {
                overlayTouch = true;
                invalidate();
                return true;
            }
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                panned = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!overlayTouch && (panned || Math.hypot(e.getX() - lastX, e.getY() - lastY) >= 10)) {
                    panned = true;
                    setCenter(projection.fromPixels(Math.round(getWidth() / 2f - (e.getX() - lastX)),
                            Math.round(getHeight() / 2f - (e.getY() - lastY))));
                    lastX = e.getX();
                    lastY = e.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (panned || overlayTouch) {
                    return true;
                }
                final GeoPoint tapped = projection.fromPixels(Math.round(e.getX()), Math.round(e.getY()));
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(tapped, this)) {
                        return true;
                    }
                }
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }
}
