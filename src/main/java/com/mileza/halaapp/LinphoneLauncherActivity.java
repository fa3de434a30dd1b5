/*
 * Acts as the app's entry point. It starts LinphoneService if it is not ready, then a Handler loop
 * re-checks readiness until it can forward this intent's extras to LinphoneActivity and finish.
 */
package com.mileza.halaapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * The launcher: shows a splash while LinphoneService starts (checking every 30 ms), then opens
 * LinphoneActivity with this intent's extras (e.g. "message" from a push notification) and closes.
 */
public class LinphoneLauncherActivity extends Activity {
	private static final long SERVICE_POLL_MS = 30;

	private final Handler handler = new Handler();
	/**
	 * Reposts itself until the service is ready, so each launch keeps a single pending check.
	 */
	private final Runnable waitForService = new Runnable() {
		@Override
		public void run() {
			if (LinphoneService.isReady()) {
				onServiceReady();
			} else {
				handler.postDelayed(this, SERVICE_POLL_MS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);

		if (!LinphoneService.isReady()) {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		}
		// Posted rather than run directly, so even an already-ready service is handled after
		// onCreate returns.
		handler.post(waitForService);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A newer push message replaces the one this launch was carrying.
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Dropping the pending check stops the loop from opening LinphoneActivity after this
		// screen is gone.
		handler.removeCallbacks(waitForService);
		super.onDestroy();
	}

	private void onServiceReady() {
		Intent intent = new Intent(this, LinphoneActivity.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}
}
