package com.tormetor.applications.android.maps2go;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tormetor.applications.android.maps2go.lite.Maps2GoApplication;
import com.tormetor.applications.android.maps2go.util.DatabaseHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: a fresh application each test, with the app's process-wide state (kept in
 * static fields, which outlive a test in Robolectric) reset as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Application app;

	@Before
	public void resetProcessState() {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "dbHelper", null);
		for (String field : new String[] { "currentActivity", "previousActivity", "mapsDirectory" }) {
			ReflectionHelpers.setStaticField(Maps2GoApplication.class, field, null);
		}
		ReflectionHelpers.setStaticField(DownloadMapActivity.class, "lastMapDownloadRootPath", null);
		ReflectionHelpers.setStaticField(DownloadMapActivity.class, "downloadMapTask", null);
	}

	@After
	public void waitForDatabaseThreads() {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("DbAccess-")));
	}

	public interface Steps {
		void run() throws Exception;
	}

	/** What the app's own threads throw and leave uncaught while the steps run: on a device, a crash. */
	public static List<Throwable> uncaughtDuring(Steps steps) throws Exception {
		List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
		try {
			steps.run();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		return uncaught;
	}

	/** Runs the main looper, giving the app's worker threads time, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in 10 s");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
