/*
 * Shows one call record and lets the user call its number back or add it to the contacts. The view
 * is filled from the arguments at creation, and changeDisplayedHistory can refill it later without
 * recreating the fragment. That method also stores the address, name and resolved number that both
 * buttons use. The number is the "CallNo" argument when the shown address matches the one the
 * fragment was created with; otherwise it is the address's user part.
 */
package com.mileza.halaapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;

import java.text.DateFormat;
import java.util.Date;

/**
 * One call of the history: who, how it went, how long and when. The number can be called back or
 * added to the contacts.
 */
public class HistoryDetailFragment extends Fragment implements View.OnClickListener {
	private ImageView photoView;
	private TextView nameView, numberView, statusView, timeView, dateView;
	private Button addContactButton;
	/**
	 * Set by changeDisplayedHistory and read by the click handler.
	 */
	private String sipUri, displayName, number;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_history_detail, container, false);
		photoView = (ImageView) view.findViewById(R.id.history_detail_photo);
		nameView = (TextView) view.findViewById(R.id.history_detail_name);
		numberView = (TextView) view.findViewById(R.id.history_detail_number);
		statusView = (TextView) view.findViewById(R.id.history_detail_status);
		timeView = (TextView) view.findViewById(R.id.history_detail_time);
		dateView = (TextView) view.findViewById(R.id.history_detail_date);
		view.findViewById(R.id.history_detail_call).setOnClickListener(this);
		addContactButton = (Button) view.findViewById(R.id.history_detail_add_contact);
		addContactButton.setOnClickListener(this);

		Bundle args = getArguments();
		if (args != null) {
			// Known contacts (their id comes with the dialer's history) need no adding
			addContactButton.setVisibility(args.getLong("added", -1) > 0 ? View.GONE : View.VISIBLE);
			changeDisplayedHistory(args.getString("SipUri"), args.getString("DisplayName"), args.getString("PictureUri"),
					args.getString("CallStatus"), args.getString("CallTime"), args.getString("CallDate"));
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().selectMenu(FragmentsAvailable.HISTORY_DETAIL);
		}
	}

	public void changeDisplayedHistory(String sipUri, String displayName, String pictureUri, String status, String callTime, String callDate) {
		this.sipUri = sipUri;
		this.displayName = displayName;
		// Comparing with the creation arguments keeps a stale "CallNo" off a different log loaded
		// later. For example, args sip:a@x with CallNo 555 show 555, but a later call for sip:b@x
		// shows b's user part.
		Bundle args = getArguments();
		// The dialer's history gives the number dialled; otherwise it is the address's user part
		number = args != null && sipUri.equals(args.getString("SipUri")) && args.getString("CallNo") != null
				? args.getString("CallNo") : getUserName(sipUri);
		// With no display name, the resolved number is shown as the name.
		nameView.setText(displayName != null ? displayName : number);
		numberView.setText(number);
		statusView.setText(status);
		timeView.setText(callTime);
		dateView.setText(formatDate(callDate));
		if (pictureUri != null) {
			photoView.setImageURI(Uri.parse(pictureUri));
		} else {
			photoView.setImageResource(R.drawable.unknown_person);
		}
	}

	/** The user part of the SIP address: the number that was called. */
	private static String getUserName(String sipUri) {
		try {
			// An address the core cannot parse is shown and dialled exactly as given.
			return LinphoneCoreFactory.instance().createLinphoneAddress(sipUri).getUserName();
		} catch (LinphoneCoreException e) {
			return sipUri;
		}
	}

	/** The date is given in milliseconds since the epoch. */
	private static String formatDate(String callDate) {
		try {
			// A date string that is not a number is shown unchanged; otherwise the device locale's
			// default date and time style is used.
			return DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(callDate)));
		} catch (NumberFormatException e) {
			return callDate;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.history_detail_call) {
			// The callback goes through ZutephoneCall with the resolved number, not the full SIP
			// address.
			Intent intent = new Intent(getActivity(), ZutephoneCall.class);
			intent.putExtra("SipUri1", number);
			startActivity(intent);
		} else if (v.getId() == R.id.history_detail_add_contact) {
			LinphoneActivity.getInstance().addContact(displayName, number);
		}
	}
}
