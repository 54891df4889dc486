/*
 * Sends one POI pool to a chosen remote device over an RFCOMM socket on a background thread. The
 * constructor creates the socket for the service UUID that BluetoothServerController listens on.
 * If that fails, it leaves the socket null and shows a toast naming the device. run connects,
 * streams the pool through POIPool.transfer and reports start, success or failure by toasts. It
 * closes the socket and streams on every path and nulls the socket, so each instance serves a
 * single transfer.
 */
package com.tormetor.applications.android.maps2go.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.poi.POIPool;

import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothClient extends Thread{
	
	/**
	 * Null when creation failed or once run has finished; run checks it before any use.
	 */
	private BluetoothSocket socket = null;
	private POIPool thePool = null;
	
	public BluetoothClient(BluetoothDevice device, POIPool pool){
		this.thePool = pool;
		
		try{
			// Uses the same UUID the receiving side's server controller registers, so its listener
			// accepts this connection.
			socket = device.createRfcommSocketToServiceRecord(BluetoothServerController.MY_UUID);
		}catch (Throwable e) {
			// Any Throwable is caught, so construction never aborts; run sees the null socket and
			// exits at once.
			socket = null;
			Maps2GoApplication.showToastOnUiThread(String.format(
					Maps2GoApplication.getCurrentActivity().getString(R.string.error_cannot_create_bluetooth_connection),
					device.getName(),
					device.getAddress()));
		}
	}
	
	@Override
	public void run(){
		InputStream tmpIn = null;
	    OutputStream tmpOut = null;
	    
		// the constructor has already reported a socket it could not create
		if (socket == null) {
			return;
		}
		
		Maps2GoApplication.showToastOnUiThread(String.format(
				Maps2GoApplication.getCurrentActivity().getString(R.string.info_transferring_file_via_bluetooth),
				thePool.getFileName(),
				socket.getRemoteDevice().getName(),
				socket.getRemoteDevice().getAddress()));
		
		try{
			// Blocks until the remote side accepts or the attempt throws; the catch below reports
			// either case.
			socket.connect();
			
	        tmpOut = socket.getOutputStream();
	        tmpIn = socket.getInputStream();
	        
	        // The success toast is shown only if the pool has written itself to the stream without
	        // throwing.
	        thePool.transfer(tmpOut);
	        Maps2GoApplication.showToastOnUiThread(Maps2GoApplication.getCurrentActivity().getString(R.string.info_transfer_completed));
		}catch(Throwable t){
			Maps2GoApplication.showToastOnUiThread(String.format(
					Maps2GoApplication.getCurrentActivity().getString(R.string.error_transferring_file_via_bluetooth),
					thePool.getFileName(),
					socket.getRemoteDevice().getName(),
					socket.getRemoteDevice().getAddress(), 
					t.getMessage()));
	    }finally{
			if(socket != null){
				try{
					// A failing close is ignored; the socket is nulled regardless.
					socket.close();
				}catch(Throwable t){
				}finally{
					socket = null;
				}
			}
			
			if(tmpIn != null){
				try{tmpIn.close();}catch(Throwable t){}
			}
			
			if(tmpOut != null){
				try{tmpOut.close();}catch(Throwable t){}
			}
        }
	}
}
