// Stand-in for the push service's message (com.google.firebase.messaging.RemoteMessage): whoever
// plays the push service builds one and hands it to the app's FirebaseMessagingService.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}

		@Override
		public String toString() {
			return "Notification{body=" + body + "}";
		}
	}

	private final String from;
	private final Notification notification;
	private final Map<String, String> data;

	/** A message from {@code from}; {@code body} null makes a data-only message. */
	public RemoteMessage(String from, String body, Map<String, String> data) {
		this.from = from;
		this.notification = body == null ? null : new Notification(body);
		this.data = data == null ? new HashMap<String, String>() : new HashMap<String, String>(data);
	}

	public String getFrom() {
		return from;
	}

	public Notification getNotification() {
		return notification;
	}

	public Map<String, String> getData() {
		return Collections.unmodifiableMap(data);
	}
}
