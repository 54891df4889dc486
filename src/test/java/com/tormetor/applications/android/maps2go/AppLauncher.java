/*
 * Starts the activity that the package manager names as the app's launch target, runs it up to the
 * resumed state under Robolectric, and prints the application class, the screen class, its title,
 * every visible non-empty text and the options menu titles. printTexts walks the view tree depth
 * first.
 */
package com.tormetor.applications.android.maps2go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher would, under Robolectric, and prints what its first screen shows.
 * Not part of the test run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Turns the launch intent's component name into a class so that Robolectric builds the
		// same activity the launcher would start.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Idling the main looper runs the work posted during setup, so views that are filled
		// asynchronously have their text before printing.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Application: " + app.getClass().getName());
		System.out.println("Screen: " + screen.getName());
		System.out.println("Title: " + activity.getTitle());
		printTexts(activity.getWindow().getDecorView());
		// A PopupMenu supplies a real Menu for onCreateOptionsMenu to inflate into, without
		// needing an action bar.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		for (int index = 0; index < menu.size(); index++) {
			System.out.println("Menu item: " + menu.getItem(index).getTitle());
		}
	}

	private static void printTexts(View view) {
		// A view that is not visible hides its whole subtree, so the walk stops there.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
				printTexts(((ViewGroup) view).getChildAt(index));
			}
		}
	}
}
