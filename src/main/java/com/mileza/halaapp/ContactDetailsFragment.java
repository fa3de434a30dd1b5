/*
 * Shows the contact passed as a serializable argument, and lists every phone number the contacts
 * provider holds under the same display name, so same-named contacts share one list. The numbers
 * list and its adapter are rebuilt together, which keeps click positions aligned. A click routes
 * by the ChatAddressOnly argument: either to the main activity's chat, or to ZutephoneCall with
 * the number as SipUri1.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact: photo, name and numbers. A number is called, or with "ChatAddressOnly" opens the
 * chat with it; the contact can be edited.
 */
public class ContactDetailsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ImageView photoView;
	private TextView nameView;
	private ListView numbersList;
	private LinphoneContact contact;
	/**
	 * Backs the adapter; it is only ever replaced as a whole in changeDisplayedContact, so
	 * positions stay valid until the next contact is shown.
	 */
	private List<String> numbers = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_contact_details, container, false);
		photoView = (ImageView) view.findViewById(R.id.contact_detail_photo);
		nameView = (TextView) view.findViewById(R.id.contact_detail_name);
		numbersList = (ListView) view.findViewById(R.id.contact_detail_numbers);
		numbersList.setOnItemClickListener(this);
		view.findViewById(R.id.contact_detail_edit).setOnClickListener(this);
		changeDisplayedContact((LinphoneContact) getArguments().getSerializable("Contact"));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().selectMenu(FragmentsAvailable.CONTACT_DETAIL);
		}
	}

	public void changeDisplayedContact(LinphoneContact newContact) {
		contact = newContact;
		nameView.setText(contact.getFullName());
		if (contact.getPhotoUri() != null) {
			photoView.setImageURI(contact.getPhotoUri());
		} else {
			photoView.setImageResource(R.drawable.unknown_person);
		}
		numbers = getNumbers(contact.getFullName());
		numbersList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, numbers));
	}

	/** The phone numbers of the contacts with this name. */
	private List<String> getNumbers(String name) {
		List<String> result = new ArrayList<String>();
		// Without the contacts read permission, or without a name, the list is empty and the
		// contact shows no numbers.
		if (name == null || !LinphoneHelper.isPermissionGranted(Manifest.permission.READ_CONTACTS, getActivity())) {
			return result;
		}
		// The name is matched exactly as a bound argument, and numbers come back as stored;
		// duplicates across entries are kept.
		Cursor c = getActivity().getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
				Phone.DISPLAY_NAME + " = ?", new String[]{name}, null);
		if (c != null) {
			while (c.moveToNext()) {
				result.add(c.getString(0));
			}
			c.close();
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getArguments().getBoolean("ChatAddressOnly", false)) {
			// The stored phone number is passed unchanged as the chat address.
			LinphoneActivity.getInstance().displayChat(numbers.get(position), null);
		} else {
			Intent intent = new Intent(getActivity(), ZutephoneCall.class);
			intent.putExtra("SipUri1", numbers.get(position));
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		LinphoneActivity.getInstance().editContact(contact);
	}
}
