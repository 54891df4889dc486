/*
 * Keeps an in-memory list of POI pools loaded from the database and shows it as a multiple-choice
 * list, where each row's check mark is that pool's visibility. onResume reloads the pools
 * asynchronously and starts a Bluetooth server if the adapter is on, and onPause cancels that
 * server. Database results arrive through DbResultListener and are moved onto the UI thread before
 * they change pools or call updateList, which rebuilds the adapter from pools. selectedPOIPool is
 * set when a context menu opens, and the later rename, delete, export and send actions act on it.
 * Devices found by discovery collect in two static lists that are filled and cleared together.
 */
package com.tormetor.applications.android.maps2go;

import android.app.DialogFragment;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tormetor.applications.android.maps2go.bluetooth.BluetoothServerController;
import com.tormetor.applications.android.maps2go.bluetooth.SelectDeviceDialog;
import com.tormetor.applications.android.maps2go.dialog.EnterPOIPoolDetailsDialog;
import com.tormetor.applications.android.maps2go.dialog.OkDialog;
import com.tormetor.applications.android.maps2go.dialog.YesNoDialog;
import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.POIPool;
import com.tormetor.poi.exception.PointOfInterestException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the POI pools; a tap toggles a pool's visibility. The options menu adds a pool or imports a
 * KML file, a pool's context menu renames, deletes, exports (.ov2, .poi) or sends it by Bluetooth.
 * While the screen is shown and Bluetooth is on, it receives pools sent from other devices.
 */
public class ManagePOIPoolsActivity extends ListActivity implements EnterPOIPoolDetailsDialog.NoticeDialogListener {

	/**
	 * Static because SelectDeviceDialog reads them without a reference to this activity.
	 */
	private static ArrayAdapter<String> selectBTDeviceAdapter;
	/**
	 * Devices found by discovery, in the same order as the names in selectBTDeviceAdapter, so a
	 * position picked in the device dialog leads to its device through getBTDevice.
	 */
	private static final List<BluetoothDevice> btDevices = new ArrayList<BluetoothDevice>();

	/**
	 * Pools in display order: a position in this list is the same row in the ListView, which
	 * onListItemClick and onCreateContextMenu rely on.
	 */
	private final List<POIPool> pools = new ArrayList<POIPool>();
	/**
	 * Set by onCreateContextMenu and read by onContextItemSelected and, when editing, by
	 * onDialogPositiveClick.
	 */
	private POIPool selectedPOIPool;
	/**
	 * Non-null only from an onResume with Bluetooth enabled until the next onPause.
	 */
	private BluetoothServerController bluetoothServerController;

