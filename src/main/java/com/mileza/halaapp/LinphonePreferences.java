/*
 * Holds the app's VoIP settings in one private SharedPreferences file and pushes each change into
 * the running core when there is one, so a setting made while the core is down is only stored
 * until a fresh core is set up. Accounts live under keys built by key(n, name) for n from 0 to
 * account_count - 1. AccountBuilder turns one account's fields into a core proxy config plus
 * credentials, and saveNewAccount also writes them under the next free index. loadAccounts and
 * applyTo replay everything into a new core. setContext must run before any other call, because
 * every read and write goes through prefs().
 */
package com.mileza.halaapp;

import android.content.Context;
import android.content.SharedPreferences;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The app's VoIP settings, kept in SharedPreferences so they survive restarts. SIP accounts are
 * stored here too (account_&lt;i&gt;_...) and mirrored into the core: LinphoneManager rebuilds the
 * core's accounts from them with {@link #loadAccounts(LinphoneCore)} when the service starts.
 * The application context is given once by LinphoneApp (and again by LinphoneService).
 */
public class LinphonePreferences {
	private static final String PREFS_NAME = "linphone_prefs";
	/**
	 * Created lazily by the synchronized instance(), so every caller shares the same object and
	 * the same context.
	 */
	private static LinphonePreferences instance;

	/**
	 * Null until setContext runs; prefs() dereferences it, so any read or write before then throws
	 * NullPointerException.
	 */
	private Context context;

	private LinphonePreferences() {
	}

	public static synchronized LinphonePreferences instance() {
		if (instance == null) {
			instance = new LinphonePreferences();
		}
		return instance;
	}

