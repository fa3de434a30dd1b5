/*
 * Fills in a name and a number from the optional arguments. On save it writes them to the contacts
 * provider through ContactHelper.insertContact, and the same click handler also serves Cancel. A
 * successful save and Cancel both pop the back stack. A missing field or a failed insert keeps the
 * editor open and shows a toast.
 */
package com.mileza.halaapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Name and number of a contact to save in the phone's contacts: a new one, or "Contact" getting
 * another number ("NewSipAdress").
 */
public class ContactEditorFragment extends Fragment implements View.OnClickListener {
	private EditText nameField, numberField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_contact_editor, container, false);
		nameField = (EditText) view.findViewById(R.id.contact_editor_name);
		numberField = (EditText) view.findViewById(R.id.contact_editor_number);
		view.findViewById(R.id.contact_editor_save).setOnClickListener(this);
		view.findViewById(R.id.contact_editor_cancel).setOnClickListener(this);

		Bundle args = getArguments();
		// Without arguments both fields start empty; a contact without "NewSipAdress" gets only
		// its name filled in.
		if (args != null) {
			LinphoneContact contact = (LinphoneContact) args.getSerializable("Contact");
			if (contact != null) {
				nameField.setText(contact.getFullName());
			}
			numberField.setText(args.getString("NewSipAdress"));
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().selectMenu(FragmentsAvailable.CONTACT_EDITOR);
		}
	}

	@Override
	public void onClick(View v) {
		// Any other view, which here is Cancel, skips straight to popping the back stack.
		if (v.getId() == R.id.contact_editor_save) {
			String name = nameField.getText().toString().trim();
			String number = numberField.getText().toString().trim();
			if (name.isEmpty() || number.isEmpty()) {
				Toast.makeText(getActivity(), R.string.main_contact_editor_missing, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// The phone joins it to an existing contact of the same name, so that contact gets the number.
				ContactHelper.insertContact(getActivity(), name, number);
				Toast.makeText(getActivity(), R.string.main_contact_editor_saved, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), R.string.main_contact_editor_failed, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		getFragmentManager().popBackStack();
	}
}
