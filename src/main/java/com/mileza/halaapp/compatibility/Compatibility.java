/*
 * Gathers checks that branch on Build.VERSION.SDK_INT.
 */
package com.mileza.halaapp.compatibility;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Calls whose answer depends on the Android version.
 */
public final class Compatibility {

	private Compatibility() {
	}

	/** Whether the app may draw over other apps; always so before Android 6, where it is granted at install. */
	public static boolean canDrawOverlays(Context context) {
		// Settings.canDrawOverlays exists only from API level 23, so older devices never reach it.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.canDrawOverlays(context);
		}
		return true;
	}
}
