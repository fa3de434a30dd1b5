/*
 * Looks up phone contacts in the ContactsContract provider in two ways. One turns a SIP address
 * into a contact's name and photos by matching its user part against stored phone numbers. The
 * other turns a picked contact Uri into something to dial. Both share a singleton's resolver
 * state, which the permission callbacks set or clear. While no result has been reported, the
 * resolver is taken lazily from the running LinphoneService if that service holds the permission.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

import org.linphone.core.LinphoneAddress;

/**
 * Finds the phone contact (ContactsContract) behind a SIP address or a contact Uri. Reads nothing
 * without READ_CONTACTS.
 */
public class ContactsManager {

	private static ContactsManager instance;

	private ContentResolver contentResolver;
	/**
	 * Once a denial sets this, the lazy lookup in getContentResolver stays off until a grant is
	 * reported.
	 */
	private boolean accessDenied;

	public static synchronized ContactsManager getInstance() {
		if (instance == null) {
			instance = new ContactsManager();
		}
		return instance;
	}

	public void onContactsPermissionGranted(Context context, ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
		accessDenied = false;
	}

	public void onContactsPermissionDenied(Context context, ContentResolver contentResolver) {
		this.contentResolver = null;
		accessDenied = true;
	}

	/** The resolver to read contacts with, or null while contacts may not be read. */
	private ContentResolver getContentResolver() {
		// Until the permission result is reported, the running service tells whether it is granted.
		if (contentResolver == null && !accessDenied && LinphoneService.isReady()
				&& LinphoneHelper.isPermissionGranted(Manifest.permission.READ_CONTACTS, LinphoneService.instance())) {
			contentResolver = LinphoneService.instance().getContentResolver();
		}
		return contentResolver;
	}

	/** The phone contact holding the address's user name as a phone number, or null. */
	public LinphoneContact findContactFromAddress(LinphoneAddress address) {
		ContentResolver cr = getContentResolver();
		if (address == null || address.getUserName() == null || cr == null) {
			return null;
		}
		String contactId = null;
		// Scans every phone row, and PhoneNumberUtils.compare matches numbers loosely rather than
		// by exact string, so differently formatted forms can match. The loop stops at the first
		// match, so when a number is duplicated the earliest row's contact wins.
		Cursor c = cr.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.NUMBER}, null, null, null);
		if (c != null) {
			while (contactId == null && c.moveToNext()) {
				if (c.getString(1) != null && PhoneNumberUtils.compare(c.getString(1), address.getUserName())) {
					contactId = c.getString(0);
				}
			}
			c.close();
		}
		if (contactId == null) {
			return null;
		}
		LinphoneContact contact = null;
		// A second query fetches the aggregate contact's name and photos by the id found. If that
		// contact is gone by then, the result is null.
		Cursor row = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
				ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null);
		if (row != null) {
			if (row.moveToFirst()) {
				contact = new LinphoneContact(row.getString(0), row.getString(1), row.getString(2));
			}
			row.close();
		}
		return contact;
	}

	/**
	 * What to dial for a contact Uri: for a data row (e.g. one phone number) its value, for a
	 * contact its SIP address or else its first phone number; null when there is none.
	 */
	public static String getAddressOrNumberForContact(ContentResolver cr, Uri contactUri) {
		String contactId = null;
		// With a null projection every column comes back, so the presence of a DATA1 column tells
		// a data-row Uri from a contact Uri.
		Cursor c = cr.query(contactUri, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				if (c.getColumnIndex(Data.DATA1) >= 0) {
					String value = c.getString(c.getColumnIndex(Data.DATA1));
					c.close();
					return value;
				}
				// For a contact Uri, the _ID column gives the id used in the Data query below.
				contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
			}
			c.close();
		}
		if (contactId == null) {
			return null;
		}
		String numberOrAddress = null;
		// Fetches the contact's SIP and phone rows together in the provider's order, so the loop
		// must look through all of them for a SIP address.
		Cursor d = cr.query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1},
				Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " IN (?, ?)",
				new String[]{contactId, SipAddress.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE}, null);
		if (d != null) {
			// A SIP address wins at once; otherwise the first phone number seen is kept. For
			// example, rows phone A, phone B, SIP S give S, while rows phone A, phone B give A.
			while (d.moveToNext()) {
				if (SipAddress.CONTENT_ITEM_TYPE.equals(d.getString(0))) {
					numberOrAddress = d.getString(1);
					break;
				}
				if (numberOrAddress == null) {
					numberOrAddress = d.getString(1);
				}
			}
			d.close();
		}
		return numberOrAddress;
	}
}
