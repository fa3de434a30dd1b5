/*
 * Lists every phone number of the device's contacts in name order, one row per number. A tapped
 * row opens the contact screen or, in edit mode, its editor. onResume reloads the rows each time
 * the fragment comes back, so contacts added elsewhere appear. The contacts field holds the same
 * list the adapter shows, which lets onItemClick map a position back to its row. The new-contact
 * button appears only in edit mode and passes the SIP address on to the add flow.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's contacts with their numbers. A contact opens its details, or with "EditOnClick" its
 * editor to add the given SIP address ("SipAddress") to it.
 */
public class ContactsListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView contactsList;
	private TextView noContact;
	/**
	 * Replaced together with the list adapter in onResume, so a list position indexes this list
	 * directly.
	 */
	private List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_contacts_list, container, false);
		contactsList = (ListView) view.findViewById(R.id.contacts_list);
		noContact = (TextView) view.findViewById(R.id.no_contact);
		contactsList.setOnItemClickListener(this);
		View newContact = view.findViewById(R.id.new_contact);
		newContact.setOnClickListener(this);
		// Missing arguments count as not editing, which hides the button.
		newContact.setVisibility(getArguments() != null && getArguments().getBoolean("EditOnClick", false) ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The menu highlight is updated only when LinphoneActivity reports an instance.
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().selectMenu(FragmentsAvailable.CONTACTS_LIST);
		}
		contacts = getContacts();
		contactsList.setAdapter(new SimpleAdapter(getActivity(), contacts, android.R.layout.simple_list_item_2,
				new String[]{"name", "number"}, new int[]{android.R.id.text1, android.R.id.text2}));
		// The empty-state text also shows when READ_CONTACTS is missing, since the query then
		// returns no rows.
		noContact.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** Name and number of each phone number of the contacts, by name; none without READ_CONTACTS. */
	private List<Map<String, String>> getContacts() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Also called before the view exists (tablet layout), so the activity is taken from LinphoneActivity
		LinphoneActivity activity = LinphoneActivity.getInstance();
		if (!LinphoneHelper.isPermissionGranted(Manifest.permission.READ_CONTACTS, activity)) {
			return rows;
		}
		Cursor c = activity.getContentResolver().query(Phone.CONTENT_URI,
				new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI, Phone.PHOTO_THUMBNAIL_URI}, null, null, Phone.DISPLAY_NAME + " ASC");
		// A null cursor gives an empty list, the same as having no contacts.
		if (c != null) {
			while (c.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("name", c.getString(0));
				row.put("number", c.getString(1));
				row.put("photo", c.getString(2));
				row.put("thumbnail", c.getString(3));
				rows.add(row);
			}
			c.close();
		}
		return rows;
	}

	private void openContact(Map<String, String> row) {
		LinphoneContact contact = new LinphoneContact(row.get("name"), row.get("photo"), row.get("thumbnail"));
		// Missing arguments behave as an empty Bundle: not editing, no SIP address and
		// ChatAddressOnly false.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		if (args.getBoolean("EditOnClick", false)) {
			LinphoneActivity.getInstance().editContact(contact, args.getString("SipAddress"));
		} else {
			LinphoneActivity.getInstance().displayContact(contact, args.getBoolean("ChatAddressOnly", false));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openContact(contacts.get(position));
	}

	@Override
	public void onClick(View v) {
		LinphoneActivity.getInstance().addContact(null, getArguments().getString("SipAddress"));
	}

	/** Shows the first contact beside the list (tablet layout), or an empty pane when there is none. */
	public void displayFirstContact() {
		// Queries afresh instead of reading the contacts field, which stays empty until this
		// fragment has resumed.
		List<Map<String, String>> all = getContacts();
		if (all.isEmpty()) {
			LinphoneActivity.getInstance().displayEmptyFragment();
		} else {
			openContact(all.get(0));
		}
	}
}
