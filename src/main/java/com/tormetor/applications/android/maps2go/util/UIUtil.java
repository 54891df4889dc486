package com.tormetor.applications.android.maps2go.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class UIUtil {

	public static interface PermissionRequestListener {
		public abstract void OnPermissionAlreadyGranted();
		public abstract void OnExplanationNeeded();
	}
	
	/**
	 * Calls OnPermissionAlreadyGranted synchronously when all permissions are held. When a
	 * rationale should be shown, it posts OnExplanationNeeded to the UI thread. Otherwise it asks
	 * the system, and the answer arrives in the activity's onRequestPermissionsResult with
	 * requestCode.
	 */
	public static void requestPermission(
			final Activity context,
			String[] permissions,
			int requestCode,
			final PermissionRequestListener listener)
	{
		

		// Starts true, so an empty array counts as granted.
		boolean permissionGranted = true;
		// Check if permission already granted
		for (String permission : permissions) {
			int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
			permissionGranted = permissionCheck == PackageManager.PERMISSION_GRANTED;
			// break at first not granted permission
			if (!permissionGranted)
				break;
		}

		boolean explanationNeeded = false;
		
		if (!permissionGranted) {
			for (String permission : permissions) {
				explanationNeeded = ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
				if (explanationNeeded) {
					// Show an expanation to the user asynchronously 
					// -- don't block this thread waiting for the user's response! 
					// After the user sees the explanation, try again to request the permission.
					if (listener != null) {
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								listener.OnExplanationNeeded();
							}
						});
					}
				    break;
				}
				
			}
		}
		
		// The system dialog is shown only when no permission needs a rationale. After an
		// explanation, the caller has to request again.
		if (!permissionGranted && !explanationNeeded) {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(context,
					permissions,
						requestCode);
			
		} 
		
		if (permissionGranted && listener != null)
			listener.OnPermissionAlreadyGranted();
	}
}
