package com.soldevo.locale;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

/* package */final class ItemDragShadowBuilder extends
            View.DragShadowBuilder
    {
        private MotionEvent touchEvent;
        private View anchorView;

        ItemDragShadowBuilder(final View shadowView, final View anchorView, final MotionEvent touchEvent)
        {
            super(shadowView);
            this.anchorView = anchorView;
            this.touchEvent = touchEvent;
        }

        /**
         * Defines the position of the drag shadow to be controlled by the user as
         * they drag their finger across the screen.
         */
        @Override
        public final void onProvideShadowMetrics(final Point shadowSize, final Point shadowPosition)
        {
            super.onProvideShadowMetrics(shadowSize, shadowPosition);
            // The anchor's position in its parent plus the touch point inside the anchor gives the
            // shadow's touch point. For example, an anchor at x=40 touched at x=10 gives 50.
            shadowPosition.set(Math.round(this.anchorView.getX() + this.touchEvent.getX()),
                    Math.round(this.anchorView.getY() + this.touchEvent.getY()));
        }
    }
