// Stand-in for the VoIP engine (org.linphone.core): the engine's checked exception.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
	public LinphoneCoreException() {
	}

	public LinphoneCoreException(String detailMessage) {
		super(detailMessage);
	}
}
