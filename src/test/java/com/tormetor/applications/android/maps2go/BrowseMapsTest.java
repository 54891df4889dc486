/*
 * Drives the map-download browser through Robolectric against a local HTTP server that serves the
 * temporary folder. Each test lays out map files under maps/v3 and then checks what the list
 * shows. serve and stop give every test its own server. names and openDownloads are static so the
 * download tests can reuse them. The cases cover folder navigation with a '..' entry, a listing
 * the server cannot answer, and back being refused while no map is stored.
 */
package com.tormetor.applications.android.maps2go;

import static com.tormetor.applications.android.maps2go.Fixtures.latestAlert;
import static com.tormetor.applications.android.maps2go.Fixtures.startNext;
import static com.tormetor.applications.android.maps2go.Fixtures.writeMapFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.tormetor.applications.android.maps2go.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Browse downloadable maps; no leaving without a map. */
public class BrowseMapsTest extends AppTestCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		// Fixtures.serveMaps also points the JVM's HTTP proxy at this server, so requests to the
		// public download host are answered from the folder.
		server = Fixtures.serveMaps(folder.getRoot());
	}

	@After
	public void stop() {
		// A zero delay closes the server without waiting for open exchanges to finish.
		server.stop(0);
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A list with no adapter yet gives an empty result instead of throwing, which lets the
		// waits below poll it from the start.
		for (int index = 0; adapter != null && index < adapter.getCount(); index++) {
			names.add(((DownloadableMap) adapter.getItem(index)).getName());
		}
		return names;
	}

	/** The viewer's menu Select map, then the dialog's first entry. */
	static DownloadMapActivity openDownloads(OfflineMapViewerActivity viewer) {
		shadowOf(viewer).clickMenuItem(R.id.menu_select_map);
		shadowOf(latestAlert()).clickOnItem(0);
		return startNext(viewer, DownloadMapActivity.class);
	}

	@Test
	public void foldersOpenTheirListingAndDotDotGoesUp() throws Exception {
		writeMapFile(new File(folder.getRoot(), "maps/v3/world.map"), 0, 0, 1, 1);
		writeMapFile(new File(folder.getRoot(), "maps/v3/europe/berlin.map"), 52, 13, 53, 14);
		OfflineMapViewerActivity viewer = Robolectric.buildActivity(OfflineMapViewerActivity.class).setup().get();

		DownloadMapActivity downloads = openDownloads(viewer);
		ListView list = downloads.getListView();
		// berlin.map sits inside the europe folder, so the top level lists only the europe folder
		// and the world file.
		waitFor(() -> names(list).equals(List.of("europe", "world")));
		DownloadableMap europe = (DownloadableMap) list.getAdapter().getItem(0);
		assertTrue(europe.isDirectory());

		list.performItemClick(null, 0, 0);
		waitFor(() -> names(list).equals(List.of("..", "berlin")));
		// The entry's URL is the public host plus the file's path under the served folder, here
		// maps/v3/europe/berlin.map.
		assertEquals("http://download.mapsforge.org/maps/v3/europe/berlin.map",
				((DownloadableMap) list.getAdapter().getItem(1)).getUrl());

		// Inside a folder, index 0 is the '..' entry, so the same click now goes back up.
		list.performItemClick(null, 0, 0);
		waitFor(() -> names(list).equals(List.of("europe", "world")));
	}

	@Test
	public void aServerErrorShowsTheProviderMessageAndCloses() {
		// nothing under maps/v3/: the server answers 404
		DownloadMapActivity downloads = Robolectric.buildActivity(DownloadMapActivity.class).setup().get();
		// The activity closes only after the failed listing request comes back, so the test polls
		// isFinishing instead of checking it once.
		waitFor(downloads::isFinishing);
		assertEquals(app.getString(R.string.error_loading_available_maps), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backIsRefusedWhileNoMapIsStored() throws Exception {
		writeMapFile(new File(folder.getRoot(), "maps/v3/world.map"), 0, 0, 1, 1);
		DownloadMapActivity downloads = Robolectric.buildActivity(DownloadMapActivity.class).setup().get();
		waitFor(() -> names(downloads.getListView()).size() == 1);

		downloads.onBackPressed();
		assertEquals(app.getString(R.string.info_no_map_download), shadowOf(latestAlert()).getMessage());
		// The alert explains why leaving is refused, and the screen stays open behind it.
		assertTrue(!downloads.isFinishing());
	}
}
