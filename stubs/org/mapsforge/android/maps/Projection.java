/*
 * Stand-in for org.mapsforge.android.maps.Projection of the mapsforge 0.3 Android library, which is
 * no longer served: converts between view pixels and geographical points.
 */
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.GeoPoint;

public interface Projection {
	GeoPoint fromPixels(int x, int y);

	Point toPixels(GeoPoint in, Point out);
}
