/*
 * Stand-in for the Google Maps Android API (a map rendered from Google's servers, which can't be had
 * here): a plain map that keeps markers, camera and listeners.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	private CameraUpdateFactory() {
	}
}
