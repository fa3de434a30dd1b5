/*
 * Holds the single VoIP core between createAndStart and destroy, both called by LinphoneService.
 * The static getters hand it to screens: getInstance throws while it is absent, while
 * getCoreIfAvailable returns null. One listener routes call-state changes to ringing control and,
 * when a call ends, to the History table. The other methods push settings into the live core:
 * credentials, push parameters, presence, and reachability, which combines connectivity with the
 * doze flag.
 */
package com.mileza.halaapp;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.mileza.halaapp.database.SQliteHelper;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Owns the VoIP core while LinphoneService runs: builds it from the stored settings and accounts,
 * places outgoing calls, rings for incoming ones and records each ended call in the History table
 * (call-through calls, which do not go through the core, are recorded in ZutephoneCall).
 */
public class LinphoneManager {
	private static final String TAG = "LinphoneManager";
	private static LinphoneManager instance;

	/** A field holding the number (or SIP address) to call, and the name to show for it. */
	public interface AddressType {
		void setText(CharSequence s);

		CharSequence getText();

		void setDisplayedName(String s);

		String getDisplayedName();
	}

	/**
	 * The application context when there is one, so neither the core nor the ringtone holds on to
	 * an activity.
	 */
	private final Context context;
	private final LinphoneCore core;
	private final LinphoneCoreListenerBase listener;
	private boolean dozeModeEnabled;
	/**
	 * Non-null only while ringing, which lets startRinging avoid starting a second ringtone.
	 */
	private Ringtone ringtone;

