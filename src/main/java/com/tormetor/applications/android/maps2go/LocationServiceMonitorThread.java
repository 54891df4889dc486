/*
 * Polls the GPS provider every ten seconds on its own thread. Whenever the provider's on/off state
 * differs from the last one seen, it restarts the activity's location updates. stopMonitor ends
 * the loop from another thread.
 */
package com.tormetor.applications.android.maps2go;

import android.location.LocationManager;
import android.os.Looper;

public class LocationServiceMonitorThread implements Runnable {
    private OfflineMapViewerActivity activity;
    /**
     * volatile because stopMonitor runs on another thread and its writes must reach the loop.
     */
    private volatile boolean isLocationThreadRunning;
    private volatile Thread monitor;
    private boolean isGPSEnabled;

    public LocationServiceMonitorThread(OfflineMapViewerActivity activity) {
        this.activity = activity;
        this.isLocationThreadRunning = true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        this.monitor = Thread.currentThread();
        // Looper.prepare throws if the thread already has a Looper, so a given thread can run this
        // only once.
        Looper.prepare();
        while (this.isLocationThreadRunning) {
            // isGPSEnabled starts false, so if GPS is already on, the first pass restarts updates
            // once.
            if (this.isGPSEnabled) {
                if (!this.activity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // restart location updates after the GPS provider state changed
                    this.activity.disableLocation();
                    this.activity.enableLocation();
                    this.isGPSEnabled = false;
                }
            } else {
                if (this.activity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // restart location updates after the GPS provider state changed
                    this.activity.disableLocation();
                    this.activity.enableLocation();
                    this.isGPSEnabled = true;
                }
            }
            try {
                // stopMonitor interrupts this sleep.
                Thread.sleep(10000L);
            } catch (Throwable error) {
                // Any throwable ends the loop, so an interrupt stops polling even when the flag
                // was not cleared.
                this.isLocationThreadRunning = false;
            }
        }
    }

    /**
     * Stops the monitor loop, waking it from its sleep.
     */
    public void stopMonitor() {
        this.isLocationThreadRunning = false;
        if (this.monitor != null) {
            this.monitor.interrupt();
        }
    }
}
