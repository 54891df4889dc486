package com.tormetor.applications.android.maps2go.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

public class BluetoothServerController extends Thread implements Serializable{
	private static final long serialVersionUID = -141833235575961117L;

	public static final UUID MY_UUID = UUID.fromString("B6FEED3A-0A3C-46C4-82C1-0E0AF07C2399");
	
	private final BluetoothServerSocket mmServerSocket;
	private volatile boolean isCancelled = false;
	
	public BluetoothServerController() {
	    // Use a temporary object that is later assigned to mmServerSocket,
	    // because mmServerSocket is final
	    BluetoothServerSocket tmp = null;
	    
	    // Get a BluetoothServerSocket to listen for connection requests
	    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    try {
	        tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(Maps2GoApplication.APPLICATION_NAME, MY_UUID);
	    } catch (IOException e) { }
	    mmServerSocket = tmp;
	    isCancelled = false;
	}
	
	@Override
	public void run() {
	    // Keep listening until cancelled or an exception occurs; without a socket there is nothing to listen on
	    while (!isCancelled && mmServerSocket != null) {
	        BluetoothSocket socket = null;
	        BluetoothServer bluetoothServer = null;
	        
	        try {
	            socket = mmServerSocket.accept();
	        } catch (IOException e) {
	            break;
	        }
	        
	        if (!isCancelled && socket != null) {
	        	bluetoothServer = new BluetoothServer(socket);
		        bluetoothServer.start();
	        }
	    }
	}

	/** Will cancel the listening socket, and cause the thread to finish */
	public void cancel() {
	    isCancelled = true;
	    
	    try {
	        if (mmServerSocket != null) {
	            mmServerSocket.close();
	        }
	    } catch (IOException e) { }
	}
}
