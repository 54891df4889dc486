/*
 * Stand-in for org.mapsforge.android.AndroidUtils of the mapsforge 0.3 Android library, which is no
 * longer served.
 */
package org.mapsforge.android;

import android.os.Looper;

public final class AndroidUtils {
	public static boolean currentThreadIsUiThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	private AndroidUtils() {
	}
}