	private LinphoneManager(Context c) {
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		listener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
				onCallState(call, state);
			}
		};
		// The listener is passed at creation so that call events reach onCallState from the start.
		core = LinphoneCoreFactory.instance().createLinphoneCore(listener, context);
	}

	/** Called by LinphoneService when it starts: makes the core and puts the stored accounts in it. */
	static synchronized LinphoneManager createAndStart(Context c) {
		// A second start returns the running instance without applying the preferences again.
		if (instance != null) {
			return instance;
		}
		LinphonePreferences prefs = LinphonePreferences.instance();
		prefs.setContext(c);
		// Debug mode and log collection follow the stored preference and are set on the factory
		// before the core is created.
		boolean debug = prefs.isDebugEnabled();
		LinphoneCoreFactory.instance().setDebugMode(debug, c.getString(R.string.app_name));
		LinphoneCoreFactory.instance().enableLogCollection(debug);
		instance = new LinphoneManager(c);
		prefs.applyTo(instance.core);
		prefs.loadAccounts(instance.core);
		// Reachability is pushed once here; later connectivity or doze changes need
		// updateNetworkReachability to be called again.
		instance.updateNetworkReachability();
		return instance;
	}

	/** Called by LinphoneService when it stops: ends the calls and drops the core. */
	static synchronized void destroy() {
		if (instance == null) return;
		instance.stopRinging();
		instance.core.terminateAllCalls();
		instance.core.removeListener(instance.listener);
		// From here on getInstance throws and getCoreIfAvailable returns null until createAndStart
		// runs again.
		instance = null;
	}

	public static synchronized boolean isInstantiated() {
		return instance != null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance != null) {
			return instance;
		}
		throw new RuntimeException("LinphoneManager should be created before being accessed");
	}

	public static synchronized LinphoneCore getCore() {
		return getInstance().core;
	}

	/** The core, or null while the service is not running. */
	public static synchronized LinphoneCore getCoreIfAvailable() {
		return instance == null ? null : instance.core;
	}

	/**
	 * Calls what the field holds: a SIP address as is, a number at the default account's domain
	 * (sip:&lt;number&gt;@&lt;domain&gt;), shown under the field's displayed name.
	 */
	public void newOutgoingCall(AddressType address) {
		String to = address.getText().toString().trim();
		if (to.isEmpty()) {
			return;
		}
		try {
			LinphoneAddress lAddress = core.interpretUrl(to);
			lAddress.setDisplayName(address.getDisplayedName());
			LinphonePreferences prefs = LinphonePreferences.instance();
			LinphoneCallParams params = core.createCallParams(null);
			// Video is offered only when video is enabled and the user chose to start calls with
			// it.
			params.setVideoEnabled(prefs.isVideoEnabled() && prefs.shouldInitiateVideoCall());
			core.inviteAddressWithParams(lAddress, params);
		} catch (LinphoneCoreException e) {
			// A failed invite is only logged, so the caller gets no error back.
			Log.e(TAG, "Cannot call " + to + ": " + e.getMessage());
		}
	}

	/**
	 * Once the app's own domain has accepted the default account, its registration carries the
	 * push token (so the server can wake the app for calls); re-registers only if that changed.
	 */
	public void onDefaultDomainRegistered() {
		LinphonePreferences prefs = LinphonePreferences.instance();
		LinphoneProxyConfig cfg = core.getDefaultProxyConfig();
		String token = prefs.getPushToken();
		if (cfg == null || token == null || !prefs.isPushNotificationEnabled()) {
			return;
		}
		String params = "app-id=" + context.getString(R.string.sender_id) + ";pn-type=google;pn-tok=" + token;
		// edit and done bracket the change so the account applies it as one update.
		if (!params.equals(cfg.getContactUriParameters())) {
			cfg.edit();
			cfg.setContactUriParameters(params);
			cfg.done();
		}
	}

	/** Gives the core the stored passwords again; accounts re-register if any credential changed. */
	public void refreshAuthInfos() {
		LinphonePreferences prefs = LinphonePreferences.instance();
		boolean changed = false;
		for (int i = 0; i < prefs.getAccountCount(); i++) {
			String username = prefs.getAccountUsername(i);
			String password = prefs.getAccountPassword(i);
			String domain = prefs.getAccountDomain(i);
			org.linphone.core.LinphoneAuthInfo info = core.findAuthInfo(username, null, domain);
			// Credentials are added when the core has none for this user and domain, or when a
			// non-null stored password differs. A null stored password leaves an existing entry
			// alone. The old realm is carried over.
			if (info == null || (password != null && !password.equals(info.getPassword()))) {
				core.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(username, null, password, null,
						info == null ? null : info.getRealm(), domain));
				changed = true;
			}
		}
		if (changed) {
			// Registrations are refreshed once after the loop, however many accounts changed.
			core.refreshRegisters();
		}
	}

	/** Publishes the user's presence: online while an account is usable. */
	public void setOnlineStatus(boolean online) {
		core.setPresenceOnline(online);
	}

	/** Whether incoming calls may ring with the device's ringtone (it needs storage access). */
	public void onRingtonePermissionResult(boolean granted) {
		LinphonePreferences.instance().setRingtonePermissionGranted(granted);
	}

	/** In doze mode the network is treated as gone until the device wakes. */
	public void setDozeModeEnabled(boolean enabled) {
		dozeModeEnabled = enabled;
	}

	/** Tells the core whether it can reach the network (connected and not dozing). */
	public void updateNetworkReachability() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Doze overrides connectivity: for example, a connected Wi-Fi network with doze on still
		// counts as unreachable.
		core.setNetworkReachable(!dozeModeEnabled && info != null && info.isConnected());
	}

	private void onCallState(LinphoneCall call, LinphoneCall.State state) {
		// IncomingReceived starts the ringtone, and any other state of an incoming call stops it,
		// so answering, declining or the caller hanging up all silence it.
		if (state == LinphoneCall.State.IncomingReceived) {
			startRinging();
		} else if (call.getDirection() == CallDirection.Incoming) {
			stopRinging();
		}
		if (state == LinphoneCall.State.CallEnd) {
			addToHistory(call.getCallLog());
		}
	}

	private void startRinging() {
		// Nothing plays without the stored permission flag, and a ringtone that is already playing
		// is left alone.
		if (!LinphonePreferences.instance().isRingtonePermissionGranted() || ringtone != null) {
			return;
		}
		ringtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);
		// getRingtone may return null, in which case ringing is skipped.
		if (ringtone != null) {
			ringtone.play();
		}
	}

	private void stopRinging() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}

	/** One History row per call: the other party, number, direction, talk time (HH:mm:ss) and start time (ms). */
	private void addToHistory(LinphoneCallLog log) {
		LinphoneAddress remote = log.getDirection() == CallDirection.Incoming ? log.getFrom() : log.getTo();
		String number = remote.getUserName();
		// The number stands in for the name when the address has none.
		String name = remote.getDisplayName() != null ? remote.getDisplayName() : number;
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
		// UTC keeps the local offset out of the duration, so 3725 s formats as 01:02:05
		// everywhere, and a call of 24 h or more wraps back to 00.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String callTime = format.format(new Date(log.getCallDuration() * 1000L));
		new SQliteHelper(context).insertCallHistory("3", remote.asStringUriOnly(), name, number,
				log.getDirection(), callTime, log.getTimestamp());
	}
}
