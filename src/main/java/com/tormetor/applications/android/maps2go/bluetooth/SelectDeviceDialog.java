/*
 * Shows discovered Bluetooth devices through the adapter that ManagePOIPoolsActivity holds
 * statically, and starts sending that activity's selected pool to the device the user picks. A
 * pick stops discovery, reads the device, clears the shared device arrays and starts a
 * BluetoothClient thread. Cancelling clears the same arrays and stops discovery. The host activity
 * must be a ManagePOIPoolsActivity, because both lookups cast to it.
 */
package com.tormetor.applications.android.maps2go.bluetooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tormetor.applications.android.maps2go.ManagePOIPoolsActivity;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.poi.POIPool;

public class SelectDeviceDialog extends DialogFragment {

	public static final String DIALOG_FRAGMENT_TAG = "SelectDeviceDialogFragment";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_select_bt_device_to_send_file);
		
		builder.setAdapter(ManagePOIPoolsActivity.getSelectBTDeviceAdapter(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				// An ongoing scan slows down a connection attempt, so discovery is stopped first.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				// The device must be read before clearList empties the arrays that this position
				// indexes into.
				BluetoothDevice selectedDevice = getSelectedDevice(pos);
				clearList();
				
				BluetoothClient btClient = new BluetoothClient(selectedDevice, getSelectedPOIPool());
				// The transfer runs on its own thread, so the click returns at once; progress and
				// errors arrive as toasts.
				btClient.start();
			}
		});
		
	    // Create the AlertDialog object and return it
	    return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		clearList();
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	}
	
	private void clearList(){
		ManagePOIPoolsActivity.clearBTArrays();
	}
	
	private BluetoothDevice getSelectedDevice(int position) {
		return ((ManagePOIPoolsActivity)getActivity()).getBTDevice(position);
	}
	
	private POIPool getSelectedPOIPool(){
		return ((ManagePOIPoolsActivity)getActivity()).getSelectedPOIPool();
	}
}
