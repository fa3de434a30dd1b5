// Stand-in for the crash reporter (com.crashlytics.android.Crashlytics): a plain kit that notes,
// in the log, that crash reporting started; nothing leaves the device.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	@Override
	protected void onStart(Context context) {
		Log.i("Crashlytics", "Crash reporting started for " + context.getPackageName());
	}
}
