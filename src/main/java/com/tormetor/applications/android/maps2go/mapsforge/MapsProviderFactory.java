/*
 * Lazily creates one DirectMapsProvider on the first call and hands that same instance to every
 * later caller.
 */
package com.tormetor.applications.android.maps2go.mapsforge;

public class MapsProviderFactory {

	private static MapsProvider provider;

	public static MapsProvider getMapsProvider() {

		if (provider == null) {
			provider = new DirectMapsProvider();
		}
		return provider;
	}
}
