/*
 * Shows the VoIP core's call logs as two-line rows, the other party's name over the direction and
 * date, and opens the chosen log's details. The logs array is refreshed on every resume and kept
 * alongside the adapter, so a tapped position picks the matching log. Names come from a phone
 * contact when the party's number matches one, and otherwise from the address itself. While the
 * core is not running, the list is simply empty.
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

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The core's call logs, newest first. A log opens its details.
 */
public class HistoryListFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView historyList;
	private TextView noHistory;
	/**
	 * In the same order as the adapter rows, which lets onItemClick index it by position.
	 */
	private LinphoneCallLog[] logs = new LinphoneCallLog[0];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_history_list, container, false);
		historyList = (ListView) view.findViewById(R.id.history_list);
		noHistory = (TextView) view.findViewById(R.id.no_history);
		historyList.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().selectMenu(FragmentsAvailable.HISTORY_LIST);
		}
		refresh();
	}

	private void refresh() {
		logs = getLogs();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (LinphoneCallLog log : logs) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", getDisplayName(getAddress(log)));
			row.put("info", getStatus(log) + " - " + DateFormat.getDateTimeInstance().format(new Date(log.getTimestamp())));
			rows.add(row);
		}
		historyList.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
				new String[]{"name", "info"}, new int[]{android.R.id.text1, android.R.id.text2}));
		noHistory.setVisibility(logs.length == 0 ? View.VISIBLE : View.GONE);
	}

	private static LinphoneCallLog[] getLogs() {
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		// When the core is unavailable, an empty array is returned, which shows the no-history
		// text.
		return core != null ? core.getCallLogs() : new LinphoneCallLog[0];
	}

	/** The other party of the call. */
	private static LinphoneAddress getAddress(LinphoneCallLog log) {
		// Outgoing calls use the callee, incoming ones the caller.
		return log.getDirection() == CallDirection.Outgoing ? log.getTo() : log.getFrom();
	}

	private static String getDisplayName(LinphoneAddress address) {
		LinphoneContact contact = ContactsManager.getInstance().findContactFromAddress(address);
		// Falls back to the address's own display form when no phone contact matches or contacts
		// cannot be read.
		return contact != null ? contact.getFullName() : LinphoneUtils.getAddressDisplayName(address.asString());
	}

	private String getStatus(LinphoneCallLog log) {
		// Direction is checked first, so only incoming calls can read as missed.
		if (log.getDirection() == CallDirection.Outgoing) {
			return getString(R.string.outgoing_call);
		} else if (log.getStatus() == LinphoneCallLog.CallStatus.Missed) {
			return getString(R.string.missed_call);
		}
		return getString(R.string.incoming_call);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LinphoneActivity.getInstance().displayHistoryDetail(getAddress(logs[position]).asStringUriOnly(), logs[position]);
	}

	/** Shows the newest log beside the list (tablet layout), or an empty pane when there is none. */
	public void displayFirstLog() {
		// Reads the core again rather than the logs field so this works before the fragment has
		// resumed. Index 0 is taken as the newest, matching the list's order.
		LinphoneCallLog[] all = getLogs();
		if (all.length > 0) {
			LinphoneActivity.getInstance().displayHistoryDetail(getAddress(all[0]).asStringUriOnly(), all[0]);
		} else {
			LinphoneActivity.getInstance().displayEmptyFragment();
		}
	}
}
