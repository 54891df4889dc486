/*
 * Covers the viewer's settings, about box and help panel on the active World map with location
 * permission granted. Settings are chosen on the real settings screen and checked on the location
 * request interval and the map's text scale; the help panel is animated by idling the looper and
 * drawing frames, then checked on which view is in front and on back presses.
 */
package com.tormetor.applications.android.maps2go;

import static com.tormetor.applications.android.maps2go.Fixtures.activate;
import static com.tormetor.applications.android.maps2go.Fixtures.latestAlert;
import static com.tormetor.applications.android.maps2go.Fixtures.mapView;
import static com.tormetor.applications.android.maps2go.Fixtures.startNext;
import static com.tormetor.applications.android.maps2go.Fixtures.storeMap;
import static com.tormetor.applications.android.maps2go.Fixtures.writeMapFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.tormetor.applications.android.maps2go.lite.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Settings; about; help panel. */
public class ViewerMenuTest extends AppTestCase {
	private ActivityController<OfflineMapViewerActivity> controller;
	private OfflineMapViewerActivity viewer;

	@Before
	public void startViewer() throws Exception {
		activate(storeMap("World", writeMapFile(new File(app.getFilesDir(), "maps/world.map"), 10, 20, 12, 22)));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		controller = Robolectric.buildActivity(OfflineMapViewerActivity.class).setup();
		viewer = controller.get();
		// Two overlays on the map view mark the viewer as fully set up.
		waitFor(() -> mapView(viewer).getOverlays().size() == 2);
	}

	/** Taps the preference at the position on the settings screen and picks the entry at the index. */
	private static void choose(SettingsActivity settings, int preference, int entry) {
		ListView list = settings.getListView();
		// The row view comes from the adapter because performItemClick needs one; the preference's
		// dialog then opens and the entry is picked from it.
		list.performItemClick(list.getAdapter().getView(preference, null, list), preference, preference);
		shadowOf(latestAlert()).clickOnItem(entry);
		// Idling runs whatever the choice posted to the main thread before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theSettingsSetTheUpdateIntervalAndTheTextScale() {
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		// The default update interval is 5000 ms.
		assertEquals(5000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

		shadowOf(viewer).clickMenuItem(R.id.menu_settings);
		// Pausing the viewer before the settings screen and resuming it after mirrors leaving and
		// returning; the resume must pick up the new settings.
		controller.pause();
		SettingsActivity settings = startNext(viewer, SettingsActivity.class);
		choose(settings, 0, 2);
		choose(settings, 1, 2);
		controller.resume();

		// Entry 2 of the first preference gives a 10000 ms interval and entry 2 of the second a
		// text scale of 1.5.
		assertEquals(10000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		assertEquals(1.5f, mapView(viewer).getTextScale(), 0);
	}

	@Test
	public void aboutShowsTheVersionName() {
		shadowOf(viewer).clickMenuItem(R.id.menu_about);
		WebView text = (WebView) latestAlert().findViewById(R.id.about_text);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Version 1.0"));
	}

	/** Runs the panel's slide: the display draws frames for its length. */
	private void slide() {
		// Twelve steps of 100 ms cover 1.2 s of looper time; drawing the whole window into a
		// bitmap after each step gives the animation its frames.
		for (int frame = 0; frame < 12; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			viewer.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		}
	}

	private boolean helpInFront() {
		ViewGroup screen = (ViewGroup) viewer.findViewById(R.id.offline_map_viewer);
		// The last child of a view group is drawn on top, so help is in front when it is the last
		// child.
		return screen.getChildAt(screen.getChildCount() - 1).getId() == R.id.offline_map_viewer_help_contents;
	}

	@Test
	public void helpSlidesInAndBackSlidesItOutBeforeLeaving() {
		// The tutorial overlay is tapped away first.
		viewer.findViewById(R.id.overlayLayout).performClick();
		shadowOf(viewer).clickMenuItem(R.id.menu_help);
		slide();
		assertTrue(helpInFront());

		viewer.onBackPressed();
		slide();
		assertFalse(helpInFront());
		// The first back only closes the help; the second leaves the viewer.
		assertFalse(viewer.isFinishing());

		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
	}
}
