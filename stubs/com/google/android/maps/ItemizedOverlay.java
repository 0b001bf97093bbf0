// Stand-in for Google Maps v1 (com.google.android.maps.ItemizedOverlay): a list of markers drawn at their points,
// hit-tested on tap, one of which may have the focus.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    public interface OnFocusChangeListener {
        void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
    }

    private final Drawable defaultMarker;
    private final ArrayList<Item> items = new ArrayList<Item>();
    private int focusIndex = -1;
    private int lastFocusedIndex = -1;
    private OnFocusChangeListener focusListener;
    private final Point scratch = new Point();
    private float downX, downY;

    public ItemizedOverlay(final Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected static Drawable boundCenterBottom(final Drawable d) {
        if (null != d) {
            d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() - d.getIntrinsicWidth() / 2, 0);
        }
        return d;
    }

    protected final void populate() {
        final Item focused = getFocus();
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
        focusIndex = null == focused ? -1 : items.indexOf(focused);
        if (lastFocusedIndex >= items.size()) {
            lastFocusedIndex = -1;
        }
    }

    public final Item getItem(final int position) {
        return items.get(position);
    }

    public Item getFocus() {
        return focusIndex < 0 || focusIndex >= items.size() ? null : items.get(focusIndex);
    }

    public void setFocus(final Item item) {
        final int index = null == item ? -1 : items.indexOf(item);
        if (index == focusIndex && (index >= 0 || null == item)) {
            return;
        }
        focusIndex = index;
        if (index >= 0) {
            lastFocusedIndex = index;
        }
        if (null != focusListener) {
            focusListener.onFocusChanged(this, item);
        }
    }

    public int getLastFocusedIndex() {
        return lastFocusedIndex;
    }

    public void setOnFocusChangeListener(final OnFocusChangeListener listener) {
        focusListener = listener;
    }

    @Override
    public boolean draw(final Canvas canvas, final MapView mapView, final boolean shadow, final long when) {
        // Only the non-shadow pass draws anything, and every item gets the default marker; the
        // library's overlay also draws a shadow pass and uses an item's own marker where it has
        // one.
        if (!shadow && null != defaultMarker) {
            for (final Item item : items) {
                mapView.getProjection().toPixels(item.getPoint(), scratch);
                canvas.save();
                canvas.translate(scratch.x, scratch.y);
                defaultMarker.draw(canvas);
                canvas.restore();
            }
        }
        return false;
    }

    /** Index of the last item whose marker holds the screen point (x, y), or -1. */
    protected int hitTest(final MapView mapView, final int x, final int y) {
        final Rect bounds = null == defaultMarker ? new Rect(-10, -10, 10, 10) : defaultMarker.getBounds();
        for (int i = items.size() - 1; i >= 0; i--) {
            mapView.getProjection().toPixels(items.get(i).getPoint(), scratch);
            if (bounds.contains(x - scratch.x, y - scratch.y)) {
                return i;
            }
        }
        return -1;
    }

    protected boolean onTap(final int index) {
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
        if (MotionEvent.ACTION_DOWN == e.getAction()) {
            downX = e.getX();
            downY = e.getY();
        } else if (MotionEvent.ACTION_UP == e.getAction() && Math.hypot(e.getX() - downX, e.getY() - downY) < 10) {
            final int index = hitTest(mapView, Math.round(e.getX()), Math.round(e.getY()));
            if (index >= 0) {
                setFocus(items.get(index));
                onTap(index);
                return true;
            }
        }
        return false;
    }
}
