/*
 * Stand-in for org.mapsforge.android.maps.overlay.ItemizedOverlay of the mapsforge 0.3 Android
 * library, which is no longer served: draws each item's marker at the item's projected point, and a
 * tap or long-press on a marker calls onTap or onLongPress with the item's index.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.android.maps.MapView;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/** Half the side of the square around an item's point that counts as a hit when the marker is smaller. */
	private static final int HIT_RADIUS = 24;

	private final Drawable defaultMarker;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the marker's bounds so that its centre lies on the item's point. */
	public static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth(), height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return marker;
	}

	/** Sets the marker's bounds so that the middle of its bottom edge lies on the item's point. */
	public static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth(), height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int index);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}

	protected boolean onLongPress(int index) {
		return false;
	}

	protected final void populate() {
		requestRedraw();
	}

	/** The marker bounds of an item, relative to its point. */
	private Rect markerBounds(Item item) {
		Drawable marker = item.getMarker() != null ? item.getMarker() : defaultMarker;
		if (marker == null) {
			return new Rect(-HIT_RADIUS, -HIT_RADIUS, HIT_RADIUS, HIT_RADIUS);
		}
		if (marker.getBounds().isEmpty()) {
			boundCenterBottom(marker);
		}
		return new Rect(marker.getBounds());
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		Point point = new Point();
		for (int index = 0; index < size(); index++) {
			Item item = createItem(index);
			Drawable marker = item == null || item.getMarker() == null ? defaultMarker : item.getMarker();
			if (item == null || item.getPoint() == null || marker == null) {
				continue;
			}
			Rect bounds = markerBounds(item);
			mapView.getProjection().toPixels(item.getPoint(), point);
			marker.setBounds(bounds.left + point.x, bounds.top + point.y, bounds.right + point.x, bounds.bottom + point.y);
			marker.draw(canvas);
			marker.setBounds(bounds);
		}
	}

	/** The index of the topmost item whose marker covers the given view pixel, or -1. */
	private int hitItem(int x, int y, MapView mapView) {
		Point point = new Point();
		for (int index = size() - 1; index >= 0; index--) {
			Item item = createItem(index);
			if (item == null || item.getPoint() == null) {
				continue;
			}
			Rect bounds = markerBounds(item);
			bounds.union(new Rect(-HIT_RADIUS, -HIT_RADIUS, HIT_RADIUS, HIT_RADIUS));
			mapView.getProjection().toPixels(item.getPoint(), point);
			if (bounds.contains(x - point.x, y - point.y)) {
				return index;
			}
		}
		return -1;
	}

	@Override
	public boolean onTap(int x, int y, MapView mapView) {
		int index = hitItem(x, y, mapView);
		return index >= 0 && onTap(index);
	}

	@Override
	public boolean onLongPress(int x, int y, MapView mapView) {
		int index = hitItem(x, y, mapView);
		return index >= 0 && onLongPress(index);
	}
}
