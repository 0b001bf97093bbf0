// Stand-in for com.android.music.TouchInterceptor (the AOSP Music app's drag-to-reorder ListView).
package com.android.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place: a row pressed and moved vertically is
 * dropped on the row under the finger when it is lifted, and the move is reported to the drop
 * listener as (from, to).
 */
public class TouchInterceptor extends ListView {
    /** Receives the positions of a finished drag. */
    public interface DropListener {
        void reprioritize(int from, int to);
    }

    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;

    public TouchInterceptor(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(final DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (MotionEvent.ACTION_DOWN == ev.getAction()) {
            dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (MotionEvent.ACTION_DOWN == ev.getAction()) {
            dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
        } else if (MotionEvent.ACTION_UP == ev.getAction() && INVALID_POSITION != dragFrom) {
            final int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            final int from = dragFrom;
            dragFrom = INVALID_POSITION;
            if (INVALID_POSITION != to && to != from && null != dropListener) {
                dropListener.reprioritize(from, to);
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
