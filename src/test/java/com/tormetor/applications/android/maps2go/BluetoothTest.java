/*
 * Drives ManagePOIPoolsActivity under Robolectric with shadowed Bluetooth. The sending test uses
 * the context menu, a faked ACTION_FOUND broadcast and the device dialog, then decodes what was
 * written to the peer's socket with POIPool.receive. The receiving test writes a pool with
 * POIPool.transfer into a connection accepted by the screen's running server, then checks the
 * database. The third test swaps in shadows whose listen and connect calls throw, and checks that
 * the user sees a toast and that no thread dies with an uncaught exception.
 */
package com.tormetor.applications.android.maps2go;

import static com.tormetor.applications.android.maps2go.EditorTest.storedPool;
import static com.tormetor.applications.android.maps2go.Fixtures.latestAlert;
import static com.tormetor.applications.android.maps2go.Fixtures.poi;
import static com.tormetor.applications.android.maps2go.Fixtures.storePool;
import static com.tormetor.applications.android.maps2go.ManagePoolsTest.listed;
import static com.tormetor.applications.android.maps2go.ManagePoolsTest.openManage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.tormetor.applications.android.maps2go.bluetooth.BluetoothClient;
import com.tormetor.applications.android.maps2go.bluetooth.BluetoothServerController;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.poi.POIPool;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Send a pool by Bluetooth; receive a pool by Bluetooth. */
public class BluetoothTest extends AppTestCase {
	/**
	 * The remote device in every test; it is given a name so that the device list shows the name
	 * rather than the address.
	 */
	private BluetoothDevice peer;

