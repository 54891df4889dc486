/*
 * Stand-in for org.mapsforge.android.maps.overlay.Overlay of the mapsforge 0.3 Android library, which
 * is no longer served: a layer drawn above the map that may answer taps and long-presses.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;

import org.mapsforge.android.maps.MapView;

public abstract class Overlay {
	private MapView mapView;

	/** Called by the MapView whose overlay list this overlay joins. */
	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	public void requestRedraw() {
		if (mapView != null) {
			mapView.postInvalidate();
		}
	}

	public abstract void draw(Canvas canvas, MapView mapView);

	public boolean onTap(int x, int y, MapView mapView) {
		return false;
	}

	public boolean onLongPress(int x, int y, MapView mapView) {
		return false;
	}
}
