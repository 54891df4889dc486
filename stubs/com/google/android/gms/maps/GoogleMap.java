/*
 * Stand-in for the Google Maps Android API (a map rendered from Google's servers, which can't be had
 * here): a plain map that keeps markers, camera and listeners.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists markers as TextViews in the given layout instead of drawing a map. Unlike the Google Maps
 * API, animateCamera applies the update at once and calls the listener and onFinish before it
 * returns. A long-click reports the camera target rather than the pressed point, and an
 * onMarkerClick result of false triggers no default behaviour.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final LinearLayout view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private int markerCount;
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMarkerDragListener onMarkerDragListener;
	private OnMapLongClickListener onMapLongClickListener;

	GoogleMap(LinearLayout view) {
		this.view = view;
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (onMapLongClickListener != null) {
					onMapLongClickListener.onMapLongClick(cameraPosition.target);
				}
				return true;
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker("m" + (markerCount++), options, this);
		TextView item = new TextView(view.getContext());
		item.setTag(marker);
		item.setPadding(16, 16, 16, 16);
		item.setText(marker.getTitle() != null ? marker.getTitle() : marker.getPosition().toString());
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onMarkerClickListener != null) {
					onMarkerClickListener.onMarkerClick(marker);
				}
			}
		});
		markers.add(marker);
		view.addView(item);
		return marker;
	}

	/** Called by Marker.remove. */
	public void removeMarker(Marker marker) {
		markers.remove(marker);
		view.removeView(view.findViewWithTag(marker));
	}

	public void clear() {
		markers.clear();
		view.removeAllViews();
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		cameraPosition = update.apply(cameraPosition);
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
		if (callback != null) {
			callback.onFinish();
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}
}
