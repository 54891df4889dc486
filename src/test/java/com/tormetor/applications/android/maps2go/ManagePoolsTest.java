/*
 * Covers the pool-management screen: listing pools with their visibility, toggling it by a tap,
 * adding, renaming, deleting after a yes-or-no question, and exporting. Each test starts from a
 * visible Cafes pool with one POI and an empty hidden pool, opened through the viewer's menu, and
 * checks the list and the pools read back from the store.
 */
package com.tormetor.applications.android.maps2go;

import static com.tormetor.applications.android.maps2go.EditorTest.storedPool;
import static com.tormetor.applications.android.maps2go.Fixtures.clickButton;
import static com.tormetor.applications.android.maps2go.Fixtures.latestAlert;
import static com.tormetor.applications.android.maps2go.Fixtures.poi;
import static com.tormetor.applications.android.maps2go.Fixtures.startNext;
import static com.tormetor.applications.android.maps2go.Fixtures.storePool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.poi.PointOfInterest;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Manage pools. */
public class ManagePoolsTest extends AppTestCase {
	private ManagePOIPoolsActivity manage;
	private ListView list;

	/** Opens the screen from the viewer's menu, as the user does. */
	static ManagePOIPoolsActivity openManage() {
		// Builds and sets up the viewer, then lets startNext build the screen its menu item
		// started; KmlImportTest reuses this.
		OfflineMapViewerActivity viewer = Robolectric.buildActivity(OfflineMapViewerActivity.class).setup().get();
		shadowOf(viewer).clickMenuItem(R.id.menu_manage_poi_pools);
		return startNext(viewer, ManagePOIPoolsActivity.class);
	}

	static String listed(ListView list, int position) {
		// The adapter's items are the pool names as strings.
		return (String) list.getAdapter().getItem(position);
	}

	@Before
	public void openWithPools() throws Exception {
		PointOfInterest cafe = poi("Cafe", 11.5, 21.25);
		cafe.setDescription("Good coffee");
		// The boolean sets the pool's visibility, which the list shows as a checked row.
		storePool("Cafes", true, cafe);
		storePool("Hidden", false);
		manage = openManage();
		list = manage.getListView();
		// The list may fill later, so tests wait for both rows before touching it.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
	}

	/** Long-presses the pool at the position and picks the context menu item at the index. */
	private void onPool(int position, int item) {
		list.showContextMenuForChild(list.getChildAt(position));
		// Context menu items by index as these tests use them: 0 renames, 1 deletes, 2 and 3 write
		// the two export files.
		shadowOf(latestAlert()).clickOnItem(item);
	}

	@Test
	public void theListShowsVisibilityAndATapTogglesIt() {
		assertEquals("Cafes", listed(list, 0));
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1));

		// Tapping the unchecked Hidden row must turn its stored visibility on.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor(() -> storedPool("Hidden").isVisible());
	}

	@Test
	public void aPoolIsAddedAndRenamed() {
		shadowOf(manage).clickMenuItem(R.id.menu_add_pool);
		((EditText) latestAlert().findViewById(R.id.poi_pool_name)).setText("Walks");
		clickButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> list.getAdapter().getCount() == 3 && storedPool("Walks") != null);
		// A newly added pool is visible.
		assertTrue(storedPool("Walks").isVisible());

		onPool(0, 0);
		EditText name = (EditText) latestAlert().findViewById(R.id.poi_pool_name);
		// The rename dialog opens filled with the current name.
		assertEquals("Cafes", name.getText().toString());
		name.setText("Coffee");
		clickButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "Coffee".equals(listed(list, 0)) && storedPool("Coffee") != null);
		// Renaming replaces the stored name instead of adding a copy.
		assertNull(storedPool("Cafes"));
	}

	@Test
	public void deleteAsksYesOrNo() {
		onPool(1, 1);
		clickButton(AlertDialog.BUTTON_NEGATIVE);
		// Answering no leaves both pools in the list.
		assertEquals(2, list.getAdapter().getCount());

		onPool(1, 1);
		// The negative button must read the app's own no string.
		assertEquals(app.getString(R.string.no), latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		clickButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertNull(storedPool("Hidden"));
	}

	@Test
	public void exportsWriteOv2RecordsAndPoiFiles() throws Exception {
		onPool(0, 2);
		onPool(0, 3);
		// Exports go to an export folder under the external files directory, one file per format,
		// named after the pool.
		File export = new File(app.getExternalFilesDir(null), "export");
		try (FileInputStream ov2 = new FileInputStream(new File(export, "Cafes.ov2"))) {
			List<PointOfInterest> records = PointOfInterest.importFromFile(ov2);
			assertEquals("Cafe", records.get(0).getName());
			// Degrees are kept as millionths: 11.5 becomes 11500000 and 21.25 becomes 21250000.
			assertEquals(11500000, records.get(0).getLatitude());
			assertEquals(21250000, records.get(0).getLongitude());
		}
		try (FileInputStream poi = new FileInputStream(new File(export, "Cafes.poi"))) {
			// The description is checked only in the .poi file.
			assertEquals("Good coffee", PointOfInterest.load(poi).get(0).getDescription());
		}
	}
}
