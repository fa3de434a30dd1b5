/*
 * Stateless static helpers used by the screens: one turns a SIP URI into a name to show, one picks
 * the core's calls in chosen states, and one maps the back key to sending the app to the
 * background.
 */
package com.mileza.halaapp;

import android.app.Activity;
import android.view.KeyEvent;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers around the VoIP core shared by the screens.
 */
public final class LinphoneUtils {

	private LinphoneUtils() {
	}

	/** The address's display name, else its user part (the number); the text itself if it is no SIP address. */
	public static String getAddressDisplayName(String uri) {
		try {
			// For example, "sip:123@host" with no display name gives "123".
			LinphoneAddress address = LinphoneCoreFactory.instance().createLinphoneAddress(uri);
			if (address.getDisplayName() != null) {
				return address.getDisplayName();
			}
			if (address.getUserName() != null) {
				return address.getUserName();
			}
			return address.asStringUriOnly();
		} catch (LinphoneCoreException e) {
			// Text the core cannot parse as an address is returned as it is.
			return uri;
		}
	}

	/** The core's calls whose state is one of {@code states}, in the core's order. */
	public static List<LinphoneCall> getCallsInState(LinphoneCore lc, List<LinphoneCall.State> states) {
		// A fresh list is returned each time, and it is empty when no call matches.
		List<LinphoneCall> result = new ArrayList<LinphoneCall>();
		for (LinphoneCall call : lc.getCalls()) {
			if (states.contains(call.getState())) {
				result.add(call);
			}
		}
		return result;
	}

	/** Back sends the app to the background (it keeps running) instead of closing the screen. */
	public static boolean handleBackKey(Activity activity, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// true is passed so the task goes to the background whether or not this activity is
			// its root; returning true marks the key as handled.
			activity.moveTaskToBack(true);
			return true;
		}
		return false;
	}
}
