/*
 * Stand-in for the Google Maps Android API (a map rendered from Google's servers, which can't be had
 * here): a plain map that keeps markers, camera and listeners.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final String id;
	private final MarkerOptions options;
	private final GoogleMap map;

	public Marker(String id, MarkerOptions options, GoogleMap map) {
		this.id = id;
		this.options = options;
		this.map = map;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return options.title;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void remove() {
		map.removeMarker(this);
	}
}
