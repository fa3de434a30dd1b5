/*
 * Static helpers over two stores. The contacts provider is read by id for a name, scanned row by
 * row for a number, and written with one batch that creates a raw contact and its data rows. The
 * local HalaContacts table is updated by addHalaContact and deleteHalaContact. Each opens and
 * closes its own SQliteHelper and posts an EventContactSync on the default EventBus so that lists
 * can reload. findContact links the two stores: the pair it returns is exactly what HalaContacts
 * stores.
 */
package com.mileza.halaapp;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import com.mileza.halaapp.database.SQliteHelper;
import com.mileza.halaapp.event.EventContactSync;
import com.mileza.halaapp.sync.ContactsSyncAdapterService;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Phone contacts (the contacts provider) and the app's list of them that use the app (the
 * HalaContacts table: contact_id, contactNo). A number matches a phone contact's number whatever
 * its formatting (PhoneNumberUtils.compare).
 */
public class ContactHelper {

    /** The phone contact's display name, or null when there is no such contact. */
    public static String getDisplayName(Context context, String contactId) {
        String name = null;
        // The id goes in as a bound argument, and only the first row is read.
        Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID + " = ?",
                new String[]{contactId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
            c.close();
        }
        return name;
    }

    /** Adds a phone contact holding the number as a mobile number, unless a contact already has it. */
    public static void addContact(Context context, String number) throws RemoteException, OperationApplicationException {
        // Uses the same formatting-insensitive match as findContact, so a number stored with
        // different formatting still counts as existing and blocks the insert.
        if (findContact(context, number) != null) {
            return;
        }
        insertContact(context, null, number);
    }

    /** Writes a raw contact holding the number as a mobile number, and the name unless it is null. */
    static void insertContact(Context context, String name, String number) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Null account type and name make this a device-local raw contact, not tied to any sync
        // account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        if (name != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build());
        }
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build());
        // If the batch fails it throws the declared exceptions to the caller.
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** Removes the phone contact that has the number. */
    public static void deleteContact(Context context, String number) {
        String[] contact = findContact(context, number);
        if (contact != null) {
            // Deletes by CONTACT_ID, which removes every raw contact of the aggregate contact
            // found, not only the one holding the number.
            context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contact[0]});
        }
    }

    /**
     * Stores the phone contact holding the number in HalaContacts, once, with the number as that
     * contact has it (as the sync stores it), and tells the lists.
     */
    public static void addHalaContact(Context context, String number) {
        String[] row = findContact(context, number);
        if (row == null) {
            return;
        }
        SQliteHelper helper = new SQliteHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // row holds the id and then the normalised number, in the order of the two placeholders;
        // the same array feeds the insert below.
        Cursor c = db.rawQuery("SELECT ID FROM HalaContacts WHERE contact_id = ? AND contactNo = ?", row);
        // A row is inserted only when that exact pair is absent, so repeated calls add nothing
        // more; the event is posted either way.
        if (c.getCount() == 0) {
            db.execSQL("INSERT INTO HalaContacts (contact_id,contactNo) VALUES(?,?)", row);
        }
        c.close();
        helper.close();
        EventBus.getDefault().post(new EventContactSync());
    }

    /** Removes the HalaContacts rows holding the number and tells the lists. */
    public static void deleteHalaContact(Context context, String number) {
        SQliteHelper helper = new SQliteHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Every stored number is read and compared in Java, because the argument may be formatted
        // differently from the normalised stored form.
        Cursor c = db.rawQuery("SELECT ID, contactNo FROM HalaContacts", null);
        while (c.moveToNext()) {
            if (c.getString(1) != null && PhoneNumberUtils.compare(c.getString(1), number)) {
                // Every matching row is deleted, not just the first, so a number stored under
                // several contact ids is removed for all of them.
                db.delete("HalaContacts", "ID = ?", new String[]{c.getString(0)});
            }
        }
        c.close();
        helper.close();
        // Posted even when no row matched.
        EventBus.getDefault().post(new EventContactSync());
    }

    /**
     * The first phone contact holding the number (formatting and country prefix aside, as
     * PhoneNumberUtils compares them): its id and that number with only digits and "+*#"; or null.
     */
    private static String[] findContact(Context context, String number) {
        String[] found = null;
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.NUMBER}, null, null, null);
        if (c != null) {
            while (found == null && c.moveToNext()) {
                if (c.getString(1) != null && PhoneNumberUtils.compare(c.getString(1), number)) {
                    // The id is the aggregate contact id of the matched row. The number is the
                    // provider's stored form passed through the sync adapter's normalizeNumber,
                    // not the caller's argument.
                    found = new String[]{c.getString(0), ContactsSyncAdapterService.normalizeNumber(c.getString(1))};
                }
            }
            c.close();
        }
        return found;
    }
}
