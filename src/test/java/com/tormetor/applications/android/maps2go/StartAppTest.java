/*
 * Checks that the launcher intent opens the map viewer and that the first-start tutorial overlay
 * shows until tapped, after which it is gone both from this viewer and from a newly launched one.
 */
package com.tormetor.applications.android.maps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Start the app. */
public class StartAppTest extends AppTestCase {

	private OfflineMapViewerActivity launch() {
		// Resolves the launch intent from the package manager, so the test fails if the launcher
		// points to another activity.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(OfflineMapViewerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(OfflineMapViewerActivity.class, intent).setup().get();
	}

	@Test
	public void firstStartShowsTheTutorialUntilItIsTapped() {
		assertTrue(app instanceof Maps2GoApplication);
		OfflineMapViewerActivity viewer = launch();
		View tutorial = viewer.findViewById(R.id.overlayLayout);
		assertEquals(View.VISIBLE, tutorial.getVisibility());

		tutorial.performClick();
		assertNull(viewer.findViewById(R.id.overlayLayout));
		// A second launch without the overlay shows that the dismissal is remembered across
		// viewers.
		assertNull(launch().findViewById(R.id.overlayLayout));
	}
}
