/*
 * Stand-in for org.mapsforge.android.maps.rendertheme.InternalRenderTheme of the mapsforge 0.3 Android
 * library, which is no longer served.
 */
package org.mapsforge.android.maps.rendertheme;

public enum InternalRenderTheme {
	OSMARENDER
}
