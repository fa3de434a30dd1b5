// Stand-in for the VoIP engine (org.linphone.core): makes cores, addresses and credentials, and
// holds the engine's logging switches.
package org.linphone.core;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

	private boolean debugEnabled;
	private boolean logCollectionEnabled;
	private String debugTag = "Linphone";

	public static LinphoneCoreFactory instance() {
		return INSTANCE;
	}

	/** A new core with the listener already added; it keeps its configuration in {@code context}'s storage. */
	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Object context) {
		LinphoneCore core = new LinphoneCore((android.content.Context) context);
		core.addListener(listener);
		return core;
	}

	public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
		return LinphoneAddress.parse(address);
	}

	public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
		return new LinphoneAddress(username, domain, displayName);
	}

	public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
		return new LinphoneAuthInfo(username, userid, passwd, ha1, realm, domain);
	}

	public void setDebugMode(boolean enable, String tag) {
		debugEnabled = enable;
		debugTag = tag;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public String getDebugTag() {
		return debugTag;
	}

	/**
	 * Only kept in a field nothing reads, while the real factory makes the engine write its logs
	 * to files.
	 */
	public void enableLogCollection(boolean enable) {
		logCollectionEnabled = enable;
	}

}
