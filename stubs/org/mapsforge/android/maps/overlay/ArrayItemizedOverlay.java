/*
 * Stand-in for org.mapsforge.android.maps.overlay.ArrayItemizedOverlay of the mapsforge 0.3 Android
 * library, which is no longer served: an ItemizedOverlay that keeps its items in a list.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ArrayItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private final List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

	public ArrayItemizedOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}

	public void addItem(OverlayItem overlayItem) {
		synchronized (overlayItems) {
			overlayItems.add(overlayItem);
		}
		populate();
	}

	public void clear() {
		synchronized (overlayItems) {
			overlayItems.clear();
		}
		populate();
	}

	@Override
	protected OverlayItem createItem(int index) {
		synchronized (overlayItems) {
			return index < overlayItems.size() ? overlayItems.get(index) : null;
		}
	}

	@Override
	public int size() {
		synchronized (overlayItems) {
			return overlayItems.size();
		}
	}
}
