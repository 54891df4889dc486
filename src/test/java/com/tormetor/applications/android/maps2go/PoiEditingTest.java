/*
 * Exercises the POI editor for one pool: adding a POI by long-clicking the map, cancelling an
 * addition, and showing, editing and removing a POI through a marker's context menu. Each test
 * opens the editor on a stored Cafes pool holding one fully described POI, acts as the user would,
 * and checks the markers and the pool read back from the store.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.poi.POIPool;
import com.tormetor.poi.PointOfInterest;

import org.junit.Before;
import org.junit.Test;

/** Add a POI; show, edit, remove a POI. */
public class PoiEditingTest extends AppTestCase {
	private POIEditorActivity editor;

	@Before
	public void openCafes() throws Exception {
		PointOfInterest cafe = poi("Cafe", 11, 21);
		cafe.setDescription("Good coffee");
		cafe.setPhoneNumber("555-123");
		// The pool that storePool returns is the one the editor opens.
		editor = openEditor(storePool("Cafes", true, cafe));
	}

	/** Clicks the marker at the index and picks the context menu item at the position. */
	private void onMarker(int marker, int item) {
		markerList(editor).getChildAt(marker).performClick();
		// Context menu items by index as used here: 0 shows details, 1 edits, 4 removes.
		shadowOf(latestAlert()).clickOnItem(item);
	}

	/** The user moves the map there, long-clicks it and enters the details. */
	private void addPoiAt(double latitude, double longitude, String name, int button) {
		// A zero-length animation moves the camera at once, and the long-click then adds the POI
		// at the new centre: 12.5, 22.5 is stored as 12500000, 22500000.
		googleMap(editor).animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)), 0, null);
		markerList(editor).performLongClick();
		((EditText) latestAlert().findViewById(R.id.poi_name)).setText(name);
		((EditText) latestAlert().findViewById(R.id.poi_notes)).setText("open late");
		clickButton(button);
	}

	private static PointOfInterest stored(String name) {
		// Reads the pool afresh from the store on each call and returns the first POI with that
		// name, or null if there is none.
		for (PointOfInterest poi : storedPool("Cafes").getPois()) {
			if (poi.getName().equals(name)) {
				return poi;
			}
		}
		return null;
	}

	@Test
	public void aLongClickAddsAPoiThatSaveStores() {
		addPoiAt(12.5, 22.5, "Kiosk", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> stored("Kiosk") != null);
		assertEquals(12500000, stored("Kiosk").getLatitude());
		assertEquals(22500000, stored("Kiosk").getLongitude());
		assertEquals("open late", stored("Kiosk").getNotes());
		// The new marker joins the Cafe marker, giving two.
		assertEquals(2, markerList(editor).getChildCount());
	}

	@Test
	public void cancellingTheDetailsRemovesTheNewMarkerAndPoi() {
		addPoiAt(12.5, 22.5, "Kiosk", AlertDialog.BUTTON_NEGATIVE);
		// Checked at once, without waiting: cancelling must drop the marker and leave only Cafe
		// stored.
		assertEquals(1, markerList(editor).getChildCount());
		assertEquals(1, storedPool("Cafes").getPois().size());
	}

	@Test
	public void showDetails() {
		onMarker(0, 0);
		assertEquals("Cafe", shadowOf(latestAlert()).getTitle());
		// The message is the description, a line break, then the phone number after "Phone: ".
		assertEquals("Good coffee\nPhone: 555-123", shadowOf(latestAlert()).getMessage());
	}

	@Test
	public void editedDetailsAreStoredForTheSelectedPoiAlsoAfterAnAddition() {
		addPoiAt(12.5, 22.5, "Kiosk", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> stored("Kiosk") != null);

		// Marker 0 is still Cafe after the addition, so the edit must land on it and leave Kiosk's
		// position as it was.
		onMarker(0, 1);
		EditText name = (EditText) latestAlert().findViewById(R.id.poi_name);
		assertEquals("Cafe", name.getText().toString());
		name.setText("Coffee house");
		clickButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> stored("Coffee house") != null);
		assertEquals("Good coffee", stored("Coffee house").getDescription());
		assertEquals(12500000, stored("Kiosk").getLatitude());
	}

	@Test
	public void removeAskedAndConfirmedDeletesThePoiAndItsMarker() {
		onMarker(0, 4);
		// Confirming the question must remove both the marker and the stored POI.
		clickButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> markerList(editor).getChildCount() == 0);
		assertEquals(0, storedPool("Cafes").getPois().size());
	}
}
