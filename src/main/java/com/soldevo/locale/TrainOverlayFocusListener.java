/*
 * Keeps a pin of the training overlay focused and centres the map on the focused pin.
 */
package com.soldevo.locale;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.OverlayItem;
import com.soldevo.locale.ui.activities.LocationTrainActivity;

/**
 * Focus change listener for the pin overlay
 */
public final class TrainOverlayFocusListener implements ItemizedOverlay.OnFocusChangeListener
{

    private LocationTrainActivity activity;

    public TrainOverlayFocusListener(final LocationTrainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onFocusChanged(final ItemizedOverlay overlay, final OverlayItem item)
    {

        // A null item means focus was lost, so the last focused pin, if the overlay has one, is
        // focused again.
        if (null == item) {
            final int index = overlay.getLastFocusedIndex();
            // getLastFocusedIndex returns -1 when no item was ever focused, and in that case
            // nothing is done.
            if (index != -1) {
                overlay.setFocus(overlay.getItem(index));
            }
        } else {
            // A newly focused pin is scrolled to with an animation rather than a jump.
            final MapController view = LocationTrainActivity.getMapView(activity).getController();
            view.animateTo(item.getPoint());
        }
    }
}
