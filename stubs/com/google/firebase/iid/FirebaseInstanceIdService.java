// Stand-in for the push service's token service (com.google.firebase.iid): the app subclasses it;
// whoever plays the push service sets a token on FirebaseInstanceId and calls onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onTokenRefresh() {
	}
}
