/*
 * Covers choosing and viewing the active map: each test writes map files into the app's maps
 * folder, stores and activates them through the fixtures, and starts the viewer. Checks cover the
 * centre and zoom taken from stored preferences or from the map file, the title, the active map
 * id, the marker count after pools are reloaded, keeping a dragged centre across visits, and the
 * toast for a file the map reader rejects.
 */
package com.tormetor.applications.android.maps2go;

import static com.tormetor.applications.android.maps2go.Fixtures.activate;
import static com.tormetor.applications.android.maps2go.Fixtures.activeMapId;
import static com.tormetor.applications.android.maps2go.Fixtures.center;
import static com.tormetor.applications.android.maps2go.Fixtures.latestAlert;
import static com.tormetor.applications.android.maps2go.Fixtures.mapView;
import static com.tormetor.applications.android.maps2go.Fixtures.poi;
import static com.tormetor.applications.android.maps2go.Fixtures.startViewer;
import static com.tormetor.applications.android.maps2go.Fixtures.storeMap;
import static com.tormetor.applications.android.maps2go.Fixtures.storePool;
import static com.tormetor.applications.android.maps2go.Fixtures.writeMapFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.tormetor.applications.android.maps2go.lite.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.core.GeoPoint;
import org.mapsforge.map.reader.MapDatabase;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Choose the active map; view the active map. */
public class ViewMapTest extends AppTestCase {

	private File mapsDirectory() {
		return new File(app.getFilesDir(), "maps");
	}

	static int markers(OfflineMapViewerActivity viewer) {
		// Counts the markers in the viewer's first overlay, the one the POI tests expect markers
		// in; ViewerPoisTest reuses this.
		return ((ArrayItemizedOverlay) mapView(viewer).getOverlays().get(0)).size();
	}

	@Test
	public void choosingAMapShowsItAtItsStoredPositionWithReloadedMarkers() throws Exception {
		activate(storeMap("World", writeMapFile(new File(mapsDirectory(), "world.map"), 10, 20, 12, 22)));
		Map berlin = storeMap("Berlin", writeMapFile(new File(mapsDirectory(), "berlin.map"), 52, 13, 53, 14));
		// Stored positions are kept per map name under keys such as Berlin:latitude, in millionths
		// of a degree: 52600000 is 52.6.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Berlin:latitude", 52600000)
				.putInt("Berlin:longitude", 13300000).putInt("Berlin:zoomLevel", 15).commit();
		storePool("Cafes", true, poi("Cafe", 52.51, 13.4));
		OfflineMapViewerActivity viewer = startViewer();
		waitFor(() -> markers(viewer) == 1);
		// Bars is stored after the first load, so the two markers expected below show that
		// choosing a map reloads the pools.
		storePool("Bars", true, poi("Bar", 52.52, 13.41));

		shadowOf(viewer).clickMenuItem(R.id.menu_select_map);
		// The test expects item 2 of the map list to choose Berlin.
		shadowOf(latestAlert()).clickOnItem(2);
		waitFor(() -> center(viewer).equals(new GeoPoint(52600000, 13300000)));
		assertEquals(15, mapView(viewer).getMapPosition().getZoomLevel());
		// The title joins the app name and the map name with two colons.
		assertEquals("Maps2Go Lite::Berlin", viewer.getTitle());
		assertEquals(berlin.getMapId(), activeMapId());
		assertEquals(2, markers(viewer));
	}

	private static void drag(MapView view, float fromX, float fromY, float toX, float toY) {
		long time = SystemClock.uptimeMillis();
		// All four events share one down time; the two moves, 50 ms apart, pass the midpoint and
		// then the end, where the up finishes the gesture: 60 px right and 40 px down.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void theMapOpensAtItsCentreAndKeepsTheMovedCentreAcrossVisits() throws Exception {
		activate(storeMap("World", writeMapFile(new File(mapsDirectory(), "world.map"), 10, 20, 12, 22)));
		ActivityController<OfflineMapViewerActivity> visit = Robolectric.buildActivity(OfflineMapViewerActivity.class).setup();
		// With no stored position the map opens at the middle of the values given to writeMapFile:
		// (10 + 12) / 2 = 11 and (20 + 22) / 2 = 21.
		waitFor(() -> center(visit.get()).equals(new GeoPoint(11.0, 21.0)));

		drag(mapView(visit.get()), 100, 100, 160, 140);
		GeoPoint moved = center(visit.get());
		assertFalse(moved.equals(new GeoPoint(11.0, 21.0)));
		// Destroying the viewer must save the moved centre under World:latitude before a new
		// viewer reads it.
		visit.pause().stop().destroy();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		waitFor(() -> preferences.getInt("World:latitude", 0) == moved.latitudeE6);

		OfflineMapViewerActivity again = startViewer();
		waitFor(() -> center(again).equals(moved));
	}

	@Test
	public void anUnreadableFileShowsTheReadersMessageAndCloses() throws Exception {
		File junk = new File(mapsDirectory(), "junk.map");
		junk.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(junk)) {
			writer.write("this is not a map file, just some text");
		}
		activate(storeMap("Junk", junk));
		OfflineMapViewerActivity viewer = Robolectric.buildActivity(OfflineMapViewerActivity.class).setup().get();
		waitFor(viewer::isFinishing);
		// The expected text comes from opening the same file with a fresh MapDatabase, so the test
		// follows the reader's own message.
		assertEquals(new MapDatabase().openFile(junk).getErrorMessage(), ShadowToast.getTextOfLatestToast());
	}
}
