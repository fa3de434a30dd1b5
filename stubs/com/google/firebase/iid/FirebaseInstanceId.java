// Stand-in for the push service's device token (com.google.firebase.iid.FirebaseInstanceId):
// holds the token that whoever plays the push service hands over with setToken.
package com.google.firebase.iid;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private String token;

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/** The device token, or null while the push service has given none. */
	public String getToken() {
		// Never starts a token fetch when the token is null, unlike the library.
		return token;
	}

	/** The push service's side: gives this device a (new) token. */
	public void setToken(String token) {
		this.token = token;
	}
}
