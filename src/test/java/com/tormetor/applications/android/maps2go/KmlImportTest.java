/*
 * Drives KML import through the user interface: each test writes a two-placemark KML file into a
 * temporary folder, opens the import screen from the manage screen, chooses the local-file or URL
 * tab, enters the source and presses import. Success is checked on the pool read back from the
 * store and on the manage list; failure is checked on the latest toast and an empty store.
 */
package com.tormetor.applications.android.maps2go;

import static com.tormetor.applications.android.maps2go.EditorTest.storedPool;
import static com.tormetor.applications.android.maps2go.Fixtures.startNext;
import static com.tormetor.applications.android.maps2go.ManagePoolsTest.listed;
import static com.tormetor.applications.android.maps2go.ManagePoolsTest.openManage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.sun.net.httpserver.HttpServer;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.POIPool;
import com.tormetor.poi.PointOfInterest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

/** Import a KML file. */
public class KmlImportTest extends AppTestCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File kml(String name, String coordinates) throws Exception {
		File file = new File(folder.getRoot(), name);
		// KML puts longitude first, so "11.2,47.1,0" is latitude 47.1 and longitude 11.2; only the
		// first placemark's coordinates come from the caller, so a test can break them while Hut
		// stays valid.
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Document><name>City walk</name>"
				+ "<Folder><name>Autumn tour</name><Placemark><name>Summit</name><description>View</description><Point><coordinates>" + coordinates
				+ "</coordinates></Point></Placemark>"
				+ "<Placemark><name>Hut</name><description>Food</description><Point><coordinates>11.25,47.5,0</coordinates></Point></Placemark>"
				+ "</Folder></Document></kml>").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Opens the import screen from the manage screen and imports from the tab's source. */
	private SelectKlmFileActivity importFrom(ManagePOIPoolsActivity manage, int tab, int field, String source) {
		shadowOf(manage).clickMenuItem(R.id.menu_import_kml);
		SelectKlmFileActivity select = startNext(manage, SelectKlmFileActivity.class);
		((TabHost) select.findViewById(R.id.tabhost)).setCurrentTab(tab);
		((EditText) select.findViewById(field)).setText(source);
		select.findViewById(R.id.button_import).performClick();
		return select;
	}

	private static void assertImported(POIPool pool) {
		// Coordinates are stored in millionths of a degree: 47.1 becomes 47100000 and 11.2 becomes
		// 11200000.
		PointOfInterest summit = pool.getPois().get(0);
		assertEquals("Summit", summit.getName());
		assertEquals("View", summit.getDescription());
		assertEquals(47100000, summit.getLatitude());
		assertEquals(11200000, summit.getLongitude());
		// A size of two shows the second placemark is imported as well.
		assertEquals(2, pool.getPois().size());
	}

	@Test
	public void aLocalFileBecomesAPoolNamedAfterIt() throws Exception {
		ManagePOIPoolsActivity manage = openManage();
		SelectKlmFileActivity select = importFrom(manage, 0, R.id.local_file, kml("alps.kml", "11.2,47.1,0").getPath());
		// The select screen finishes once the import is done, so the pool can be read after this.
		waitFor(select::isFinishing);
		// The pool is named after the file without its extension: alps.kml gives alps.
		assertImported(storedPool("alps"));

		// Calling onResume stands in for returning to this screen, which makes it reload its list.
		manage.onResume();
		ListView list = manage.getListView();
		waitFor(() -> list.getAdapter().getCount() == 1 && "alps".equals(listed(list, 0)));
	}

	@Test
	public void aRemoteFileIsImportedToo() throws Exception {
		kml("tyrol.kml", "11.2,47.1");
		HttpServer server = Fixtures.serveMaps(folder.getRoot());
		try {
			// The URL's file name, tyrol.kml, matches the file in the folder handed to the fixture
			// server, and the pool takes the name tyrol.
			SelectKlmFileActivity select = importFrom(openManage(), 1, R.id.url, "http://download.mapsforge.org/tyrol.kml");
			waitFor(select::isFinishing);
			assertImported(storedPool("tyrol"));
		} finally {
			// Stopping with no delay inside finally releases the server even when an assertion
			// fails.
			server.stop(0);
		}
	}

	@Test
	public void malformedCoordinatesStoreNothingAndSaySo() throws Exception {
		SelectKlmFileActivity select = importFrom(openManage(), 0, R.id.local_file, kml("bad.kml", "east,47.1").getPath());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("east"));
		// Nothing is stored, not even the valid Hut placemark, and the select screen stays open.
		assertTrue(DatabaseHelper.getDatabaseHelper(app).loadPoolsSync().isEmpty());
		assertTrue(!select.isFinishing());
	}
}
