/*
 * Covers POIs on the viewer's map: only pools marked visible show markers, tapping a marker opens
 * its details, and a long-pressed marker is dragged and stored where it is dropped. Touches go to
 * the window at pixel points from the map's projection, so they pass through the view hierarchy as
 * a finger's would.
 */
package com.tormetor.applications.android.maps2go;

import static com.tormetor.applications.android.maps2go.Fixtures.activate;
import static com.tormetor.applications.android.maps2go.Fixtures.latestAlert;
import static com.tormetor.applications.android.maps2go.Fixtures.mapView;
import static com.tormetor.applications.android.maps2go.Fixtures.poi;
import static com.tormetor.applications.android.maps2go.Fixtures.startViewer;
import static com.tormetor.applications.android.maps2go.Fixtures.storeMap;
import static com.tormetor.applications.android.maps2go.Fixtures.storePool;
import static com.tormetor.applications.android.maps2go.Fixtures.writeMapFile;
import static com.tormetor.applications.android.maps2go.ViewMapTest.markers;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.PointOfInterest;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;

/** POIs on the map. */
public class ViewerPoisTest extends AppTestCase {
	private OfflineMapViewerActivity viewer;
	private MapView map;

	@Before
	public void showMapWithPools() throws Exception {
		activate(storeMap("World", writeMapFile(new File(app.getFilesDir(), "maps/world.map"), 10, 20, 12, 22)));
		PointOfInterest cafe = poi("Cafe", 11.0, 21.0);
		cafe.setDescription("Good coffee");
		cafe.setPhoneNumber("555-123");
		storePool("Cafes", true, cafe);
		// The hidden pool's POI lies close to Cafe, so the wait for exactly one marker shows
		// hidden pools are left out.
		storePool("Hidden", false, poi("Secret", 11.001, 21.001));
		viewer = startViewer();
		map = mapView(viewer);
		waitFor(() -> markers(viewer) == 1);
		// Tapping the tutorial overlay away lets touches reach the map.
		viewer.findViewById(R.id.overlayLayout).performClick();
	}

	/** A finger on the window at the given point of the map view. */
	private void touch(int action, Point at) {
		int[] mapOrigin = new int[2];
		// The map's origin in the window turns a map-relative point into window coordinates.
		map.getLocationInWindow(mapOrigin);
		long time = SystemClock.uptimeMillis();
		viewer.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(time, time, action, mapOrigin[0] + at.x, mapOrigin[1] + at.y, 0));
	}

	private Point cafeOnScreen() {
		return map.getProjection().toPixels(new GeoPoint(11.0, 21.0), null);
	}

	@Test
	public void onlyVisiblePoolsShowAndATapShowsThePoi() {
		touch(MotionEvent.ACTION_DOWN, cafeOnScreen());
		touch(MotionEvent.ACTION_UP, cafeOnScreen());
		assertEquals("Cafe", shadowOf(latestAlert()).getTitle());
		// The details read as in the editor: description, a line break, then the phone number.
		assertEquals("Good coffee\nPhone: 555-123", shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void aLongPressedMarkerIsDraggedAndStoredWhereItIsDropped() {
		Point press = cafeOnScreen();
		touch(MotionEvent.ACTION_DOWN, press);
		// Holding past the long-press timeout, with 100 ms to spare, turns the press into a drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		Point drop = new Point(press.x + 40, press.y + 30);
		touch(MotionEvent.ACTION_MOVE, drop);
		touch(MotionEvent.ACTION_UP, drop);

		// The drop point, 40 px right and 30 px down, is turned back into a position with the same
		// projection used for the press.
		GeoPoint expected = map.getProjection().fromPixels(drop.x, drop.y);
		waitFor(() -> {
			// Polls the first POI of the first pool loaded from the store until it holds the drop
			// position in millionths of a degree.
			PointOfInterest stored = DatabaseHelper.getDatabaseHelper(app).loadPoolsSync().get(0).getPois().get(0);
			return stored.getLatitude() == expected.latitudeE6 && stored.getLongitude() == expected.longitudeE6;
		});
	}
}
