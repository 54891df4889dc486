/*
 * Stand-in for org.mapsforge.android.maps.MapController of the mapsforge 0.3 Android library, which
 * is no longer served: moves and zooms a MapView.
 */
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint geoPoint) {
		mapView.setCenter(geoPoint);
	}

	public int setZoom(int zoomLevel) {
		mapView.zoomLevel = (byte) Math.max(0, Math.min(MapView.ZOOM_LEVEL_MAX, zoomLevel));
		mapView.invalidate();
		return mapView.zoomLevel;
	}
}
