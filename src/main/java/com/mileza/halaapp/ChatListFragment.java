/*
 * Takes the ordered address list from the main activity on every resume and after each delete. It
 * builds one two-line row per address from that address's chat room: the display name with any
 * unread count, and the last message text. sipUris keeps the same order as the rows, so a row
 * position indexes it directly for opening or deleting.
 */
package com.mileza.halaapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversations, newest first, each with its last message. A tap opens it, a long press
 * deletes its history.
 */
public class ChatListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListView chatList;
	private TextView noChat;
	/**
	 * Replaced on each refresh; positions from the list widget match only the list from the last
	 * refresh.
	 */
	private List<String> sipUris = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_chat_list, container, false);
		chatList = (ListView) view.findViewById(R.id.chat_list);
		noChat = (TextView) view.findViewById(R.id.no_chat);
		chatList.setOnItemClickListener(this);
		chatList.setOnItemLongClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().selectMenu(FragmentsAvailable.CHAT_LIST);
		}
		refresh();
	}

	public void refresh() {
		sipUris = LinphoneActivity.getInstance().getChatList();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String sipUri : sipUris) {
			LinphoneChatRoom room = LinphoneManager.getCore().getOrCreateChatRoom(sipUri);
			// History capped at one message, the newest; an empty room gives an empty second line.
			LinphoneChatMessage[] last = room.getHistory(1);
			Map<String, String> row = new HashMap<String, String>();
			int unread = room.getUnreadMessagesCount();
			// For example, two unread messages append " (2)" after the name, and zero adds
			// nothing.
			row.put("name", LinphoneUtils.getAddressDisplayName(sipUri) + (unread > 0 ? " (" + unread + ")" : ""));
			row.put("message", last.length > 0 ? last[0].getText() : "");
			rows.add(row);
		}
		chatList.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
				new String[]{"name", "message"}, new int[]{android.R.id.text1, android.R.id.text2}));
		noChat.setVisibility(sipUris.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LinphoneActivity.getInstance().displayChat(sipUris.get(position), null);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The address is removed through the main activity, and the missed-chat counter is
		// recomputed before the list is rebuilt from the updated list.
		LinphoneActivity.getInstance().removeFromChatList(sipUris.get(position));
		LinphoneActivity.getInstance().updateMissedChatCount();
		refresh();
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	/** Opens the newest conversation beside the list (tablet layout), or an empty pane when there is none. */
	public void displayFirstChat() {
		List<String> all = LinphoneActivity.getInstance().getChatList();
		if (all.isEmpty()) {
			LinphoneActivity.getInstance().displayEmptyFragment();
		} else {
			LinphoneActivity.getInstance().displayChat(all.get(0), null);
		}
	}
}
