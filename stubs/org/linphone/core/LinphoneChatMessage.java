// Stand-in for the VoIP engine (org.linphone.core): one text message of a chat room.
package org.linphone.core;

public class LinphoneChatMessage {
	public enum State {
		Idle, InProgress, Delivered, NotDelivered
	}

	private static int nextStorageId = 1;

	private final String text;
	private final LinphoneAddress from;
	private final LinphoneAddress to;
	private final boolean outgoing;
	private final int storageId;
	long time;
	boolean read;
	State state = State.Idle;

	LinphoneChatMessage(String text, LinphoneAddress from, LinphoneAddress to, boolean outgoing) {
		this.text = text;
		this.from = from;
		this.to = to;
		this.outgoing = outgoing;
		this.read = outgoing;
		this.time = System.currentTimeMillis();
		synchronized (LinphoneChatMessage.class) {
			this.storageId = nextStorageId++;
		}
	}

	public String getText() {
		return text;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public LinphoneAddress getTo() {
		return to;
	}

	/** The other party: the recipient of an outgoing message, the sender of an incoming one. */
	public LinphoneAddress getPeerAddress() {
		return outgoing ? to : from;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	/** Milliseconds since the epoch. */
	public long getTime() {
		return time;
	}

	public State getStatus() {
		return state;
	}

}
