package com.tormetor.applications.android.maps2go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.POIPool;
import com.tormetor.poi.PointOfInterest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import mapserver.MapServer;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Input the tests make, and the user's moves they share. */
final class Fixtures {

	/** Starts the map server stand-in on the folder and points the JVM's HTTP proxy at it. */
	static HttpServer serveMaps(File folder) throws IOException {
		HttpServer server = MapServer.start(folder, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/**
	 * Writes a minimal version-3 mapsforge map file covering the given box, as the binary map file
	 * specification lays it out: magic, header size, version, file size, date, bounding box, tile
	 * size, projection, flags, no tags, one sub-file of 16 empty bytes.
	 */
	static File writeMapFile(File file, double minLat, double minLon, double maxLat, double maxLon) throws IOException {
		file.getParentFile().mkdirs();
		int headerSize = 4 + 8 + 8 + 16 + 2 + 9 + 1 + 2 + 2 + 1 + 19;
		long subFileStart = 20 + 4 + headerSize, fileSize = subFileStart + 16;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
			out.writeInt(headerSize);
			out.writeInt(3);
			out.writeLong(fileSize);
			out.writeLong(1400000000000L);
			for (double degrees : new double[] { minLat, minLon, maxLat, maxLon }) {
				out.writeInt((int) Math.round(degrees * 1E6));
			}
			out.writeShort(256);
			out.writeByte(8);
			out.write("Mercator".getBytes(StandardCharsets.US_ASCII));
			out.writeByte(0); // flags: no optional fields
			out.writeShort(0); // POI tags
			out.writeShort(0); // way tags
			out.writeByte(1); // sub-files
			out.write(new byte[] { 14, 0, 21 }); // base, minimum and maximum zoom level
			out.writeLong(subFileStart);
			out.writeLong(16);
			out.write(new byte[16]);
		}
		return file;
	}

	/** Waits for what a DatabaseHelper call hands its listener. */
	@SuppressWarnings("unchecked")
	private static <T> T stored(Consumer<DatabaseHelper.DbResultListener> call) {
		final AtomicReference<Object> stored = new AtomicReference<Object>();
		call.accept(new DatabaseHelper.DbResultListener() {
			@Override
			public void OnResult(Object result) {
				stored.set(result);
			}

			@Override
			public void onError(Throwable error) {
			}
		});
		AppTestCase.waitFor(() -> stored.get() != null);
		return (T) stored.get();
	}

	/** Stores a map as the download does. */
	static Map storeMap(String name, File file) {
		return stored(listener -> DatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication())
				.save(new Map(name, file.getPath()), listener));
	}

	/** Stores a pool and its POIs as the app does. */
	static POIPool storePool(String name, boolean visible, PointOfInterest... pois) {
		POIPool pool = new POIPool();
		pool.setName(name);
		pool.setVisible(visible);
		pool.getPois().addAll(Arrays.asList(pois));
		return stored(listener -> DatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication()).save(pool, listener));
	}

	static PointOfInterest poi(String name, double latitude, double longitude) throws Exception {
		PointOfInterest poi = new PointOfInterest();
		poi.setName(name);
		poi.setLatitude((int) Math.round(latitude * 1E6));
		poi.setLongitude((int) Math.round(longitude * 1E6));
		return poi;
	}

	static void activate(Map map) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, map.getMapId()).commit();
	}

	static int activeMapId() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt(Maps2GoApplication.KEY_ACTIVE_MAP_ID, 0);
	}

	/** A viewer started on the stored active map, once the map is shown. */
	static OfflineMapViewerActivity startViewer() {
		OfflineMapViewerActivity viewer = Robolectric.buildActivity(OfflineMapViewerActivity.class).setup().get();
		AppTestCase.waitFor(() -> mapView(viewer).getOverlays().size() == 2);
		return viewer;
	}

	static MapView mapView(Activity viewer) {
		return (MapView) viewer.findViewById(R.id.map);
	}

	static GeoPoint center(Activity viewer) {
		return mapView(viewer).getMapPosition().getMapCenter();
	}

	/** Starts the activity that the given activity asked for last. */
	static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The dialog shown last, once the fragment transactions that show dialogs have run. */
	static AlertDialog latestAlert() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void clickButton(int which) {
		Button button = latestAlert().getButton(which);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fixtures() {
	}
}
