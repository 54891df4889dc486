/*
 * Stand-in for the Google Maps Android API (a map rendered from Google's servers, which can't be had
 * here): a plain map that keeps markers, camera and listeners.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}

	private BitmapDescriptorFactory() {
	}
}
