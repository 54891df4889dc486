/*
 * Receives one POI pool on its own thread over a socket that BluetoothServerController has
 * accepted, which starts one instance per incoming connection. The constructor opens both streams.
 * run reads the pool with POIPool.receive, marks it invisible with a non-positive id, and looks it
 * up in the database by name. If a pool with that name loads, the received one takes its id before
 * saving. If loading fails with a DbException, it is saved with the reset id. After a save, the
 * pool is added to ManagePOIPoolsActivity's list when that activity is current. Errors become
 * toasts, and the socket and streams are closed in finally.
 */
package com.tormetor.applications.android.maps2go.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.tormetor.applications.android.maps2go.ManagePOIPoolsActivity;
import com.tormetor.applications.android.maps2go.exception.DbException;
import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;
import com.tormetor.poi.POIPool;

import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothServer extends Thread {
	 /**
	  * Owned by this thread; closed and nulled at the end of run.
	  */
	 private BluetoothSocket socket = null;
	 private OutputStream outputStream = null;
	 private InputStream inputStream = null;
	 
    public BluetoothServer(BluetoothSocket socket) {
        this.socket = socket;
	 
        try{
    		// If either call throws, that stream and any later one stay null; the error is only
    		// toasted, and run is still started by the controller.
    		inputStream = socket.getInputStream();
    		outputStream = socket.getOutputStream();
        }catch(Throwable t){
			Maps2GoApplication.showToastOnUiThread(String.format(
					Maps2GoApplication.getCurrentActivity().getString(R.string.error_cannot_create_bluetooth_connection),
					socket.getRemoteDevice().getName(),
					socket.getRemoteDevice().getAddress(), t.getMessage()));
        }
    }

    public void run() {
        try{
			Maps2GoApplication.showToastOnUiThread(String.format(
					Maps2GoApplication.getCurrentActivity().getString(R.string.info_receiving_file_via_bluetooth),
					socket.getRemoteDevice().getName(),
					socket.getRemoteDevice().getAddress(),
					socket.getRemoteDevice().getAddress()));
        	
        	/* receive POI Pool */
	    	final POIPool receivedPOIPool = POIPool.receive(inputStream);
	    	
	    	/* check poiPoolId */
	    	if(receivedPOIPool.getPoolId() > 0){
	    		// Ids of 0 or below pass unchanged, so after this step the id is never positive.
	    		receivedPOIPool.setPoolId(0); /* set poolId to 0 so that the pool is saved as new */
	    	}
	    	
	    	/* set the pool to invisible */
	    	receivedPOIPool.setVisible(false);
	    	
			/* get a connection to the database */
			final DatabaseHelper databaseHelper =
					DatabaseHelper.getDatabaseHelper(Maps2GoApplication.getAppContext());
			
        	// Matching is by name only: a stored pool with the same name decides which id the save
        	// below uses.
        	databaseHelper.loadPool(receivedPOIPool.getName(), new DatabaseHelper.DbResultListener() {
				@Override
				public void OnResult(Object result) {
					// A null result leads to no save and no message.
					if(result != null){
						POIPool loadedPool = (POIPool) result;
						
						// The save is then made under the stored pool's id rather than 0.
						receivedPOIPool.setPoolId(loadedPool.getPoolId());
						
						savePOIPool(databaseHelper, receivedPOIPool);
					}
				}
				
				@Override
				public void onError(Throwable e) {
					/* we assume that cannot load pool, means that doesn't exists */
					if(e instanceof DbException){
						// Only a DbException leads to a save; any other load error ends the
						// receive silently, without a toast.
						savePOIPool(databaseHelper, receivedPOIPool);
					}
				}
			});
        }catch(Throwable t){
        	// Failures while reading the pool or starting the lookup land here, are printed and
        	// are toasted with the device's name and address.
        	t.printStackTrace();
			Maps2GoApplication.showToastOnUiThread(String.format(
					Maps2GoApplication.getAppContext().getString(R.string.error_receiving_file_via_bluetooth),
					socket.getRemoteDevice().getName(),
					socket.getRemoteDevice().getAddress(), t.getMessage()));
        }finally{
	        // Runs on success and failure alike; each close error is ignored and each field
	        // nulled, so later checks skip anything already released.
	        if (socket != null) {
	            try {socket.close();} catch (Throwable t) {}finally{socket=null;}
	        }
	        
	        if(outputStream != null){
	        	try{outputStream.close();}catch(Throwable t){}finally{outputStream = null;}
	        }
	        
	        if(inputStream != null){
	        	 try{inputStream.close();}catch(Throwable t){}finally{inputStream = null;}
	        }
        }
    }
    
    /**
     * Saves through the helper's listener. A non-null saved pool is passed to updateList on the
     * current activity's UI thread. A save error becomes a toast with the pool name and the error
     * message.
     */
    private void savePOIPool(DatabaseHelper databaseHelper, final POIPool pool){
    	/* add pool */
    	databaseHelper.save(pool, new DatabaseHelper.DbResultListener() {
			@Override
			public void OnResult(Object result) {
				if(result != null){
					final POIPool newPool = (POIPool)result;
					Maps2GoApplication.getCurrentActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							updateList(newPool);
						}
					});
				}
			}
			
			@Override
			public void onError(Throwable e) {
				Maps2GoApplication.showToastOnUiThread(String.format(
						Maps2GoApplication.getAppContext().getString(R.string.error_cannot_save_poi_file), pool.getName(), e.getMessage()));
			}
		});
    }
    
    /**
     * Does nothing when another activity is in front; the pool stays saved but no list is changed.
     */
    private void updateList(final POIPool newPool){
    	if(Maps2GoApplication.getCurrentActivity() instanceof ManagePOIPoolsActivity){
    		final ManagePOIPoolsActivity managePoiPoolsActivity =
    				((ManagePOIPoolsActivity)Maps2GoApplication.getCurrentActivity());
    
    		managePoiPoolsActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Adds first, then refreshes, so the refreshed list includes the new pool.
					managePoiPoolsActivity.addPool(newPool);
					managePoiPoolsActivity.updateList();
				}
			});
    	}
    }
}
