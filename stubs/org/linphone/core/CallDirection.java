// Stand-in for the VoIP engine (org.linphone.core): the direction of a call. Its string form is
// what the app stores in the History table's status column ("Callincoming" / "Calloutgoing").
package org.linphone.core;

public class CallDirection {
	public static final CallDirection Incoming = new CallDirection("Callincoming");
	public static final CallDirection Outgoing = new CallDirection("Calloutgoing");

	private final String value;

	private CallDirection(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
