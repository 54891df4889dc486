/*
 * Stand-in for org.mapsforge.android.maps.MapView of the mapsforge 0.3 Android library, which is no
 * longer served. A plain renderer: it paints a background and its overlays, opens map files with the
 * real mapsforge map reader (centring on the file's start position or bounding box), projects with
 * Web-Mercator math around its centre, zoom level and size, pans on drags and passes taps and
 * long-presses to its overlays, topmost first.
 */
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.rendertheme.InternalRenderTheme;
import org.mapsforge.core.GeoPoint;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.reader.header.FileOpenResult;
import org.mapsforge.map.reader.header.MapFileInfo;

/**
 * Draws only a background colour and its overlays, whereas the library's MapView renders map tiles
 * beneath them. Here the map file is opened just to read its start position, start zoom or
 * bounding box, and it is closed again at once. The render theme and built-in zoom flag are only
 * stored.
 */
public class MapView extends View {
	static final int ZOOM_LEVEL_MAX = 22;
	private static final int TILE_SIZE = 256;
	private static final byte DEFAULT_ZOOM_LEVEL = 12;

	volatile GeoPoint center = new GeoPoint(0, 0);
	volatile byte zoomLevel = DEFAULT_ZOOM_LEVEL;
	private float textScale = 1;
	private InternalRenderTheme renderTheme;
	private boolean builtInZoomControls;
	private final MapScaleBar mapScaleBar = new MapScaleBar();
	private final MapController mapController = new MapController(this);
	private final MapViewPosition mapViewPosition = new MapViewPosition(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>() {
		@Override
		public boolean add(Overlay overlay) {
			overlay.setMapView(MapView.this);
			postInvalidate();
			return super.add(overlay);
		}
	};

	private float touchX, touchY, lastX, lastY;
	private boolean moved, longPressed;
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			longPressed = true;
			for (int index = overlays.size() - 1; index >= 0; index--) {
				if (overlays.get(index).onLongPress((int) touchX, (int) touchY, MapView.this)) {
					break;
				}
			}
		}
	};

	private final Projection projection = new Projection() {
		@Override
		public GeoPoint fromPixels(int x, int y) {
			long mapSize = MercatorProjection.getMapSize(zoomLevel, TILE_SIZE);
			double pixelX = Math.max(0, Math.min(mapSize, centerPixelX() - getWidth() / 2.0 + x));
			double pixelY = Math.max(0, Math.min(mapSize, centerPixelY() - getHeight() / 2.0 + y));
			return new GeoPoint(MercatorProjection.pixelYToLatitude(pixelY, zoomLevel, TILE_SIZE),
					MercatorProjection.pixelXToLongitude(pixelX, zoomLevel, TILE_SIZE));
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			Point point = out != null ? out : new Point();
			point.x = (int) Math.round(MercatorProjection.longitudeToPixelX(in.getLongitude(), zoomLevel, TILE_SIZE)
					- centerPixelX() + getWidth() / 2.0);
			point.y = (int) Math.round(MercatorProjection.latitudeToPixelY(in.getLatitude(), zoomLevel, TILE_SIZE)
					- centerPixelY() + getHeight() / 2.0);
			return point;
		}
	};

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The MapGenerator is ignored here, while the library's view renders its tiles with it.
	 */
	public MapView(Context context, MapGenerator mapGenerator) {
		super(context);
	}

	private double centerPixelX() {
		return MercatorProjection.longitudeToPixelX(center.getLongitude(), zoomLevel, TILE_SIZE);
	}

	private double centerPixelY() {
		return MercatorProjection.latitudeToPixelY(center.getLatitude(), zoomLevel, TILE_SIZE);
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapScaleBar getMapScaleBar() {
		return mapScaleBar;
	}

	public MapController getController() {
		return mapController;
	}

	public MapViewPosition getMapPosition() {
		return mapViewPosition;
	}

	public void setBuiltInZoomControls(boolean builtInZoomControls) {
		this.builtInZoomControls = builtInZoomControls;
	}

	public void setRenderTheme(InternalRenderTheme renderTheme) {
		this.renderTheme = renderTheme;
	}

	public void setTextScale(float textScale) {
		this.textScale = textScale;
		invalidate();
	}

	public float getTextScale() {
		return textScale;
	}

	public void setCenter(GeoPoint geoPoint) {
		center = geoPoint;
		postInvalidate();
	}

	/**
	 * Opens the map file with the mapsforge map reader and centres the view on the file's start
	 * position, or else on the middle of its bounding box.
	 */
	public FileOpenResult setMapFile(File mapFile) {
		MapDatabase mapDatabase = new MapDatabase();
		FileOpenResult result = mapDatabase.openFile(mapFile);
		if (result.isSuccess()) {
			MapFileInfo mapFileInfo = mapDatabase.getMapFileInfo();
			LatLong start = mapFileInfo.startPosition != null ? mapFileInfo.startPosition
					: mapFileInfo.boundingBox.getCenterPoint();
			if (mapFileInfo.startZoomLevel != null) {
				zoomLevel = mapFileInfo.startZoomLevel;
			}
			setCenter(new GeoPoint(start.latitude, start.longitude));
			mapDatabase.closeFile();
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFF2EFE9);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchX = lastX = event.getX();
			touchY = lastY = event.getY();
			moved = longPressed = false;
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.hypot(event.getX() - touchX, event.getY() - touchY) < ViewConfiguration.get(getContext())
					.getScaledTouchSlop()) {
				return true;
			}
			moved = true;
			removeCallbacks(longPress);
			// the map follows the finger: the point under it stays under it
			setCenter(projection.fromPixels((int) (getWidth() / 2 - (event.getX() - lastX)),
					(int) (getHeight() / 2 - (event.getY() - lastY))));
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			removeCallbacks(longPress);
			if (!moved && !longPressed) {
				for (int index = overlays.size() - 1; index >= 0; index--) {
					if (overlays.get(index).onTap((int) event.getX(), (int) event.getY(), this)) {
						break;
					}
				}
			}
			return true;
		default:
			// a second finger or a cancelled gesture ends any pending long-press
			removeCallbacks(longPress);
			moved = true;
			return true;
		}
	}
}
