/*
 * Receives location fixes, remembers the latest one and moves the activity's own-position overlay
 * item to it, then asks that overlay to redraw. setCurrentLocation lets the activity push a known
 * fix the same way.
 */
package com.tormetor.applications.android.maps2go;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import org.mapsforge.core.GeoPoint;

public class MyLocationListener implements LocationListener {
    private final OfflineMapViewerActivity mapActivity;
    /**
     * Latest fix, null until the first one arrives.
     */
    private Location currentPosition;

    public MyLocationListener(OfflineMapViewerActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    public Location getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentLocation(Location location) {
        // A null fix is ignored and the last position kept. Without an overlay item yet, the
        // position is still stored so it can be read later.
        if (location != null) {
            this.currentPosition = location;
            if (this.mapActivity.overlayItem != null) {
                this.mapActivity.overlayItem.setPoint(new GeoPoint(this.currentPosition.getLatitude(), this.currentPosition.getLongitude()));
                this.mapActivity.myLocationOverlay.requestRedraw();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Unlike setCurrentLocation, this assumes both the location and overlayItem are non-null.
        this.currentPosition = location;
        this.mapActivity.overlayItem.setPoint(new GeoPoint(this.currentPosition.getLatitude(), this.currentPosition.getLongitude()));
        this.mapActivity.myLocationOverlay.requestRedraw();
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    @Override
    public void onProviderEnabled(String provider) {
        Log.i("Povider changed", "New provider " + provider);
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
