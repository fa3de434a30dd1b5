// Stand-in for the VoIP engine (org.linphone.core): the record of one finished call.
package org.linphone.core;

import java.text.DateFormat;
import java.util.Date;

public class LinphoneCallLog {
	public enum CallStatus {
		Success, Aborted, Missed, Declined
	}

	private final CallDirection direction;
	private final LinphoneAddress from;
	private final LinphoneAddress to;
	private final long timestamp;
	private final String callId;
	CallStatus status = CallStatus.Aborted;
	int duration;

	LinphoneCallLog(CallDirection direction, LinphoneAddress from, LinphoneAddress to, String callId) {
		this.direction = direction;
		this.from = from;
		this.to = to;
		this.callId = callId;
		this.timestamp = System.currentTimeMillis();
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public LinphoneAddress getTo() {
		return to;
	}

	public CallStatus getStatus() {
		return status;
	}

	/** Start of the call, in milliseconds since the epoch. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Talk time in seconds (0 when the call was never answered). */
	public int getCallDuration() {
		return duration;
	}

}
