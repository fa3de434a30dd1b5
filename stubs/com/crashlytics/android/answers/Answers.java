// Stand-in for the event reporter (com.crashlytics.android.answers.Answers): plain, it writes each
// event to the log; nothing leaves the device.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
	private static final Answers INSTANCE = new Answers();

	public static Answers getInstance() {
		return INSTANCE;
	}

	public void logSignUp(SignUpEvent event) {
		Log.i("Answers", "logSignUp " + event);
	}

	public void logLogin(LoginEvent event) {
		Log.i("Answers", "logLogin " + event);
	}
}
