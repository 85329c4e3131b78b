/*
 * Stand-in for Google Maps v1's MapController: moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Zoom 1 shows the world in 512 pixels, each level up doubles it; kept within 1 to 21. */
	public void setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.onAreaChanged();
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.onAreaChanged();
	}
}
