package com.soldevo.locale;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentUris;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/* package */final class SituationDragHandler implements
            View.OnDragListener, View.OnTouchListener
    {
        /**
         * placeholder view that will be added to/moved in the list to indicate where views
         * can be dropped
         */
        /* package */final View placeholderView;

        /**
         * fragment whose list of situations is being reordered
        */
       private SituationListHoneycombFragment fragment;

       /**
        * The position in this.fragment.itemsLayout where the placeholderView
        * was last added. It is -1 if no drop position is pending.
       */
       private int draggedPosition;

       /**
        * Builds one shared placeholder row from the list-item layout, hidden until a drag starts.
        * The handler also listens on it so drops over the gap still arrive.
        */
       public SituationDragHandler(SituationListHoneycombFragment fragment) {
           this.fragment = fragment;
           this.draggedPosition = -1;

           this.placeholderView = fragment.getActivity().getLayoutInflater().inflate(R.layout.list_item_priority_honeycomb, fragment.itemsLayout, false);
           // The placeholder keeps a row's size but shows no icon.
           this.placeholderView.findViewById(R.id.icon1).setVisibility(View.GONE);
           this.placeholderView.setOnDragListener(this);
           this.placeholderView.setVisibility(View.GONE);
       }

        @Override
public final boolean onDrag(final View v, DragEvent event) {
    // The local state is the dragged situation's id, passed to startDrag in onTouch.
    Long draggedId = (Long)event.getLocalState();

    // Once the drag is over, move the dragged item to the placeholder's position
    switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_ENDED:
        case DragEvent.ACTION_DROP: {
            // Every listening view receives DROP and DRAG_ENDED. Resetting draggedPosition to -1
            // here means only the first of them performs the move.
            if (-1 != this.draggedPosition) {
                // The dragged item's current index is read from positions before the move changes
                // it.
                final int draggedPosition = this.fragment.positions.get(draggedId);
                if (-1 != this.draggedPosition) {
                    SituationListHoneycombFragment.reprioritize(this.fragment, draggedPosition, this.draggedPosition);
                }
                this.draggedPosition = -1;
            }
            break;
        }
        default: {
            // IGNORED
        }
    }

    // Deal with the placeholder
    if (this.placeholderView == v) {
        // Returning true for DRAG_STARTED keeps the placeholder receiving events for this drag.
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED: {
                return true;
            }
            case DragEvent.ACTION_DRAG_ENDED: {
                v.setVisibility(View.GONE);
                return true;
            }
            case DragEvent.ACTION_DRAG_ENTERED: {
                return true;
            }
            default: {
                // IGNORED
            }
        }
        return false;
    }

    // Row views carry their situation id as their plain tag.
    final Long tag = (Long)v.getTag();

    // Deal with other views
    switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED: {
            // Replace the dragged item with the placeholder view
            if (tag.longValue() == draggedId.longValue()) {
                v.setVisibility(View.GONE);
                this.fragment.itemsLayout.removeView(this.placeholderView);
                // The placeholder takes the dragged row's index, so the gap opens where the row
                // was.
                this.fragment.itemsLayout.addView(this.placeholderView, this.fragment.positions.get(tag).intValue());
            }
            return true;
        }
        case DragEvent.ACTION_DRAG_LOCATION:
        case DragEvent.ACTION_DRAG_ENTERED: {
            // Put the placeholder above or below this item, depending on which half is hovered
            final int height = Math.round(((float)v.getHeight()) / 2f);
            final int y = Math.round(event.getY());
            this.fragment.itemsLayout.removeView(this.placeholderView);
            final int position;
            if (y < height) {
                position = this.fragment.positions.get(tag);
            } else {
                position = 1 + this.fragment.positions.get(tag);
            }
            this.fragment.itemsLayout.addView(this.placeholderView, position);

            // Remembered so the drop branch above knows the target index.
            this.draggedPosition = position;
            return true;
        }
        case DragEvent.ACTION_DRAG_ENDED: {
            // Make the dragged item visible again
            if (tag.longValue() == draggedId.longValue()) {
                v.setVisibility(View.VISIBLE);
            }

            // Every row removes the placeholder when the drag ends.
            this.fragment.itemsLayout.removeView(this.placeholderView);
            break;
        }
        default: {
            // IGNORED.
        }
    }

    return false;
}

        @Override
public final boolean onTouch(final View v, final MotionEvent event) {
    switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            // The touched view stores the id under R.id.tag_long. The row to drag is then found by
            // that id as its plain tag.
            final Long id = (Long)v.getTag(R.id.tag_long);

            // get a reference to the dragged view
            final View draggedView = v.getRootView().findViewWithTag(id);
            // The clip carries the situation's content URI. The id passed as local state is what
            // onDrag reads.
            draggedView.startDrag(new ClipData(
                            new ClipDescription(
                                    "",
                                    new String[] {
                                        "vnd.android.cursor.item/vnd.locale.situation"
                                    }
                            ), 
                            new ClipData.Item(
                                    ContentUris.withAppendedId(SituationUris.CONTENT_URI, id.longValue()))), 
                    new ItemDragShadowBuilder(draggedView, v, event), 
                    id, // My data - the
                    // id
                    0 // no flags
            );

            // Show the placeholder view
            this.placeholderView.setVisibility(View.VISIBLE);

            break;
        }
        default: {
            // IGNORED
        }
    }

    // Returns true for every action, so this view consumes all its touch events.
    return true;
}
    }
