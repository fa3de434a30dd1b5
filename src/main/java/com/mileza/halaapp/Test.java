/*
 * Creates a SIP address from a fixed URI through the engine factory and logs its URI form; a parse
 * failure reaches the caller as LinphoneCoreException.
 */
package com.mileza.halaapp;

import android.util.Log;

import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;

/**
 * A startup self-check run by LinphoneActivity.onCreate (inside a try): it only makes sure the
 * VoIP engine's classes load and parse a SIP address, and logs the result. It changes nothing.
 */
public final class Test {

	private Test() {
	}

	public static void run() throws LinphoneCoreException {
		String parsed = LinphoneCoreFactory.instance().createLinphoneAddress("sip:test@localhost").asStringUriOnly();
		Log.i("Test", "VoIP engine self-check: " + parsed);
	}
}
