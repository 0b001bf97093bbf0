// Stand-in for Google Maps v1 (com.google.android.maps.MapController): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(final MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(final GeoPoint point) {
        mapView.setCenter(point);
    }

    public void animateTo(final GeoPoint point) {
        // Jumps straight to the point, unlike the library's controller, which animates the pan.
        mapView.setCenter(point);
    }

    public int setZoom(final int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    public boolean zoomIn() {
        return mapView.getZoomLevel() != setZoom(mapView.getZoomLevel() + 1);
    }

    public boolean zoomOut() {
        return mapView.getZoomLevel() != setZoom(mapView.getZoomLevel() - 1);
    }
}
