// Stand-in for the VoIP engine (org.linphone.core): one call and its state. The state only changes
// through the core, which tells every listener.
package org.linphone.core;

public class LinphoneCall {
	public enum State {
		Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected,
		StreamsRunning, Refered, Error, CallEnd, CallReleased
	}

	private final CallDirection direction;
	private final LinphoneAddress remoteAddress;
	private final LinphoneCallLog callLog;
	private final LinphoneCallParams params;
	State state = State.Idle;
	Reason reason = Reason.None;
	long connectedAt;
	boolean answered;

	LinphoneCall(CallDirection direction, LinphoneAddress localAddress, LinphoneAddress remoteAddress, LinphoneCallParams params) {
		this.direction = direction;
		this.remoteAddress = remoteAddress;
		this.params = params;
		String callId = Long.toHexString(System.nanoTime());
		if (direction == CallDirection.Outgoing) {
			callLog = new LinphoneCallLog(direction, localAddress, remoteAddress, callId);
		} else {
			callLog = new LinphoneCallLog(direction, remoteAddress, localAddress, callId);
		}
	}

	public State getState() {
		return state;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public LinphoneCallLog getCallLog() {
		return callLog;
	}

	public LinphoneCallParams getCurrentParams() {
		return params;
	}

	/** Whether video is sent from the camera: the stand-in has no camera, so only if video was asked for. */
	public boolean cameraEnabled() {
		return params.getVideoEnabled();
	}

	/** Seconds since the call was answered, 0 before. */
	public int getDuration() {
		if (!answered) return 0;
		if (state == State.CallEnd || state == State.CallReleased || state == State.Error) {
			return callLog.getCallDuration();
		}
		return (int) ((System.currentTimeMillis() - connectedAt) / 1000);
	}
}
