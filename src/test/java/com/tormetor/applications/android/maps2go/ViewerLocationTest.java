/*
 * Covers the viewer's location features on the active World map: a marker that follows simulated
 * fixes, centring the map on the last fix, asking for the location permission on resume, starting
 * updates only after a grant and only from an enabled provider, and the error when no fix is
 * known. Destroying the viewer must stop one location monitor thread.
 */
package com.tormetor.applications.android.maps2go;

import static com.tormetor.applications.android.maps2go.Fixtures.activate;
import static com.tormetor.applications.android.maps2go.Fixtures.center;
import static com.tormetor.applications.android.maps2go.Fixtures.startViewer;
import static com.tormetor.applications.android.maps2go.Fixtures.storeMap;
import static com.tormetor.applications.android.maps2go.Fixtures.writeMapFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.tormetor.applications.android.maps2go.lite.R;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.mapsforge.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** My location. */
public class ViewerLocationTest extends AppTestCase {
	private LocationManager locationManager;

	@Before
	public void storeActiveMap() throws Exception {
		activate(storeMap("World", writeMapFile(new File(app.getFilesDir(), "maps/world.map"), 10, 20, 12, 22)));
		// The shadow of this manager both feeds simulated fixes and reports the registered
		// listeners and requests.
		locationManager = app.getSystemService(LocationManager.class);
	}

	private static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Stamps the fix with the current wall-clock time and the current elapsed time.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** Threads running a location monitor; those of earlier tests' viewers still run. */
	private static long monitors() {
		// Counts threads that have a LocationServiceMonitorThread frame anywhere on their stack.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(LocationServiceMonitorThread.class.getName()))).count();
	}

	@Test
	public void theMarkerFollowsFixesAndTheMapCentresOnTheLast() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<OfflineMapViewerActivity> controller = Robolectric.buildActivity(OfflineMapViewerActivity.class).setup();
		OfflineMapViewerActivity viewer = controller.get();
		// The fix is simulated again on every poll, as the listener may be registered only after
		// setup; the loop ends once the marker stands on 11.5, 21.5.
		waitFor(() -> {
			shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 11.5, 21.5));
			return new GeoPoint(11.5, 21.5).equals(viewer.overlayItem.getPoint());
		});
		// the next fix after the update interval (sync_frequency, 5 s by default)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 11.6, 21.6));
		waitFor(() -> new GeoPoint(11.6, 21.6).equals(viewer.overlayItem.getPoint()));

		shadowOf(viewer).clickMenuItem(R.id.menu_centre_map_to_my_location);
		// Centring uses the last fix, 11.6, 21.6, not the first.
		assertEquals(new GeoPoint(11.6, 21.6), center(viewer));

		long running = monitors();
		controller.pause().stop().destroy();
		// Destroy must end exactly one monitor, so the count drops by one from its value just
		// before.
		waitFor(() -> monitors() == running - 1);
	}

	@Test
	public void theResumeAsksForThePermissionAndOnlyAGrantStartsUpdatesFromAnEnabledProvider() {
		// Only the network provider is enabled, so a grant must start updates from it alone.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		OfflineMapViewerActivity viewer = startViewer();
		ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

		int[] answers = new int[request.requestedPermissions.length];
		// Every requested permission is denied; with none granted, no listener may be registered.
		Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
		viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

		// The permissions are granted in the shadow before the callback, so a permission check
		// made during it succeeds.
		shadowOf(app).grantPermissions(request.requestedPermissions);
		Arrays.fill(answers, PackageManager.PERMISSION_GRANTED);
		viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void withoutAFixCentringShowsTheError() {
		// No permission is granted and no fix is simulated, so the viewer knows no location.
		OfflineMapViewerActivity viewer = startViewer();
		shadowOf(viewer).clickMenuItem(R.id.menu_centre_map_to_my_location);
		assertEquals(app.getString(R.string.error_location_unknown), ShadowToast.getTextOfLatestToast());
	}
}
