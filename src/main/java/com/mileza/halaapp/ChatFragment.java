/*
 * Keeps one chat room's address in sipUri, normalised through the core's chat room. The whole
 * history is redrawn from the core when the address is set, on resume, after a send, and when a
 * message for that address arrives. The core listener is added in onResume and removed in onPause,
 * so messages that arrive while paused are shown and marked read at the next resume. With no
 * address, the typed-address field is shown and the first send switches the fragment to the room
 * it created.
 */
package com.mileza.halaapp;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation ("SipUri"; without it the address is typed, as when sharing a text): its
 * messages and a field, filled with "messageDraft", to send through the core's chat room.
 */
public class ChatFragment extends Fragment implements View.OnClickListener {
	private TextView nameView;
	private ImageView photoView;
	private EditText addressField, messageField;
	private ListView messagesList;
	private String sipUri;
	/**
	 * Created once in onCreateView; the same object is added and removed so that removeListener
	 * finds it.
	 */
	private LinphoneCoreListenerBase listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_chat, container, false);
		nameView = (TextView) view.findViewById(R.id.chat_name);
		photoView = (ImageView) view.findViewById(R.id.chat_photo);
		addressField = (EditText) view.findViewById(R.id.chat_address);
		messageField = (EditText) view.findViewById(R.id.chat_message);
		messagesList = (ListView) view.findViewById(R.id.chat_messages);
		view.findViewById(R.id.chat_send).setOnClickListener(this);

		listener = new LinphoneCoreListenerBase() {
			@Override
			public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
				// Compared against the normalised sipUri, which is why changeDisplayedChat stores
				// the room's address rather than its argument.
				if (sipUri != null && cr.getPeerAddress().asStringUriOnly().equals(sipUri)) {
					showMessages();
				}
			}
		};

		Bundle args = getArguments();
		changeDisplayedChat(args.getString("SipUri"), args.getString("DisplayName"), args.getString("PictureUri"), args.getString("messageDraft"));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().selectMenu(FragmentsAvailable.CHAT);
		}
		LinphoneManager.getCore().addListener(listener);
		showMessages();
	}

	@Override
	public void onPause() {
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (core != null) {
			core.removeListener(listener);
		}
		super.onPause();
	}

	public void changeDisplayedChat(String newSipUri, String displayName, String pictureUri, String messageDraft) {
		// A null address, or one the core cannot turn into a room, leaves sipUri null and falls
		// back to the new-chat state with the address field.
		LinphoneChatRoom room = newSipUri != null ? LinphoneManager.getCore().getOrCreateChatRoom(newSipUri) : null;
		// The room's address is the one getChatList and the core listener give
		sipUri = room != null ? room.getPeerAddress().asStringUriOnly() : null;
		addressField.setVisibility(sipUri == null ? View.VISIBLE : View.GONE);
		// Name priority: the given display name, then one derived from the address, then the
		// new-chat label.
		nameView.setText(displayName != null ? displayName : sipUri != null ? LinphoneUtils.getAddressDisplayName(sipUri) : getString(R.string.main_chat_new));
		if (pictureUri != null) {
			photoView.setImageURI(Uri.parse(pictureUri));
		} else {
			photoView.setImageResource(R.drawable.unknown_person);
		}
		// A null draft clears the field.
		messageField.setText(messageDraft);
		showMessages();
	}

	/** The conversation's messages, oldest first; showing them marks them read. */
	private void showMessages() {
		List<String> lines = new ArrayList<String>();
		if (sipUri != null) {
			LinphoneChatRoom room = LinphoneManager.getCore().getOrCreateChatRoom(sipUri);
			for (LinphoneChatMessage message : room.getHistory()) {
				lines.add(getString(message.isOutgoing() ? R.string.main_chat_me : R.string.main_chat_them, message.getText()));
			}
			// Every redraw marks the room read and updates the main activity's unread counter, so
			// a resumed conversation keeps its unread count at zero.
			room.markAsRead();
			if (LinphoneActivity.isInstantiated()) {
				LinphoneActivity.getInstance().updateMissedChatCount();
			}
		}
		messagesList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
		// Scrolls to the newest line; with no lines the position passed is -1.
		messagesList.setSelection(lines.size() - 1);
	}

	@Override
	public void onClick(View v) {
		String text = messageField.getText().toString();
		String to = sipUri != null ? sipUri : addressField.getText().toString().trim();
		// The room is checked before the text, so an unusable address shows the bad-address toast
		// even when the message is empty.
		LinphoneChatRoom room = LinphoneManager.getCore().getOrCreateChatRoom(to);
		if (room == null) {
			Toast.makeText(getActivity(), R.string.main_chat_bad_address, Toast.LENGTH_SHORT).show();
			return;
		}
		if (text.trim().isEmpty()) {
			return;
		}
		room.sendMessage(text);
		messageField.setText("");
		// For a new chat, the room's normalised address becomes sipUri, which hides the address
		// field. The null draft clears the message field again.
		if (sipUri == null) {
			changeDisplayedChat(room.getPeerAddress().asStringUriOnly(), null, null, null);
		} else {
			showMessages();
		}
		// sipUri is read after the switch above, so a new chat reports its new room's address
		// rather than null.
		LinphoneActivity.getInstance().onMessageSent(text, sipUri);
	}
}
