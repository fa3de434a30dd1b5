/*
 * Syncs the call core with the device's idle state when a broadcast arrives. It returns at once
 * unless the service is ready, and then applies the debug-log preference to log collection and
 * debug mode. When a core exists and the API level is 23 or later, it passes PowerManager's idle
 * flag to the manager and refreshes network reachability.
 */
package com.mileza.halaapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import org.linphone.core.LinphoneCoreFactory;
import org.linphone.mediastream.Log;

public class DozeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!LinphoneService.isReady()) {
			return;
		}

		boolean enableDebugLogs = LinphonePreferences.instance().isDebugEnabled();
		LinphoneCoreFactory.instance().enableLogCollection(enableDebugLogs);
		LinphoneCoreFactory.instance().setDebugMode(enableDebugLogs, context.getString(R.string.app_name));

		if (LinphoneManager.getCoreIfAvailable() != null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (Build.VERSION.SDK_INT >= 23) {
				boolean idleMode = powerManager.isDeviceIdleMode();
				Log.i("[DozeReceiver] Idle Mode: " + idleMode);
				LinphoneManager.getInstance().setDozeModeEnabled(idleMode);
				LinphoneManager.getInstance().updateNetworkReachability();
			}
		}
	}
}
