/*
 * Stand-in for org.mapsforge.android.maps.mapgenerator.MapGenerator of the mapsforge 0.3 Android
 * library, which is no longer served: the renderer a MapView may be built with.
 */
package org.mapsforge.android.maps.mapgenerator;

public interface MapGenerator {
}
