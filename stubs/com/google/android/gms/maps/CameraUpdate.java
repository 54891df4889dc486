/*
 * Stand-in for the Google Maps Android API (a map rendered from Google's servers, which can't be had
 * here): a plain map that keeps markers, camera and listeners.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;
	private final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition apply(CameraPosition position) {
		return new CameraPosition(target, zoom != null ? zoom : position.zoom);
	}
}
