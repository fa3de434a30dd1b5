// Stand-in for the VoIP engine (org.linphone.core): the conversation with one peer, kept in memory.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneChatRoom {
	private final LinphoneCore core;
	private final LinphoneAddress peer;
	final List<LinphoneChatMessage> messages = new ArrayList<LinphoneChatMessage>();

	LinphoneChatRoom(LinphoneCore core, LinphoneAddress peer) {
		this.core = core;
		this.peer = peer;
	}

	public LinphoneAddress getPeerAddress() {
		return peer;
	}

	public LinphoneCore getCore() {
		return core;
	}

	/** All messages, oldest first. */
	public LinphoneChatMessage[] getHistory() {
		return messages.toArray(new LinphoneChatMessage[0]);
	}

	/** The last {@code limit} messages, oldest first (getHistory(1)[0] is the latest message). */
	public LinphoneChatMessage[] getHistory(int limit) {
		// A limit of 0 gives an empty array here, whereas liblinphone reads 0 as the whole
		// history.
		int n = Math.min(limit, messages.size());
		return messages.subList(messages.size() - n, messages.size()).toArray(new LinphoneChatMessage[0]);
	}

	public int getHistorySize() {
		return messages.size();
	}

	public int getUnreadMessagesCount() {
		int count = 0;
		for (LinphoneChatMessage m : messages) {
			if (!m.read) count++;
		}
		return count;
	}

	public void markAsRead() {
		for (LinphoneChatMessage m : messages) {
			m.read = true;
		}
	}

	public void deleteHistory() {
		messages.clear();
	}

	public LinphoneChatMessage createLinphoneChatMessage(String text) {
		return new LinphoneChatMessage(text, core.getLocalAddress(), peer, true);
	}

	/** Stores the message and hands it to the peer; with no network the hand-over always succeeds. */
	public void sendChatMessage(LinphoneChatMessage message) {
		message.time = System.currentTimeMillis();
		message.state = LinphoneChatMessage.State.InProgress;
		messages.add(message);
		message.state = LinphoneChatMessage.State.Delivered;
	}

	public void sendMessage(String text) {
		sendChatMessage(createLinphoneChatMessage(text));
	}
}