	/**
	 * Adds each device that discovery finds to the list SelectDeviceDialog shows.
	 */
	private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The contains check keeps a device reported twice by discovery from being listed
			// twice, and a device without a name is shown by its address.
			if (device != null && !btDevices.contains(device)) {
				btDevices.add(device);
				selectBTDeviceAdapter.add(device.getName() != null ? device.getName() : device.getAddress());
			}
		}
	};

	/**
	 * Read by SelectDeviceDialog to fill its list; it is null until an instance of this activity
	 * has run onCreate.
	 */
	public static ListAdapter getSelectBTDeviceAdapter() {
		return selectBTDeviceAdapter;
	}

	/**
	 * Clears both lists together so that names and devices keep matching positions; the null check
	 * covers a call made before any onCreate.
	 */
	public static void clearBTArrays() {
		btDevices.clear();
		if (selectBTDeviceAdapter != null) {
			selectBTDeviceAdapter.clear();
		}
	}

	/**
	 * The position is a row of selectBTDeviceAdapter and is valid only while both lists hold the
	 * same devices in the same order.
	 */
	public BluetoothDevice getBTDevice(int position) {
		return btDevices.get(position);
	}

	public POIPool getSelectedPOIPool() {
		return selectedPOIPool;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Maps2GoApplication.setCurrentActivity(this);
		setTitle(R.string.menu_manage_poi_pools);

		// Each onCreate replaces the static adapter, so the dialog reads the adapter of the most
		// recently created instance.
		selectBTDeviceAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		// Multiple choice gives every row a check mark, which updateList sets from each pool's
		// visibility.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		registerForContextMenu(getListView());
		// Registered here and unregistered in onDestroy, so found devices are collected for the
		// whole life of the activity and not only while it is resumed.
		registerReceiver(deviceFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Maps2GoApplication.setCurrentActivity(this);

		// pools may have been imported or changed on another screen
		DatabaseHelper.getDatabaseHelper(this).loadPoolsAsync(new DatabaseHelper.DbResultListener() {
			@Override
			public void OnResult(final Object result) {
				// The list and its adapter may only be changed on the UI thread, so the result is
				// handed over with runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clearing first, instead of appending, keeps repeated resumes from
						// listing a pool twice.
						pools.clear();
						pools.addAll((List<POIPool>) result);
						updateList();
					}
				});
			}

			@Override
			public void onError(Throwable error) {
			}
		});

		// getDefaultAdapter returns null on a device without Bluetooth; because the server starts
		// only when the adapter exists and is enabled, pools can be received only while this
		// screen is resumed.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			bluetoothServerController = new BluetoothServerController();
			bluetoothServerController.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelled and dropped here because onResume creates a fresh controller every time.
		if (bluetoothServerController != null) {
			bluetoothServerController.cancel();
			bluetoothServerController = null;
		}
		Maps2GoApplication.clearActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(deviceFoundReceiver);
		Maps2GoApplication.clearActivity(this);
	}

	/**
	 * Adds the pool to the list, in place of a listed pool with the same id.
	 */
	public void addPool(POIPool pool) {
		// Matching by pool id lets a renamed pool replace its old row instead of showing twice; a
		// pool whose id is not listed yet is appended.
		for (int index = 0; index < pools.size(); index++) {
			if (pools.get(index).getPoolId() == pool.getPoolId()) {
				pools.set(index, pool);
				return;
			}
		}
		pools.add(pool);
	}

	/**
	 * Builds a new adapter from the pool names and then restores each row's check mark from
	 * isVisible, because setting a new adapter leaves no rows checked.
	 */
	public void updateList() {
		List<String> names = new ArrayList<String>();
		for (POIPool pool : pools) {
			names.add(pool.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		for (int index = 0; index < pools.size(); index++) {
			getListView().setItemChecked(index, pools.get(index).isVisible());
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// the list has already toggled the item's check mark
		POIPool pool = pools.get(position);
		// A null listener saves the change without reacting to the result.
		pool.setVisible(listView.isItemChecked(position));
		DatabaseHelper.getDatabaseHelper(this).save(pool, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_manage_poi_pools, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add_pool:
			// Opens the dialog without a preset name, and its result comes back through
			// onDialogPositiveClick.
			new EnterPOIPoolDetailsDialog().show(getFragmentManager(), EnterPOIPoolDetailsDialog.DIALOG_FRAGMENT_TAG);
			return true;
		case R.id.menu_import_kml:
			startActivity(new Intent(this, SelectKlmFileActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The menu position indexes pools directly because updateList builds the rows in pool
		// order.
		selectedPOIPool = pools.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		getMenuInflater().inflate(R.menu.manage_poi_pools_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Kept in a final local so the delete confirmation still acts on this pool even if a later
		// context menu changes selectedPOIPool before the user answers.
		final POIPool pool = selectedPOIPool;
		try {
			switch (item.getItemId()) {
			case R.id.menu_rename_pool:
				EnterPOIPoolDetailsDialog dialog = new EnterPOIPoolDetailsDialog();
				dialog.setName(pool.getName());
				dialog.show(getFragmentManager(), EnterPOIPoolDetailsDialog.DIALOG_FRAGMENT_TAG);
				return true;
			case R.id.menu_delete_pool:
				YesNoDialog.show(getFragmentManager(), getString(R.string.pool_remove_title),
						String.format(getString(R.string.pool_delete_confirmation), pool.getName()), new OkDialog.OnButtonClickListener() {
							@Override
							public void buttonClicked() {
								deletePool(pool);
							}
						});
				return true;
			case R.id.menu_export_ov2:
				// export and save can throw PointOfInterestException, which the catch below turns
				// into a toast showing its message.
				pool.export();
				Maps2GoApplication.showToastOnUiThread(String.format(getString(R.string.info_pool_exported), pool.getName() + ".ov2"));
				return true;
			case R.id.menu_export_poi:
				pool.save();
				Maps2GoApplication.showToastOnUiThread(String.format(getString(R.string.info_pool_exported), pool.getName() + Maps2GoApplication.POI_POOL_FILE_EXTENTION));
				return true;
			case R.id.menu_send_pool:
				// SelectDeviceDialog lists the devices that discovery finds and sends the pool to the chosen one
				clearBTArrays();
				// The lists are cleared first so the dialog shows only devices found by this
				// discovery; each result arrives through deviceFoundReceiver.
				BluetoothAdapter.getDefaultAdapter().startDiscovery();
				new SelectDeviceDialog().show(getFragmentManager(), SelectDeviceDialog.DIALOG_FRAGMENT_TAG);
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		} catch (PointOfInterestException e) {
			// A failed export is shown to the user, and the menu item still counts as handled.
			Maps2GoApplication.showToastOnUiThread(e.getMessage());
			return true;
		}
	}

	/**
	 * Deletes by id in the database, then removes the pool from pools and redraws the list on the
	 * UI thread once the deletion reports back.
	 */
	private void deletePool(final POIPool pool) {
		DatabaseHelper.getDatabaseHelper(this).deletePool(pool.getPoolId(), new DatabaseHelper.DbResultListener() {
			@Override
			public void OnResult(Object result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// pool is the instance taken from pools when the menu opened, so remove
						// finds it in the list.
						pools.remove(pool);
						updateList();
					}
				});
			}

			@Override
			public void onError(Throwable error) {
			}
		});
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		EnterPOIPoolDetailsDialog poolDialog = (EnterPOIPoolDetailsDialog) dialog;
		// When editing, this is the pool picked from the context menu and it is renamed in place;
		// otherwise a new visible pool with an empty icon is built.
		POIPool pool = selectedPOIPool;
		if (!poolDialog.isEditing()) {
			pool = new POIPool();
			pool.setVisible(true);
			pool.setIcon("");
		}
		pool.setName(poolDialog.getName());
		// The listener receives the saved pool with its id, and addPool uses that id to replace
		// the existing row or append a new one.
		DatabaseHelper.getDatabaseHelper(this).save(pool, new DatabaseHelper.DbResultListener() {
			@Override
			public void OnResult(final Object result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addPool((POIPool) result);
						updateList();
					}
				});
			}

			@Override
			public void onError(Throwable error) {
			}
		});
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// nothing to do
	}
}
