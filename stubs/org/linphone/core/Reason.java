// Stand-in for the VoIP engine (org.linphone.core): why a call or a registration failed.
package org.linphone.core;

public enum Reason {
	None, BadCredentials, Unauthorized, IOError, Declined, Busy, NotFound
}
