/*
 * Runs the download flow end to end. The list is served from a temporary folder through the local
 * HTTP server, and a tapped entry opens a name dialog. The chosen file is then copied into the
 * app's maps directory, recorded in the database and made active. The tests cover the first
 * download opening a viewer, a later download switching an open viewer, and cancelling or
 * recreating the screen during a slow transfer fed through a named pipe. They also cover removing
 * the active map, with the active id read from the default shared preferences.
 */
package com.tormetor.applications.android.maps2go;

import static com.tormetor.applications.android.maps2go.BrowseMapsTest.names;
import static com.tormetor.applications.android.maps2go.BrowseMapsTest.openDownloads;
import static com.tormetor.applications.android.maps2go.Fixtures.activate;
import static com.tormetor.applications.android.maps2go.Fixtures.activeMapId;
import static com.tormetor.applications.android.maps2go.Fixtures.center;
import static com.tormetor.applications.android.maps2go.Fixtures.clickButton;
import static com.tormetor.applications.android.maps2go.Fixtures.latestAlert;
import static com.tormetor.applications.android.maps2go.Fixtures.startNext;
import static com.tormetor.applications.android.maps2go.Fixtures.startViewer;
import static com.tormetor.applications.android.maps2go.Fixtures.storeMap;
import static com.tormetor.applications.android.maps2go.Fixtures.writeMapFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mapsforge.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Download a map; remove a downloaded map. */
public class DownloadMapsTest extends AppTestCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private File served;

	@Before
	public void serve() throws Exception {
		server = Fixtures.serveMaps(folder.getRoot());
		// The app's listing root on the served side; any file written here shows up as a
		// downloadable map.
		served = new File(folder.getRoot(), "maps/v3");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private File mapsDirectory() {
		// Downloads land here, and stored files and database paths are checked against this
		// directory.
		return new File(app.getFilesDir(), "maps");
	}

	/** Taps the first listed map and saves the name the dialog proposes. */
	private static void downloadFirst(DownloadMapActivity downloads, String expectedName) {
		ListView list = downloads.getListView();
		// Waits for the adapter so the click at position 0 has an item to hit.
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(null, 0, 0);
		// As these tests expect, the proposed name comes from the file name: world.map gives World
		// and slow.map gives Slow.
		assertEquals(expectedName, ((EditText) latestAlert().findViewById(R.id.map_name)).getText().toString());
		clickButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void theFirstMapIsStoredAndOpensTheViewer() throws Exception {
		File source = writeMapFile(new File(served, "world.map"), 10, 20, 12, 22);
		OfflineMapViewerActivity viewer = Robolectric.buildActivity(OfflineMapViewerActivity.class).setup().get();
		DownloadMapActivity downloads = openDownloads(viewer);
		// the user refused the storage permission once before
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		downloadFirst(downloads, "World");

		// the storage permission is asked for again, and the user grants it
		ShadowActivity.PermissionsRequest request = shadowOf(downloads).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(request.requestedPermissions);
		// Drops the permission screen from the started-activity queue, so that
		// peekNextStartedActivity below turns non-null only when the viewer is started.
		shadowOf(downloads).getNextStartedActivity(); // the system's permission request
		// Delivers the grant to the activity by hand, as the system would after the user answers.
		downloads.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		waitFor(() -> shadowOf(downloads).peekNextStartedActivity() != null);
		File stored = new File(mapsDirectory(), "world.map");
		// Equal lengths show the whole served file was copied, not just begun.
		assertEquals(source.length(), stored.length());
		List<Map> maps = DatabaseHelper.getDatabaseHelper(app).loadMapsSync();
		assertEquals(1, maps.size());
		assertEquals("World", maps.get(0).getName());
		assertEquals(stored.getPath(), maps.get(0).getPath());
		// The new map's id is written to the active-map preference.
		assertEquals(maps.get(0).getMapId(), activeMapId());
		assertTrue(downloads.isFinishing());

		OfflineMapViewerActivity opened = startNext(downloads, OfflineMapViewerActivity.class);
		// The served box runs from 10 to 12 by 20 to 22, so its center is (11, 21), and the new
		// viewer is centered on the downloaded map.
		waitFor(() -> center(opened).equals(new GeoPoint(11.0, 21.0)));
	}

	@Test
	public void aLaterMapSwitchesTheOpenViewerToIt() throws Exception {
		// With one map already stored and active, the downloaded map becomes the second record,
		// with id 2.
		activate(storeMap("Berlin", writeMapFile(new File(mapsDirectory(), "berlin.map"), 52, 13, 53, 14)));
		writeMapFile(new File(served, "europe.map"), 40, 0, 50, 10);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		OfflineMapViewerActivity viewer = startViewer();

		downloadFirst(openDownloads(viewer), "Europe");
		// Europe's box, 40 to 50 by 0 to 10, has its center at (45, 5). The already open viewer
		// moves there without being restarted.
		waitFor(() -> center(viewer).equals(new GeoPoint(45.0, 5.0)));
		assertEquals(2, DatabaseHelper.getDatabaseHelper(app).loadMapsSync().get(1).getMapId());
		assertEquals(2, activeMapId());
		// The title is the app name, then '::', then the active map's name.
		assertEquals("Maps2Go Lite::Europe", viewer.getTitle());
	}

	/** Starts downloading a map the server sends slowly: a named pipe that the test writes into. */
	private ActivityController<DownloadMapActivity> startSlowDownload(File slow) throws Exception {
		served.mkdirs();
		// Reads of a named pipe block until a writer sends data, so the served file arrives only
		// as fast as the test writes it. An exit status of 0 confirms mkfifo succeeded.
		assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
		// Granted up front so no permission request interrupts the download.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<DownloadMapActivity> screen = Robolectric.buildActivity(DownloadMapActivity.class).setup();
		downloadFirst(screen.get(), "Slow");
		// The target file existing shows the copy has begun; it may still be empty at this point.
		waitFor(new File(mapsDirectory(), "slow.map")::exists);
		return screen;
	}

	@Test
	public void cancellingTheProgressDeletesThePartialFile() throws Exception {
		File slow = new File(served, "slow.map");
		startSlowDownload(slow);
		File partial = new File(mapsDirectory(), "slow.map");
		// Closing this stream at the end of the try gives the reader end-of-file, which ends the
		// transfer.
		try (FileOutputStream sending = new FileOutputStream(slow)) {
			sending.write(new byte[100000]);
			sending.flush();
			// Some bytes must reach the partial file before cancelling, so the test covers
			// deleting a file that is not empty.
			waitFor(() -> partial.length() > 0);
			((DialogInterface) ShadowDialog.getLatestDialog()).cancel();
			// The progress dialog is cancelled and hidden while the pipe is still open, so the
			// download is stopped mid-transfer.
			waitFor(() -> false == ShadowDialog.getLatestDialog().isShowing());
		}
		// Once the pipe closes, the cancelled download's file is removed and no map record is left
		// behind.
		waitFor(() -> !partial.exists());
		assertTrue(DatabaseHelper.getDatabaseHelper(app).loadMapsSync().isEmpty());
	}

	@Test
	public void aDownloadEndingAfterTheScreenWasRecreatedClosesTheNewScreen() throws Exception {
		File slow = new File(served, "slow.map");
		ActivityController<DownloadMapActivity> screen = startSlowDownload(slow);
		try (FileOutputStream sending = new FileOutputStream(slow)) {
			sending.write(new byte[1000]);
			// The screen that started the download is replaced while the pipe is open. The
			// transfer only ends when the try block closes the pipe.
			screen.recreate();
		}
		waitFor(() -> DatabaseHelper.getDatabaseHelper(app).loadMapsSync().size() == 1);
		// screen.get() now returns the recreated activity, and it is that new screen which must
		// close.
		waitFor(() -> screen.get().isFinishing());
	}

	@Test
	public void removingTheActiveMapMakesTheFirstRemainingOneActive() throws Exception {
		// Two stored maps with world active, so removing world must pick berlin as the first one
		// remaining.
		Map world = storeMap("World", writeMapFile(new File(mapsDirectory(), "world.map"), 10, 20, 12, 22));
		Map berlin = storeMap("Berlin", writeMapFile(new File(mapsDirectory(), "berlin.map"), 52, 13, 53, 14));
		activate(world);
		// A served copy of world.map lets the listing mark that entry as already downloaded.
		writeMapFile(new File(served, "world.map"), 10, 20, 12, 22);
		OfflineMapViewerActivity viewer = startViewer();
		DownloadMapActivity downloads = openDownloads(viewer);
		ListView list = downloads.getListView();
		waitFor(() -> names(list).size() == 1);
		DownloadableMap entry = (DownloadableMap) list.getAdapter().getItem(0);
		assertTrue(entry.isDownloaded());

		list.performItemClick(null, 0, 0);
		// The positive button confirms the removal offered for a downloaded entry.
		clickButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> activeMapId() == berlin.getMapId());
		assertFalse(new File(world.getPath()).exists());
		// The same entry object taken from the adapter is updated in place.
		assertFalse(entry.isDownloaded());
		assertEquals(1, DatabaseHelper.getDatabaseHelper(app).loadMapsSync().size());
		// Berlin's box, 52 to 53 by 13 to 14, has its center at (52.5, 13.5), so the open viewer
		// has moved to the new active map.
		waitFor(() -> center(viewer).equals(new GeoPoint(52.5, 13.5)));
	}
}
