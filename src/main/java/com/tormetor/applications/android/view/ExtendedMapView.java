package com.tormetor.applications.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.core.GeoPoint;

/**
 * MapView that also reports a longpress: a finger held for LONGPRESS_THRESHOLD ms without the map
 * center moving, without lifting and without a second finger.
 */
public class ExtendedMapView extends MapView {
	
    /**
     * Interface definition for a callback to be invoked when a view is longpressed..
     */
	public interface OnLongpressListener {
		/**
		 * Called when the a view has been longpressed.
		 *
		 * @param view
		 *            The view where the longpress occured.
		 * @param x
		 *            x position of longpress.
		 * @param y
		 *            y position of longpress.
		 */
		void onLongpress(MapView view, int x, int y);
	}
	
    /**
     * Duration for a longpress in milliseconds.
     */
    static final int LONGPRESS_THRESHOLD = 1000;
    
	private GeoPoint lastMapCenter;
	/**
	 * Replaced on every ACTION_DOWN, because a cancelled java.util.Timer can never schedule again.
	 */
	private Timer longpressTimer = new Timer();
	private OnLongpressListener longpressListener;

    /**
     * Constructs a new MapView.
     * 
     * @param context
     *            a reference to the application context.
     */
	public ExtendedMapView(Context context) {
		super(context);
	}
	
    /**
     * Constructs a new MapView. This constructor is called whenever an inflatable MapView object is
     * created from within an XML layout file (passed as attrs parameter).
     * <p>
     * <strong>Note:</strong> Irrespective of this constructor all MapView objects must be associated with a MapGenerator
     * object before any call of MapView's overridden onDraw() and onSizeChanged() methods.
     * 
     * @param context
     *            a reference to the application context.
     * @param attrs
     *            the attributes of the XML tag.
     */
	public ExtendedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    /**
     * Constructs a new MapView with the given MapGenerator.
     * 
     * @param context
     *            a reference to the application context.
     * @param mapGenerator
     *            the MapGenerator that will be used to draw the map.
     */
	public ExtendedMapView(Context context, MapGenerator mapGenerator) {
		super(context, mapGenerator);
	}
	
    /**
     * Register a callback to be invoked when this view is longpressed.
     *
     * @param l
     *            The callback that will run
     */
	public void setOnLongpressListener(OnLongpressListener l) {
		longpressListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	   // Longpress tracking sees every event before MapView handles it. It does not change
	   // MapView's return value.
	   handleLongpress(event);
	   return super.onTouchEvent(event);
	}
	
    /**
     * Handles a longpress and calls the longpresslistener after a certain timespan
     *
     * @param event
     *            The motion event.
     */
    private void handleLongpress(final MotionEvent event) {
		// start the longpress timer and remember current mapcenter
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The replaced timer's thread ends only when it is cancelled.
			longpressTimer.cancel();
			longpressTimer = new Timer();
			// Read now: the framework recycles the event after dispatch.
			final int x = (int) event.getX(), y = (int) event.getY();

			longpressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's own thread, not the UI thread, with the coordinates of
					// the ACTION_DOWN event.
					if (longpressListener != null) {
						longpressListener.onLongpress(ExtendedMapView.this, x, y);
					}
				}
			}, LONGPRESS_THRESHOLD);

			// Taken after scheduling. A move that doesn't shift the map center leaves the
			// longpress pending.
			lastMapCenter = getMapPosition().getMapCenter();
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// cancel the longpress as soon as the map center has moved
			if (!getMapPosition().getMapCenter().equals(lastMapCenter)) {
				longpressTimer.cancel();
			}
			// Updated on every move, so each check compares with the previous move, not with the
			// press point.
			lastMapCenter = getMapPosition().getMapCenter();
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			longpressTimer.cancel();
		}

		// cancel longpress when 2nd finger goes down
		if (event.getPointerCount() > 1) {
			// Any multi-touch event, pinch included, cancels the pending longpress.
			longpressTimer.cancel();
		}
	}

}
