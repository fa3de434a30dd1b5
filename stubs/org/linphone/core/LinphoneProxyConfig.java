// Stand-in for the VoIP engine (org.linphone.core): one SIP account's registration settings and
// its current registration state. Settings take effect at done() (after edit()).
package org.linphone.core;

public class LinphoneProxyConfig {
	LinphoneCore core;
	private String identity;
	private LinphoneAddress identityAddress;
	private String proxy;
	private String route;
	private String realm;
	private String contactParameters;
	private boolean registerEnabled = true;
	private int expires = 3600;
	private boolean avpfEnabled;
	private int avpfRRInterval = 5;
	private boolean qualityReportingEnabled;
	private String qualityReportingCollector;
	private int qualityReportingInterval;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
	Reason error = Reason.None;

	LinphoneProxyConfig(LinphoneCore core) {
		this.core = core;
	}

	public void setIdentity(String identity) throws LinphoneCoreException {
		identityAddress = LinphoneAddress.parse(identity);
		this.identity = identity;
	}

	public String getIdentity() {
		return identity;
	}

	public LinphoneAddress getAddress() {
		return identityAddress;
	}

	public String getDomain() {
		return identityAddress == null ? null : identityAddress.getDomain();
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getRealm() {
		return realm;
	}

	/** The registrar, e.g. "sip:domain:5060;transport=tcp" ("sip:" is added when missing). */
	public void setProxy(String proxyUri) throws LinphoneCoreException {
		String uri = proxyUri.trim();
		if (!uri.startsWith("<") && !uri.startsWith("sip")) {
			uri = "sip:" + uri;
		}
		// Parsed only to reject a malformed URI; the core never contacts this proxy, unlike the
		// real engine, which sends its registrations there.
		LinphoneAddress.parse(uri);
		proxy = uri;
	}

	public void setRoute(String routeUri) throws LinphoneCoreException {
		if (routeUri != null) {
			LinphoneAddress.parse(routeUri);
		}
		route = routeUri;
	}

	public void setContactUriParameters(String params) {
		contactParameters = params;
	}

	public String getContactUriParameters() {
		return contactParameters;
	}

	public void enableRegister(boolean enable) {
		registerEnabled = enable;
	}

	public boolean registerEnabled() {
		return registerEnabled;
	}

	/**
	 * Stored but never read, so a registration here never expires, while the real engine sends
	 * this value with each registration and refreshes it before it runs out.
	 */
	public void setExpires(int seconds) {
		expires = seconds;
	}

	public void enableAvpf(boolean enable) {
		avpfEnabled = enable;
	}

	public boolean avpfEnabled() {
		return avpfEnabled;
	}

	public void setAvpfRRInterval(int seconds) {
		avpfRRInterval = seconds;
	}

	public void enableQualityReporting(boolean enable) {
		qualityReportingEnabled = enable;
	}

	public boolean qualityReportingEnabled() {
		return qualityReportingEnabled;
	}

	public void setQualityReportingCollector(String collector) {
		qualityReportingCollector = collector;
	}

	public void setQualityReportingInterval(int seconds) {
		qualityReportingInterval = seconds;
	}

	public LinphoneCore.RegistrationState getState() {
		return state;
	}

	public boolean isRegistered() {
		return state == LinphoneCore.RegistrationState.RegistrationOk;
	}

	public Reason getError() {
		return error;
	}

	/** Starts editing: changes made until done() are applied together. */
	public LinphoneProxyConfig edit() {
		return this;
	}

	/** Applies the edits: the core registers (or unregisters) this account again. */
	public void done() {
		if (core != null && core.hasProxyConfig(this)) {
			core.register(this);
		}
	}
}