	@Before
	public void bluetoothOn() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		// Enabled before any screen opens, so that onResume starts the Bluetooth server.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(peer).setName("Phone");
	}

	/** A socket whose remote end is the peer, as the Bluetooth stack gives it. */
	private BluetoothSocket socketTo(BluetoothDevice device) {
		// ShadowBluetoothSocket has no public factory for a socket bound to a device, so its
		// static create method is called by reflection.
		return ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create", ClassParameter.from(BluetoothDevice.class, device));
	}

	/** Picks Send on the one listed pool and chooses the peer once discovery finds it. */
	private void sendTheOnlyPoolToThePeer(ListView list) {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.showContextMenuForChild(list.getChildAt(0));
		// The fifth item of the pool menu is the one that starts discovery and opens the device
		// dialog.
		shadowOf(latestAlert()).clickOnItem(4);
		// Simulates discovery finding the peer, which deviceFoundReceiver then adds to the
		// dialog's list.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
		// Waits until the device dialog lists exactly the peer before choosing it.
		waitFor(() -> latestAlert().getListView().getAdapter().getCount() == 1);
		shadowOf(latestAlert()).clickOnItem(0);
	}

	@Test
	public void aPoolIsSentToTheDeviceChosenFromDiscovery() throws Exception {
		storePool("Cafes", true, poi("Cafe", 11, 21), poi("Bistro", 12, 22));
		BluetoothSocket socket = socketTo(peer);
		// The shadow device hands out this socket when the app connects, so everything the app
		// sends ends up in this socket's output.
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
		sendTheOnlyPoolToThePeer(openManage().getListView());

		// getOutputStreamSink holds the bytes the app wrote, and receive parses them as the peer
		// would.
		POIPool received = POIPool.receive(shadowOf(socket).getOutputStreamSink());
		assertEquals("Cafes", received.getName());
		assertEquals(2, received.getPois().size());
		assertEquals("Bistro", received.getPois().get(1).getName());
		// Coordinates are stored as integers in millionths of a degree, so a longitude of 22 is
		// stored as 22000000.
		assertEquals(22000000, received.getPois().get(1).getLongitude());
	}

	/** The peer connects to the listening screen and sends the pool. */
	private void receive(ManagePOIPoolsActivity manage, POIPool pool) throws Exception {
		// The controller and its server socket exist only while the screen is resumed, so this
		// must run after openManage.
		BluetoothServerController controller = ReflectionHelpers.getField(manage, "bluetoothServerController");
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(controller, "mmServerSocket");
		// deviceConnected makes the server's pending accept return a socket from the peer, and
		// bytes written to the input stream feeder reach the app as incoming data.
		BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(peer);
		try (OutputStream out = shadowOf(socket).getInputStreamFeeder()) {
			pool.transfer(out);
		}
	}

	@Test
	public void aReceivedPoolIsStoredHiddenAndListedAndItsNameKeepsItsId() throws Exception {
		POIPool existing = storePool("Cafes", true, poi("Cafe", 11, 21));
		ManagePOIPoolsActivity manage = openManage();
		ListView list = manage.getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		POIPool walks = new POIPool();
		walks.setName("Hiking");
		walks.getPois().add(poi("Summit", 47.1, 11.2));
		receive(manage, walks);
		waitFor(() -> list.getAdapter().getCount() == 2 && "Hiking".equals(listed(list, 1)));
		// A received pool is stored hidden, unlike a pool added on the screen.
		assertFalse(storedPool("Hiking").isVisible());
		assertEquals(47100000, storedPool("Hiking").getPois().get(0).getLatitude());

		POIPool cafes = new POIPool();
		cafes.setName("Cafes");
		cafes.getPois().add(poi("Bistro", 12, 22));
		// A pool received under an existing name is merged into that pool: its id stays the same,
		// its poi count goes from 1 to 2, and no new row appears.
		receive(manage, cafes);
		waitFor(() -> storedPool("Cafes").getPois().size() == 2);
		assertEquals(existing.getPoolId(), storedPool("Cafes").getPoolId());
		assertEquals(2, list.getAdapter().getCount());

		// a device set to Turkish upper-cases "i" unlike SQLite, and the name still finds its pool
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			// Replacing the only poi with Lake means the stored Hiking pool reaches 2 pois only if
			// the resent pool is merged by name.
			walks.getPois().set(0, poi("Lake", 47.2, 11.3));
			receive(manage, walks);
			waitFor(() -> storedPool("Hiking").getPois().size() == 2);
		} finally {
			// Restores the default locale even if the wait fails, so later tests run in the usual
			// locale.
			Locale.setDefault(locale);
		}
	}

	/** Bluetooth that fails to listen and to connect, as when it is switched off meanwhile. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowFailingAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			// Every request for a server socket throws, so the controller started in onResume
			// fails at once.
			throw new IOException("Bluetooth is off");
		}
	}

	@Implements(BluetoothDevice.class)
	public static class ShadowFailingDevice extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Every outgoing connection attempt throws, so sending fails after the peer is chosen.
			throw new IOException("Bluetooth is off");
		}
	}

	@Test
	@Config(shadows = { ShadowFailingAdapter.class, ShadowFailingDevice.class })
	public void whenBluetoothFailsTheUserIsToldAndNothingCrashes() throws Exception {
		storePool("Cafes", true, poi("Cafe", 11, 21));
		// Threads that already exist are excluded, so the wait below covers only threads this test
		// starts.
		Set<Thread> earlier = Thread.getAllStackTraces().keySet();
		assertEquals(List.of(), uncaughtDuring(() -> {
			ActivityController<ManagePOIPoolsActivity> screen = Robolectric.buildActivity(ManagePOIPoolsActivity.class).setup();
			sendTheOnlyPoolToThePeer(screen.get().getListView());
			// Waits until every BluetoothClient and BluetoothServerController started here has
			// ended, so anything they throw is caught by uncaughtDuring before it returns.
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(thread -> !earlier.contains(thread))
					.noneMatch(thread -> thread instanceof BluetoothClient || thread instanceof BluetoothServerController));
			// The toast names the device and its address.
			assertEquals(app.getString(R.string.error_cannot_create_bluetooth_connection, "Phone", "00:11:22:33:44:55"),
					ShadowToast.getTextOfLatestToast());
			// Running the rest of the lifecycle checks that onPause and onDestroy also cope with
			// the failed server.
			screen.pause().stop().destroy();
		}));
	}
}
