/*
 * Exercises the POI editor's tools on a Cafes pool with one POI, opened before each test next to a
 * Favourites pool. The tools are copying or moving the POI to another pool through its marker
 * menu, switching between map and satellite view, and searching an address. Geocoder is replaced
 * by ShadowGeocodingService, whose static table lets each test decide which addresses a search
 * finds. Results are checked in the database through storedPool, and in the editor's marker list
 * and GoogleMap.
 */
package com.tormetor.applications.android.maps2go;

import static com.tormetor.applications.android.maps2go.EditorTest.googleMap;
import static com.tormetor.applications.android.maps2go.EditorTest.markerList;
import static com.tormetor.applications.android.maps2go.EditorTest.openEditor;
import static com.tormetor.applications.android.maps2go.EditorTest.storedPool;
import static com.tormetor.applications.android.maps2go.Fixtures.clickButton;
import static com.tormetor.applications.android.maps2go.Fixtures.latestAlert;
import static com.tormetor.applications.android.maps2go.Fixtures.poi;
import static com.tormetor.applications.android.maps2go.Fixtures.storePool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.POIPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Copy / move a POI; map / satellite view; search an address. */
@Config(shadows = EditorToolsTest.ShadowGeocodingService.class)
public class EditorToolsTest extends AppTestCase {

	/** Stands for the geocoding service: answers the name lookups from the addresses a test gives. */
	@Implements(Geocoder.class)
	public static class ShadowGeocodingService {
		/**
		 * Static so a test can fill it before searching; nothing in this class clears it, so keys
		 * should differ between tests.
		 */
		static final java.util.Map<String, List<Address>> addresses = new HashMap<String, List<Address>>();

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			// An unknown name yields an empty list. subList caps the result at maxResults, so a
			// request for 5 with one stored entry returns just that entry.
			List<Address> found = addresses.getOrDefault(locationName, new ArrayList<Address>());
			return found.subList(0, Math.min(maxResults, found.size()));
		}
	}

	private POIEditorActivity editor;

	@Before
	public void openCafes() throws Exception {
		storePool("Favourites", true, poi("Home", 10, 20));
		// Favourites is the pool that index 0 of the target-pool dialog picks in the copy and move
		// tests.
		editor = openEditor(storePool("Cafes", true, poi("Cafe", 11, 21)));
	}

	private void copyTo(int contextItem, int targetPool) {
		// Tapping the only marker opens its menu; contextItem picks the action, and targetPool
		// picks the pool in the following dialog.
		markerList(editor).getChildAt(0).performClick();
		shadowOf(latestAlert()).clickOnItem(contextItem);
		shadowOf(latestAlert()).clickOnItem(targetPool);
	}

	private static boolean holds(String pool, String poi) {
		return storedPool(pool).getPois().stream().anyMatch(point -> point.getName().equals(poi));
	}

	@Test
	public void aCopyIsStoredInTheTargetPoolToo() {
		// Item 2 of the marker menu copies the POI.
		copyTo(2, 0);
		waitFor(() -> holds("Favourites", "Cafe"));
		assertTrue(holds("Cafes", "Cafe"));
		// A copy leaves the source marker on the map.
		assertEquals(1, markerList(editor).getChildCount());
	}

	@Test
	public void aMovedPoiLeavesTheSourcePoolAndTheMap() {
		// Item 3 moves the POI: it is added to Favourites, taken out of Cafes, and its marker
		// disappears.
		copyTo(3, 0);
		waitFor(() -> holds("Favourites", "Cafe") && !holds("Cafes", "Cafe"));
		waitFor(() -> markerList(editor).getChildCount() == 0);
	}

	@Test
	public void theMapTypeSwitchesAndIsRemembered() {
		shadowOf(editor).clickMenuItem(R.id.menu_switch_to_satellite_view);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap(editor).getMapType());

		// A second editor on the same pool starts in satellite view, so the choice outlives the
		// first activity.
		POIEditorActivity again = openEditor(storedPool("Cafes"));
		waitFor(() -> googleMap(again).getMapType() == GoogleMap.MAP_TYPE_SATELLITE);
		// A PopupMenu supplies an empty Menu for the editor to fill, so the item visibility it
		// sets can be read.
		Menu menu = new PopupMenu(again, markerList(again)).getMenu();
		again.onCreateOptionsMenu(menu);
		// In satellite view, only the switch back to map view is offered.
		assertFalse(menu.findItem(R.id.menu_switch_to_satellite_view).isVisible());
		assertTrue(menu.findItem(R.id.menu_switch_to_map_view).isVisible());

		// switched while the pool is still loading: remembered, and applied once the map is ready
		ActivityController<POIEditorActivity> loading = Robolectric.buildActivity(POIEditorActivity.class, again.getIntent());
		// Database work that locks on the helper waits until this block exits, so setup and the
		// click both happen before the pool has loaded.
		synchronized (DatabaseHelper.getDatabaseHelper(app)) { // the database is busy
			loading.setup();
			shadowOf(loading.get()).clickMenuItem(R.id.menu_switch_to_map_view);
		}
		// After the lock is released the pool loads. Its single marker shows the map is ready, and
		// the earlier choice must have been applied by then.
		waitFor(() -> markerList(loading.get()).getChildCount() == 1);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, googleMap(loading.get()).getMapType());
	}

	private void search(String text) {
		shadowOf(editor).clickMenuItem(R.id.menu_search_address);
		((EditText) latestAlert().findViewById(R.id.search_address)).setText(text);
		clickButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void aFoundAddressMovesTheMapThereAndIsShown() {
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, "1 Main Street");
		address.setAddressLine(1, "Springfield");
		address.setLatitude(40.5);
		address.setLongitude(-3.5);
		// The shadow returns this address only for the exact text typed below.
		ShadowGeocodingService.addresses.put("main street", List.of(address));

		search("main street");
		waitFor(() -> new LatLng(40.5, -3.5).equals(googleMap(editor).getCameraPosition().target));
		// The toast joins the address lines with a comma and a space.
		assertEquals("1 Main Street, Springfield", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnknownAddressSaysSo() {
		search("nowhere at all");
		// With no entry for this text, the shadow finds nothing and the editor reports the address
		// as not found.
		waitFor(() -> app.getString(R.string.error_address_not_found).equals(ShadowToast.getTextOfLatestToast()));
	}
}
