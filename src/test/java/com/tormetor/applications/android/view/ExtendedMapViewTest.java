/*
 * Checks the long-press callback of ExtendedMapView under Robolectric. Each test lays out a
 * 320×400 view and registers a listener that stores the reported coordinates. It then feeds
 * hand-built MotionEvents straight into onTouchEvent and sleeps past LONGPRESS_THRESHOLD before
 * checking what was stored. A held touch must report where it started, while movement or a second
 * pointer must leave nothing stored.
 */
package com.tormetor.applications.android.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tormetor.applications.android.maps2go.AppTestCase;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Long-press on ExtendedMapView. */
@RunWith(RobolectricTestRunner.class)
public class ExtendedMapViewTest {
	private ExtendedMapView view;
	/**
	 * Holds the last reported {x, y}. It stays null until a long-press fires, and the cancel tests
	 * assert exactly that.
	 */
	private final AtomicReference<int[]> pressed = new AtomicReference<int[]>();

	@Before
	public void layOut() {
		view = new ExtendedMapView(RuntimeEnvironment.getApplication());
		// An exact measure and layout give the view a real width and height before any touch
		// arrives.
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 320, 400);
		view.setOnLongpressListener((mapView, x, y) -> pressed.set(new int[] { x, y }));
	}

	private void touch(int action, float x, float y) {
		long time = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	private void waitPastThreshold() throws InterruptedException {
		// The extra 300 ms leaves slack for the long-press to fire before the assertion runs.
		Thread.sleep(ExtendedMapView.LONGPRESS_THRESHOLD + 300);
	}

	@Test
	public void aHeldTouchReportsItsPosition() throws Exception {
		long time = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 120, 80, 0);
		view.onTouchEvent(down);
		// the framework recycles a dispatched event, and the next one it obtains may be the same object
		down.recycle();
		// Obtaining this event may reuse the recycled object and overwrite it with (5, 5). The
		// assertion still expects (120, 80), so the view must have kept the coordinates rather
		// than the event.
		MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 5, 5, 0);
		waitPastThreshold();
		assertArrayEquals(new int[] { 120, 80 }, pressed.get());

		// without a listener a held touch calls nothing and breaks nothing
		view.setOnLongpressListener(null);
		// The block is compared with an empty list, so any other result from uncaughtDuring fails
		// the test.
		assertEquals(List.of(), AppTestCase.uncaughtDuring(() -> {
			touch(MotionEvent.ACTION_DOWN, 120, 80);
			waitPastThreshold();
		}));
	}

	@Test
	public void movingTheMapCancelsTheLongPress() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 120, 80);
		// Each move is 40 px along both axes, so the finger ends about 113 px from the down point,
		// far past any touch slop.
		touch(MotionEvent.ACTION_MOVE, 160, 120);
		touch(MotionEvent.ACTION_MOVE, 200, 160);
		waitPastThreshold();
		assertNull(pressed.get());
	}

	@Test
	public void aSecondFingerCancelsTheLongPress() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 120, 80);
		long time = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 120;
		coords[0].y = 80;
		coords[1].x = 200;
		coords[1].y = 200;
		// ACTION_POINTER_DOWN with pointer index 1 means pointer id 1 went down at (200, 200)
		// while pointer 0 still holds (120, 80). The pointer count is 2.
		view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		waitPastThreshold();
		assertNull(pressed.get());
	}
}