	public void setContext(Context c) {
		// The application context is kept when there is one, so the singleton does not hold on to
		// the Activity or Service that passed it in.
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Null whenever the core is not up; every setter below checks for it, stores the value anyway,
	 * and leaves applying it to loadAccounts or applyTo on the next start.
	 */
	private static LinphoneCore core() {
		return LinphoneManager.getCoreIfAvailable();
	}

	private static String key(int n, String name) {
		// For example, key(2, "domain") gives "account_2_domain".
		return "account_" + n + "_" + name;
	}

	/** The core's account at index n, if the core is up and has it. */
	private static LinphoneProxyConfig proxyConfig(int n) {
		LinphoneCore lc = core();
		if (lc == null) return null;
		LinphoneProxyConfig[] cfgs = lc.getProxyConfigList();
		// Stored index n and core list index n are taken to be the same account, which holds
		// because loadAccounts adds accounts in ascending index order; a negative or out-of-range
		// n gives null.
		return n >= 0 && n < cfgs.length ? cfgs[n] : null;
	}

	// ---- accounts

	public int getAccountCount() {
		// Accounts occupy indexes 0 to count - 1 with no gaps, since saveNewAccount only ever
		// writes index count and then raises the count by one.
		return prefs().getInt("account_count", 0);
	}

	public String getAccountUsername(int n) {
		return prefs().getString(key(n, "username"), null);
	}

	public String getAccountPassword(int n) {
		return prefs().getString(key(n, "password"), null);
	}

	public String getAccountDomain(int n) {
		return prefs().getString(key(n, "domain"), null);
	}

	public String getAccountProxy(int n) {
		return prefs().getString(key(n, "proxy"), null);
	}

	public void setAccountProxy(int n, String proxy) {
		// Written to storage first, so the new proxy survives a restart even when the core is down
		// or rejects it below.
		prefs().edit().putString(key(n, "proxy"), proxy).apply();
		LinphoneProxyConfig cfg = proxyConfig(n);
		if (cfg != null) {
			try {
				// Changes to a live proxy config go between edit() and done(); a rejected proxy is
				// only logged, and the stored value stays.
				cfg.edit();
				cfg.setProxy(proxy);
				cfg.done();
			} catch (LinphoneCoreException e) {
				android.util.Log.e("LinphonePreferences", "Cannot set proxy " + proxy + ": " + e);
			}
		}
	}

	public boolean isAccountEnabled(int n) {
		// An account with no stored flag counts as enabled, which matches AccountBuilder's
		// default.
		return prefs().getBoolean(key(n, "enabled"), true);
	}

	public void setAccountEnabled(int n, boolean enabled) {
		prefs().edit().putBoolean(key(n, "enabled"), enabled).apply();
		LinphoneProxyConfig cfg = proxyConfig(n);
		// The core's config is touched only when its register flag actually differs, which avoids
		// a needless edit/done cycle.
		if (cfg != null && cfg.registerEnabled() != enabled) {
			cfg.edit();
			cfg.enableRegister(enabled);
			cfg.done();
		}
	}

	public int getDefaultAccountIndex() {
		// -1 means there are no accounts. Otherwise the stored index is used, or 0 if it was never
		// written; saveNewAccount never writes it, so the first account is the default until
		// setDefaultAccount is called.
		if (getAccountCount() == 0) return -1;
		return prefs().getInt("default_account", 0);
	}

	public void setDefaultAccount(int n) {
		// The index is stored even when the core lacks that account; the core's default changes
		// only when proxyConfig finds it.
		prefs().edit().putInt("default_account", n).apply();
		LinphoneProxyConfig cfg = proxyConfig(n);
		if (cfg != null) {
			core().setDefaultProxyConfig(cfg);
		}
	}

	public void setAccountConfigured(boolean configured) {
		prefs().edit().putBoolean("account_configured", configured).apply();
	}

	/** Puts every stored account (proxy config and credentials) into a fresh core. */
	void loadAccounts(LinphoneCore lc) {
		SharedPreferences p = prefs();
		int count = getAccountCount();
		for (int n = 0; n < count; n++) {
			// Each field is read with the same key that saveNewAccount wrote. The transport is
			// stored as an ordinal and indexes TransportType.values(), so the enum's order decides
			// which transport comes back.
			AccountBuilder builder = new AccountBuilder(lc)
					.setUsername(p.getString(key(n, "username"), null))
					.setPassword(p.getString(key(n, "password"), null))
					.setDomain(p.getString(key(n, "domain"), null))
					.setProxy(p.getString(key(n, "proxy"), null))
					.setTransport(LinphoneAddress.TransportType.values()[p.getInt(key(n, "transport"), 0)])
					.setRealm(p.getString(key(n, "realm"), null))
					.setExpires(p.getString(key(n, "expires"), null))
					.setOutboundProxyEnabled(p.getBoolean(key(n, "outbound_proxy"), false))
					.setContactParameters(p.getString(key(n, "contact_parameters"), null))
					.setAvpfEnabled(p.getBoolean(key(n, "avpf"), false))
					.setAvpfRrInterval(p.getInt(key(n, "avpf_rr_interval"), 0))
					.setQualityReportingEnabled(p.getBoolean(key(n, "quality_reporting"), false))
					.setQualityReportingCollector(p.getString(key(n, "quality_reporting_collector"), null))
					.setQualityReportingInterval(p.getInt(key(n, "quality_reporting_interval"), 0));
			// Set on the field directly because the builder has no setter for it; this overrides
			// the builder's default of true.
			builder.enabled = isAccountEnabled(n);
			// An account that fails is logged and skipped, and the loop goes on with the remaining
			// accounts.
			try {
				builder.addToCore();
			} catch (LinphoneCoreException e) {
				android.util.Log.e("LinphonePreferences", "Cannot restore account " + n + ": " + e);
			}
		}
		// The default is chosen only after all accounts are in. The bounds check covers a list
		// that is shorter than account_count because some accounts failed.
		LinphoneProxyConfig[] cfgs = lc.getProxyConfigList();
		int defaultIndex = getDefaultAccountIndex();
		if (defaultIndex >= 0 && defaultIndex < cfgs.length) {
			lc.setDefaultProxyConfig(cfgs[defaultIndex]);
		}
	}

	/** Collects a new SIP account's settings; saveNewAccount() stores it and adds it to the core. */
	public static class AccountBuilder {
		private final LinphoneCore lc;
		private String username;
		private String password;
		private String domain;
		private String proxy;
		/**
		 * UDP is the default; proxyUri adds a transport parameter only for TCP and TLS.
		 */
		private LinphoneAddress.TransportType transport = LinphoneAddress.TransportType.LinphoneTransportUdp;
		private String realm;
		/**
		 * Kept as text and parsed with Integer.parseInt in addToCore, so it must hold a decimal
		 * integer when it is not null.
		 */
		private String expires;
		private boolean outboundProxyEnabled;
		private String contactParameters;
		private boolean avpfEnabled;
		/**
		 * A value of 0 or less leaves the core's own RR interval in place, because addToCore sets
		 * it only when it is positive.
		 */
		private int avpfRrInterval;
		private boolean qualityReportingEnabled;
		private String qualityReportingCollector;
		private int qualityReportingInterval;
		/**
		 * True for new accounts; loadAccounts replaces it with the stored flag.
		 */
		private boolean enabled = true;

		public AccountBuilder(LinphoneCore lc) {
			this.lc = lc;
		}

		public AccountBuilder setUsername(String username) {
			this.username = username;
			return this;
		}

		public AccountBuilder setPassword(String password) {
			this.password = password;
			return this;
		}

		public AccountBuilder setDomain(String domain) {
			this.domain = domain;
			return this;
		}

		public AccountBuilder setProxy(String proxy) {
			this.proxy = proxy;
			return this;
		}

		public AccountBuilder setTransport(LinphoneAddress.TransportType transport) {
			this.transport = transport;
			return this;
		}

		public AccountBuilder setRealm(String realm) {
			this.realm = realm;
			return this;
		}

		public AccountBuilder setExpires(String expires) {
			this.expires = expires;
			return this;
		}

		public AccountBuilder setOutboundProxyEnabled(boolean enabled) {
			outboundProxyEnabled = enabled;
			return this;
		}

		public AccountBuilder setContactParameters(String contactParameters) {
			this.contactParameters = contactParameters;
			return this;
		}

		public AccountBuilder setAvpfEnabled(boolean enabled) {
			avpfEnabled = enabled;
			return this;
		}

		public AccountBuilder setAvpfRrInterval(int interval) {
			avpfRrInterval = interval;
			return this;
		}

		public AccountBuilder setQualityReportingEnabled(boolean enabled) {
			qualityReportingEnabled = enabled;
			return this;
		}

		public AccountBuilder setQualityReportingCollector(String collector) {
			qualityReportingCollector = collector;
			return this;
		}

		public AccountBuilder setQualityReportingInterval(int interval) {
			qualityReportingInterval = interval;
			return this;
		}

		/** The registrar URI: the proxy (or the domain) with the transport. */
		private String proxyUri() {
			// The proxy takes precedence over the domain. addToCore has already checked that
			// domain is non-null, so host is never null on that path.
			String host = proxy != null ? proxy : domain;
			// A value in angle brackets, or one that already names a transport, is passed through
			// unchanged so no second transport parameter is added.
			if (host.startsWith("<") || host.contains(";transport=")) {
				return host;
			}
			if (!host.startsWith("sip:")) {
				host = "sip:" + host;
			}
			// For example, with proxy null, domain "voip" and TCP, the result is
			// "sip:voip;transport=tcp"; with UDP it is "sip:voip".
			if (transport == LinphoneAddress.TransportType.LinphoneTransportTcp) {
				return host + ";transport=tcp";
			} else if (transport == LinphoneAddress.TransportType.LinphoneTransportTls) {
				return host + ";transport=tls";
			}
			return host;
		}

		/** Adds the account's credentials and proxy config to the core; they register at once. */
		void addToCore() throws LinphoneCoreException {
			// Checked before anything is created, so a missing user name or domain adds nothing to
			// the core and leaves storage untouched in saveNewAccount.
			if (username == null || domain == null) {
				throw new LinphoneCoreException("An account needs a user name and a domain");
			}
			LinphoneProxyConfig cfg = lc.createProxyConfig();
			// The identity is always built from username and domain, whatever the proxy is; for
			// user "u" and domain "d" it is "sip:u@d".
			cfg.setIdentity("sip:" + username + "@" + domain);
			cfg.setProxy(proxyUri());
			if (outboundProxyEnabled) {
				// With the outbound proxy on, requests are routed through the same URI that is
				// used as the registrar.
				cfg.setRoute(proxyUri());
			}
			if (realm != null) {
				cfg.setRealm(realm);
			}
			if (expires != null) {
				// This throws NumberFormatException when expires is not a decimal integer.
				cfg.setExpires(Integer.parseInt(expires));
			}
			if (contactParameters != null) {
				cfg.setContactUriParameters(contactParameters);
			}
			cfg.enableAvpf(avpfEnabled);
			if (avpfRrInterval > 0) {
				cfg.setAvpfRRInterval(avpfRrInterval);
			}
			cfg.enableQualityReporting(qualityReportingEnabled);
			// The collector and interval are passed on even when quality reporting is off, and a
			// null collector is passed as it is.
			cfg.setQualityReportingCollector(qualityReportingCollector);
			cfg.setQualityReportingInterval(qualityReportingInterval);
			cfg.enableRegister(enabled);

			// Credentials are made from the user name, password, realm and domain, with the two
			// remaining parameters left null.
			LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance().createAuthInfo(username, null, password, null, realm, domain);
			// The credentials are added before the proxy config, so they are already there when
			// the new config starts registering.
			lc.addAuthInfo(authInfo);
			lc.addProxyConfig(cfg);
		}

		/** Stores the account (as the last one, the default when it is the first) and adds it to the core. */
		public void saveNewAccount() throws LinphoneCoreException {
			// Added to the core before anything is written, so if it throws, nothing is stored and
			// account_count stays the same.
			addToCore();
			LinphonePreferences p = LinphonePreferences.instance();
			// The new account takes the next free index, which matches its place at the end of the
			// core list when the accounts are next loaded in order.
			int n = p.getAccountCount();
			SharedPreferences.Editor editor = p.prefs().edit()
					.putString(key(n, "username"), username)
					.putString(key(n, "password"), password)
					.putString(key(n, "domain"), domain)
					.putString(key(n, "proxy"), proxy)
					.putInt(key(n, "transport"), transport.ordinal())
					.putString(key(n, "realm"), realm)
					.putString(key(n, "expires"), expires)
					.putBoolean(key(n, "outbound_proxy"), outboundProxyEnabled)
					.putString(key(n, "contact_parameters"), contactParameters)
					.putBoolean(key(n, "avpf"), avpfEnabled)
					.putInt(key(n, "avpf_rr_interval"), avpfRrInterval)
					.putBoolean(key(n, "quality_reporting"), qualityReportingEnabled)
					.putString(key(n, "quality_reporting_collector"), qualityReportingCollector)
					.putInt(key(n, "quality_reporting_interval"), qualityReportingInterval)
					.putBoolean(key(n, "enabled"), enabled)
					.putInt("account_count", n + 1);
			// apply() updates the in-memory values at once and writes to disk later, so
			// getAccountCount immediately sees n + 1.
			editor.apply();
			// The first account becomes the core's default. Since default_account is not written
			// here, getDefaultAccountIndex also reports 0 for it.
			if (lc.getDefaultProxyConfig() == null && lc.getProxyConfigList().length > 0) {
				lc.setDefaultProxyConfig(lc.getProxyConfigList()[0]);
			}
		}
	}

	// ---- network and media

	public void setAudioPortRange(int min, int max) {
		// Both bounds are written together, which applyTo relies on when it checks only for the
		// minimum.
		prefs().edit().putInt("audio_port_min", min).putInt("audio_port_max", max).apply();
		if (core() != null) {
			core().setAudioPortRange(min, max);
		}
	}

	/** 0 none, 1 SRTP, 2 ZRTP, 3 DTLS. */
	public void setEncryption(int encryption) {
		prefs().edit().putInt("media_encryption", encryption).apply();
		if (core() != null) {
			// The stored int indexes MediaEncryption.values(), so it must lie within that enum's
			// range, both here and when applyTo reads it back.
			core().setMediaEncryption(LinphoneCore.MediaEncryption.values()[encryption]);
		}
	}

	public void setStunServer(String stun) {
		prefs().edit().putString("stun_server", stun).apply();
		if (core() != null) {
			core().setStunServer(stun);
		}
	}

	public void setIceEnabled(boolean enabled) {
		prefs().edit().putBoolean("ice", enabled).apply();
		if (core() != null) {
			// The policy is worked out again from the stored values, so turning ICE off falls back
			// to STUN when a STUN server is stored.
			core().setFirewallPolicy(firewallPolicy());
		}
	}

	private LinphoneCore.FirewallPolicy firewallPolicy() {
		// ICE takes precedence over STUN. For example, with ice false and a STUN server stored,
		// the result is UseStun; with neither, it is NoFirewall.
		if (prefs().getBoolean("ice", false)) return LinphoneCore.FirewallPolicy.UseIce;
		if (prefs().getString("stun_server", null) != null) return LinphoneCore.FirewallPolicy.UseStun;
		return LinphoneCore.FirewallPolicy.NoFirewall;
	}

	/** Applies the stored network and media settings to a fresh core. */
	void applyTo(LinphoneCore lc) {
		SharedPreferences p = prefs();
		// The port range is applied only if one was ever stored; otherwise the core keeps its own
		// range.
		if (p.contains("audio_port_min")) {
			lc.setAudioPortRange(p.getInt("audio_port_min", 0), p.getInt("audio_port_max", 0));
		}
		// With nothing stored, index 0 of MediaEncryption is used, and the echo canceller defaults
		// to on below.
		lc.setMediaEncryption(LinphoneCore.MediaEncryption.values()[p.getInt("media_encryption", 0)]);
		lc.setStunServer(p.getString("stun_server", null));
		lc.setFirewallPolicy(firewallPolicy());
		lc.enableEchoCancellation(p.getBoolean("echo_cancellation", true));
	}

	public void setEchoCancellation(boolean enabled) {
		prefs().edit().putBoolean("echo_cancellation", enabled).apply();
		if (core() != null) {
			core().enableEchoCancellation(enabled);
		}
	}

	/** Whether the echo canceller is to be calibrated after an account is set up. */
	public boolean isEchoCalibrationEnabled() {
		// Read-only here, so it stays false unless something else writes the key.
		return prefs().getBoolean("echo_calibration", false);
	}

	// ---- video (HistoryDetailActivity's video call)

	public void enableVideo(boolean enabled) {
		// The video flags below are only stored and are not pushed into the core by this class.
		prefs().edit().putBoolean("video_enabled", enabled).apply();
	}

	public boolean isVideoEnabled() {
		return prefs().getBoolean("video_enabled", false);
	}

	public void setInitiateVideoCall(boolean initiate) {
		prefs().edit().putBoolean("video_initiate_call", initiate).apply();
	}

	public boolean shouldInitiateVideoCall() {
		return prefs().getBoolean("video_initiate_call", false);
	}

	public void setAutomaticallyAcceptVideoRequests(boolean accept) {
		prefs().edit().putBoolean("video_automatically_accept", accept).apply();
	}

	public void setPreferredVideoSize(String size) {
		prefs().edit().putString("video_preferred_size", size).apply();
	}

	public void enableVideoPreview(boolean enabled) {
		prefs().edit().putBoolean("video_preview", enabled).apply();
	}

	// ---- push

	public void setPushToken(String token) {
		prefs().edit().putString("push_token", token).apply();
	}

	public String getPushToken() {
		return prefs().getString("push_token", null);
	}

	public boolean isPushNotificationEnabled() {
		// Push notifications count as enabled when the key was never written.
		return prefs().getBoolean("push_notification", true);
	}

	// ---- app state

	public void completeSetup() {
		prefs().edit().putBoolean("setup_complete", true).apply();
	}

	public boolean isDebugEnabled() {
		return prefs().getBoolean("debug", false);
	}

	public boolean isBackgroundModeEnabled() {
		// Background mode counts as enabled when the key was never written.
		return prefs().getBoolean("background_mode", true);
	}

	/** True the first time it is asked about a permission, false afterwards. */
	public boolean isFirstPermissionRequest(String permission) {
		String k = "permission_asked_" + permission;
		// On the first call for a permission the key is absent, so first is true and the key is
		// then set to true. Every later call reads true and returns false.
		boolean first = !prefs().getBoolean(k, false);
		if (first) {
			prefs().edit().putBoolean(k, true).apply();
		}
		return first;
	}

	public void setRingtonePermissionGranted(boolean granted) {
		prefs().edit().putBoolean("ringtone_permission", granted).apply();
	}

	public boolean isRingtonePermissionGranted() {
		return prefs().getBoolean("ringtone_permission", false);
	}

	public void setOverlayEnabled(boolean enabled) {
		prefs().edit().putBoolean("overlay", enabled).apply();
	}

	public String getExpirationNotificationTime() {
		// The default is the text "0", not null, so callers always get a string back.
		return prefs().getString("expiration_notification_time", "0");
	}

	public void setExpirationNotificationTime(String time) {
		prefs().edit().putString("expiration_notification_time", time).apply();
	}
}
