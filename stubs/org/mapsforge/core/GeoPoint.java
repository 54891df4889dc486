/*
 * Stand-in for org.mapsforge.core.GeoPoint of the mapsforge 0.3 Android library, which is no longer
 * served: a geographical point held in microdegrees.
 */
package org.mapsforge.core;

public class GeoPoint {
	public final int latitudeE6;
	public final int longitudeE6;

	public GeoPoint(double latitude, double longitude) {
		this((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public double getLatitude() {
		return latitudeE6 / 1E6;
	}

	public double getLongitude() {
		return longitudeE6 / 1E6;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GeoPoint && ((GeoPoint) obj).latitudeE6 == latitudeE6
				&& ((GeoPoint) obj).longitudeE6 == longitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * latitudeE6 + longitudeE6;
	}

	@Override
	public String toString() {
		return getLatitude() + "," + getLongitude();
	}
}
