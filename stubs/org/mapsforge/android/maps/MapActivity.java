/*
 * Stand-in for org.mapsforge.android.maps.MapActivity of the mapsforge 0.3 Android library, which is
 * no longer served: the activity base class that hosts a MapView.
 */
package org.mapsforge.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
