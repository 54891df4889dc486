/*
 * Stand-in for the map position of the mapsforge 0.3 Android library, which is no longer served:
 * the centre and zoom level shown by a MapView.
 */
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

public class MapViewPosition {
	private final MapView mapView;

	MapViewPosition(MapView mapView) {
		this.mapView = mapView;
	}

	public GeoPoint getMapCenter() {
		return mapView.center;
	}

	public byte getZoomLevel() {
		return mapView.zoomLevel;
	}
}
