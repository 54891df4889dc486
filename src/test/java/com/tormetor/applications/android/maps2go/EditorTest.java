/*
 * Tests how POI pools reach the editor: creating a pool from the viewer's menu, picking a stored
 * pool, and opening the editor with no pool id. markerList, googleMap, openEditor and storedPool
 * are static helpers shared with the editor tool tests. openEditor starts the editor with the
 * pool-id extra and waits until there is one marker view per POI. Stored pools are read back
 * through DatabaseHelper.loadPoolsSync.
 */
package com.tormetor.applications.android.maps2go;

import static com.tormetor.applications.android.maps2go.Fixtures.clickButton;
import static com.tormetor.applications.android.maps2go.Fixtures.latestAlert;
import static com.tormetor.applications.android.maps2go.Fixtures.poi;
import static com.tormetor.applications.android.maps2go.Fixtures.startNext;
import static com.tormetor.applications.android.maps2go.Fixtures.storePool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.POIPool;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** New pool from the viewer; open a pool in the POI editor. */
public class EditorTest extends AppTestCase {

	/** The editor's map view: one item per marker. */
	static ViewGroup markerList(POIEditorActivity editor) {
		// The map fragment's root view is used as a ViewGroup whose children are the marker views,
		// so getChildCount counts markers.
		return (ViewGroup) editor.getFragmentManager().findFragmentById(R.id.map).getView();
	}

	static GoogleMap googleMap(POIEditorActivity editor) {
		// getMapAsync hands over the map in a callback, so the map is captured in an
		// AtomicReference and polled until it is set.
		AtomicReference<GoogleMap> map = new AtomicReference<GoogleMap>();
		((MapFragment) editor.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
		waitFor(() -> map.get() != null);
		return map.get();
	}

	static POIEditorActivity openEditor(POIPool pool) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), POIEditorActivity.class).putExtra(POIEditorActivity.PARAM_POI_POOL_ID, pool.getPoolId());
		POIEditorActivity editor = Robolectric.buildActivity(POIEditorActivity.class, intent).setup().get();
		// The editor is treated as ready once there is one child per POI. For example, a pool with
		// two POIs returns only after two marker views exist.
		waitFor(() -> markerList(editor).getChildCount() == pool.getPois().size());
		return editor;
	}

	static POIPool storedPool(String name) {
		// Linear scan by name: the first pool with that name wins, and null comes back when none
		// matches, so tests use distinct pool names.
		for (POIPool pool : DatabaseHelper.getDatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication()).loadPoolsSync()) {
			if (pool.getName().equals(name)) {
				return pool;
			}
		}
		return null;
	}

	@Test
	public void aNewPoolFromTheViewerIsStoredVisibleAndOpensTheEditor() {
		OfflineMapViewerActivity viewer = Robolectric.buildActivity(OfflineMapViewerActivity.class).setup().get();
		shadowOf(viewer).clickMenuItem(R.id.menu_edit_pois);
		// In the pool dialog, item 0 is the new-pool entry and stored pools follow it, which is
		// why the next test picks index 1.
		shadowOf(latestAlert()).clickOnItem(0);
		((EditText) latestAlert().findViewById(R.id.poi_pool_name)).setText("Walks");
		clickButton(AlertDialog.BUTTON_POSITIVE);

		waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		POIPool stored = storedPool("Walks");
		// A pool created from the viewer is stored as visible.
		assertTrue(stored.isVisible());
		POIEditorActivity editor = startNext(viewer, POIEditorActivity.class);
		// The editor must be started with the stored pool's id; 0 is only the fallback when the
		// extra is absent.
		assertEquals(stored.getPoolId(), editor.getIntent().getIntExtra(POIEditorActivity.PARAM_POI_POOL_ID, 0));
	}

	@Test
	public void aPoolChosenInTheViewerOpensWithAMarkerPerPoi() throws Exception {
		// Two POIs a tenth of a degree apart; poi converts degrees to integer microdegrees.
		storePool("Cafes", true, poi("Cafe", 11, 21), poi("Bistro", 11.1, 21.1));
		OfflineMapViewerActivity viewer = Robolectric.buildActivity(OfflineMapViewerActivity.class).setup().get();
		shadowOf(viewer).clickMenuItem(R.id.menu_edit_pois);
		shadowOf(latestAlert()).clickOnItem(1);
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		ActivityController<POIEditorActivity> screen = Robolectric.buildActivity(POIEditorActivity.class, intent).setup();
		POIEditorActivity editor = screen.get();
		waitFor(() -> markerList(editor).getChildCount() == 2);
		assertEquals("Cafe", ((TextView) markerList(editor).getChildAt(0)).getText().toString());

		// back from another app: the markers are shown once, and each still opens its menu
		screen.pause().stop().restart().start().resume();
		waitForDatabaseThreads();
		waitFor(() -> true);
		// Still two, not four: coming back must not add the markers a second time.
		assertEquals(2, markerList(editor).getChildCount());
		markerList(editor).getChildAt(0).performClick();
		// Item 0 of a marker's menu opens a dialog titled with that POI's name.
		shadowOf(latestAlert()).clickOnItem(0);
		assertEquals("Cafe", shadowOf(latestAlert()).getTitle());
	}

	@Test
	public void withoutAPoolIdTheEditorSaysSoAndCloses() {
		POIEditorActivity editor = Robolectric.buildActivity(POIEditorActivity.class).setup().get();
		// Without the extra, the editor reports the missing id in an alert and finishes.
		assertEquals(app.getString(R.string.error_pool_id_not_specified), shadowOf(latestAlert()).getMessage());
		assertTrue(editor.isFinishing());
	}
}
