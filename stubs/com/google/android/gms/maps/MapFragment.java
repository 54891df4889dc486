/*
 * Stand-in for the Google Maps Android API (a map rendered from Google's servers, which can't be had
 * here): a plain map that keeps markers, camera and listeners.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Its view lists the map's markers as clickable items; a long-click on the view is a long-click on
 * the map at the camera target.
 */
public class MapFragment extends Fragment {
	private GoogleMap googleMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = new LinearLayout(inflater.getContext());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(0xFFE8F0E0);
		googleMap = new GoogleMap(view);
		return view;
	}

	/** Hands the map to the callback on the main thread, once the fragment's view exists. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(googleMap);
			}
		});
	}
}
