// Stand-in for the VoIP engine (org.linphone.core): credentials for one account.
package org.linphone.core;

public class LinphoneAuthInfo {
	private String username;
	private String userId;
	private String password;
	private String ha1;
	private String realm;
	private String domain;

	LinphoneAuthInfo(String username, String userId, String password, String ha1, String realm, String domain) {
		this.username = username;
		this.userId = userId;
		this.password = password;
		this.ha1 = ha1;
		this.realm = realm;
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHa1() {
		return ha1;
	}

	public String getRealm() {
		return realm;
	}

	public String getDomain() {
		return domain;
	}

	/** Whether these credentials answer a challenge for the user in the realm/domain (null matches any). */
	boolean matches(String username, String realm, String domain) {
		if (username != null && !username.equals(this.username)) return false;
		if (realm != null && this.realm != null && !realm.equals(this.realm)) return false;
		if (domain != null && this.domain != null && !domain.equals(this.domain)) return false;
		return true;
	}
}
