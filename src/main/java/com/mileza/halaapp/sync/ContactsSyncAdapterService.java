/*
 * Runs a contacts sync adapter: the framework binds to this service, receives the binder of one
 * shared SyncAdapterImpl, and each sync run ends up in performSync. A run reads the device's phone
 * rows and compares each contact's highest row version with a baseline stored as map text in the
 * "register" preferences. It posts new or changed id,number pairs, and the ids of deleted
 * contacts, to server URLs taken from string resources. Rows the server returns go into a local
 * SQLite table, deleted contacts are removed from it, and EventContactSync events are posted on
 * the EventBus.
 */
package com.mileza.halaapp.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.mileza.halaapp.R;
import com.mileza.halaapp.event.EventContactSync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsSyncAdapterService extends Service {

    private static final String TAG = "Service";

    /**
     * Created on the first bind and kept in this static field for the life of the process, so
     * every later bind returns the same adapter binder.
     */
    private static SyncAdapterImpl syncAdapter = null;

    /**
     * Assigned at the start of each run that has a key; loadContactVersions reads through it, so
     * it must not be called before performSync sets it.
     */
    private static ContentResolver contentResolver = null;

    /**
     * Shared by the delete request and the upload request in performSync: each request stores its
     * reply body here, and the reading block that follows it consumes the stream and closes it.
     */
    private static InputStream responseStream = null;

    private static String sync1Marker = "sync1";

    private static String sync4Marker = "sync4";

    private static String dirtyMarker = "dirty";

    private static String contactIdColumn = "contact_id";


    public ContactsSyncAdapterService() {
        super();
    }

    /**
     * Forwards every sync request to the static performSync, passing the context it was built
     * with; the true given to the superclass asks the framework to initialize the adapter
     * automatically.
     */
    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {

        private Context context;

        public SyncAdapterImpl(Context context) {
            super(context, true);
            this.context = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras,
                                  String authority, ContentProviderClient provider,
                                  SyncResult syncResult) {
            ContactsSyncAdapterService.performSync(context, account, extras,
                    authority, provider, syncResult);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Builds the adapter on first use before handing out its binder.
        return getSyncAdapter().getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("Service", "ContactsSyncAdapterService called");
    }

    private SyncAdapterImpl getSyncAdapter() {
        if (syncAdapter == null)
            syncAdapter = new SyncAdapterImpl(this);
        return syncAdapter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens ZutephoneContact.db, creating it if needed, and deletes every HalaContacts row whose
     * contact_id equals the normalized id; for example, id "42" matches rows with contact_id '42'.
     * A sticky EventContactSync is then posted. Returns the number of rows removed, or 0 if the
     * delete throws.
     */
    private static int deleteContact(String id, Context context) {

        int i = 0;
        String dbName = "ZutephoneContact.db";
        SQLiteDatabase db = context.openOrCreateDatabase(dbName,
                SQLiteDatabase.CREATE_IF_NECESSARY, null);
        try {
            i = db.delete("HalaContacts", " contact_id = '"
                    + normalizeNumber(id) + "'", null);

            EventBus.getDefault().postSticky(new EventContactSync());
            Log.e("ERR", "Deleting contact " + i + ":" + normalizeNumber(id));
            db.close();
        } catch (Exception e) {
            Log.e("ERR", "ERROR while deleting contact");
            e.printStackTrace();
        }

        db.close();
        return i;
    }

    /**
     * Keeps only digits and the characters '+', '*' and '#'; for example, "+1 (555) 010-99"
     * becomes "+155501099". The walk runs from the end, so deleting a character never shifts an
     * index still to be visited. A null number throws, because the StringBuilder constructor needs
     * a string.
     */
    public static String normalizeNumber(String number) {
        StringBuilder sb = new StringBuilder(number);
        int len = sb.length();
        for (int i = len - 1; i >= 0; i--) {
            String chr = sb.substring(i, i + 1);
            if (!"0123456789+*#".contains(chr)) {
                sb.deleteCharAt(i);
            }
        }
        return sb.toString();
    }

    /**
     * Maps each contact id to a version taken from every phone row. The version column is parsed
     * as an integer, so a non-numeric value throws NumberFormatException, which reaches the
     * caller. The shared contentResolver must already be set.
     */
    private static HashMap<String, Integer> loadContactVersions() {
        HashMap<String, Integer> map = new HashMap<>();

        Cursor c = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            int version = Integer.parseInt(c.getString(c.getColumnIndex("version")));
            String id = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            // Phone rows are one per number, so for a contact with several numbers the highest
            // version of its rows is kept.
            map.put(id, map.containsKey(id) ? Math.max(map.get(id), version) : version);
        }
        c.close();
        return map;
    }

    // Parses the output of HashMap.toString(), e.g. "{1=3, 2=5}"
    private static HashMap<String, Integer> parseContactVersions(String text) {
        HashMap<String, Integer> map = new HashMap<>();

        int i;
        String key;
        // Strips the braces, e.g. "{1=3, 2=5}" becomes "1=3, 2=5", which splits into "1=3" and "
        // 2=5". Keys are trimmed for the space after each comma, and values need no trim. The
        // input must be non-null and must come from a map whose keys hold no ',' or '='. An empty
        // map, "{}", gives no pairs.
        text = text.substring(1, text.length() - 1);
        map.clear();
        String[] pairs = text.isEmpty() ? new String[0] : text.split(",");
        for (i = 0; i < pairs.length; i++) {
            String[] pair = pairs[i].split("=");
            key = pair[0].trim();
            map.put(key, Integer.valueOf(pair[1]));
        }
        return map;
    }

    /**
     * Each array element is read as text and split at the first comma only, so "7,+15550100" gives
     * id "7" and number "+15550100". A pair is inserted only when no row already has both that id
     * and that number, so a repeated reply adds no duplicates. After every element is handled, the
     * database is closed and a non-sticky EventContactSync is posted.
     */
    private static void insertContacts(Context context, JSONArray jsonArray) {
        String dbName = "ZutephoneContact.db";
        SQLiteDatabase db = context.openOrCreateDatabase(dbName,
                SQLiteDatabase.CREATE_IF_NECESSARY, null);
        for (int j = 0; j < jsonArray.length(); j++) {
            try {
                String[] params = jsonArray.get(j).toString().split(",",2);
                Cursor cursor = db.rawQuery("SELECT * FROM  HalaContacts where contact_id = ? AND contactNo = ?", params);
                if(cursor.getCount()==0){
                    db.execSQL("INSERT INTO HalaContacts (contact_id,contactNo) VALUES(?,?)",
                            new Object[]{params[0], params[1]});
                    Log.e("logs", "record inserted");
                }
                cursor.close();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.close();
        EventBus.getDefault().post(new EventContactSync());
    }

    /**
     * One sync run for the supplied or stored key: choose a baseline, pick rows to upload and ids
     * that have vanished, report the deletions, upload, and then commit versions on success. Any
     * exception that escapes these steps is caught at the end and counted as an I/O error.
     */
    @SuppressLint("UseSparseArrays")
    private static void performSync(Context context, Account account,
                                    Bundle extras, String authority, ContentProviderClient provider,
                                    SyncResult syncResult) {

        try {

            Log.e(TAG, "performSync called");

            final SharedPreferences pref1 = context.getSharedPreferences(
                    "register", Context.MODE_MULTI_PROCESS);
            final SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            pref.getString("MOB_NOS", "123");

            SharedPreferences.Editor pref1editor = pref1.edit();

            String unq_key;
            // Bundle.getBoolean returns false when the "reset" extra is absent, so a normal run
            // does not force a first sync.
            Boolean reset = extras.getBoolean("reset");
            // A key passed in the extras replaces the stored one and is saved at once, so later
            // runs without extras still use it. Otherwise the saved key is used, and with neither
            // the run only logs and ends.
            if (extras.getString("unq_key") != null) {
                unq_key = extras.getString("unq_key");
                pref1editor.putString("unq_key", unq_key);
                pref1editor.commit();
            } else {
                unq_key = pref1.getString("unq_key", null);
            }
            Log.e(TAG, "Sync Started with key : " + (unq_key != null ? "[hidden]" : null));

            if (unq_key != null) {

                contentResolver = context.getContentResolver();
                // Map from contact id to name and phone numbers
                HashMap<String, String> contactsMap = new HashMap<>();
                // Entries take the form "id,number", with the number normalized, one per phone row
                // chosen for upload.
                ArrayList<String> contactsToSend = new ArrayList<>();
                HashMap<String, Integer> contactVersions = new HashMap<>();
                // Versions of new or changed contacts, held back until the server confirms the
                // upload.
                HashMap<String, Integer> pendingVersions = new HashMap<>();
                final String SYNC_APP_URL = context.getResources().getString(R.string.sync_new_contact_url);

                // firstSync becomes true only after a confirmed first upload. A reset extra clears
                // it, and the cleared value is written by this editor's next commit.
                Boolean is_sync_done = pref1.getBoolean("firstSync", false);
                if (reset) {
                    pref1editor.putBoolean("firstSync", false);
                    // Since reset is true here, this sets is_sync_done to false.
                    is_sync_done = !reset;
                }
                String url = SYNC_APP_URL;

                // On a first sync the baseline is the device's current state, saved before the
                // upload, and every row is sent below.
                if (!is_sync_done) {
                    try {
                        contactVersions = loadContactVersions();
                        new JSONObject(contactVersions);
                        url = context.getResources().getString(R.string.sync_new_contact_url);
                        pref1editor.putString("contactsVersionList", contactVersions.toString());
                        pref1editor.commit();
                        Log.e("Sync", "Insert New No:" + contactVersions.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Later syncs use the update URL and the baseline text saved by earlier runs.
                    url = context.getResources().getString(R.string.sync_updated_contact_url);
                    //fetch old versions from preference
                    String versionList = pref1.getString("contactsVersionList", null);
                    contactVersions = parseContactVersions(versionList);
                    Log.e("Sync", "Update No:" + contactVersions.entrySet());

                }

                pendingVersions.clear();
                // Each contact's version now, compared whole so that every number of a changed
                // contact is resent, not only the rows that were edited.
                HashMap<String, Integer> currentVersions = loadContactVersions();
                Cursor c = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        null, null, null);

                ArrayList<String> user_perm_details;
                user_perm_details = new ArrayList();
                // Each phone row adds its number to the contact's entry in contactsMap and may add
                // an upload entry.
                while (c.moveToNext()) {
                    int version = Integer.parseInt(c.getString(c.getColumnIndex("version")));
                    String id = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                    if (contactsMap.get(id) != null) {
                        // For example, rows (id 5, "Ann", "+1 555") and (id 5, "Ann", "0123") give
                        // the entry "Ann:+1555:0123".
                        contactsMap.put(id, contactsMap.get(id).concat(":" + normalizeNumber(number)));
                    } else {
                        contactsMap.put(id, name + ":"
                                + normalizeNumber(number));
                    }
                    // On a first sync every row is sent. Later syncs send only ids missing from
                    // the stored versions or with a higher version, all numbers of such an id.
                    if (!is_sync_done) {
                        contactsToSend.add(id + "," + normalizeNumber(number));
                    } else {
                        // A contact absent from the baseline is new: every one of its rows is sent
                        // and its current version is queued.
                        if (contactVersions.get(id) == null) {
                            Log.e("New Contact Added -> ", "New Contact Added -> " + name + ",Version OLD" + version + ":" + id);
                            contactsToSend.add(id + "," + normalizeNumber(number));
                            pendingVersions.put(id, currentVersions.get(id));
                        } else if (contactVersions.get(id) < currentVersions.get(id)) {
                            Log.e("Contact", "Contact Updated -> Sync New version" + version + " old version" + contactVersions.get(id));
                            deleteContact(id, context);
                            contactsToSend.add(id + "," + normalizeNumber(number));
                            pendingVersions.put(id, currentVersions.get(id));
                        }

                    }

                }

                c.close();
                System.out.println("Map Key Start");
                Log.e("Sync", "contactsVersionList[Update/Insertion Check]:" + contactVersions.toString());

                // Comma-separated ids of contacts found deleted in this run.
                String contactIds = "";

                //compare all contact version in case of delete
                for (Map.Entry<String, Integer> entry : contactVersions.entrySet()) {
                    System.out.println("Contacts Key = " + entry.getKey() + ", Value = " + entry.getValue());
                    // A baseline id with no phone row now counts as deleted: its local rows are
                    // removed at once and it joins the list, so ids 4 and 9 give "4,9".
                    if (contactsMap.get(entry.getKey()) == null) {
                        deleteContact(entry.getKey(), context);
                        Log.e("Deleted Contact", "Contact Delete" + entry.getKey());
                        if (contactIds.length() == 0) {
                            contactIds = contactIds.concat(entry.getKey());
                        } else {
                            contactIds = contactIds.concat("," + entry.getKey());
                        }
                    }
                }
                // All deleted ids go in one form POST together with the key. The baseline drops
                // them only when the reply's error_code is "1"; otherwise they stay in it and are
                // found and reported again on the next run.
                if (contactIds.length() > 0) {
                    Log.e("SYNC", "Sync Total Contacts for Delete" + contactIds.length());
                    Log.e("SYNC", "Sync Total Contacts for Delete array" + contactIds);
                    final String CONTACT_DELETE_URL = context.getResources().getString(R.string.sync_delete_contact_url);
                    try {
                        // starting POST request to delete contact
                        DefaultHttpClient defaulthttpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(CONTACT_DELETE_URL);
                        List<NameValuePair> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new BasicNameValuePair("unique_key", unq_key));
                        nameValuePairs.add(new BasicNameValuePair("contact_id", contactIds));

                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        HttpResponse httpresponse = defaulthttpclient.execute(httppost);

                        HttpEntity httpentity = httpresponse.getEntity();
                        responseStream = httpentity.getContent();
                    } catch (UnsupportedEncodingException e2) {
                        e2.printStackTrace();
                    } catch (ClientProtocolException e2) {
                        e2.printStackTrace();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }

                    String json = null;
                    try {
                        // The reply is decoded as ISO-8859-1 and read line by line, with a newline
                        // added after each line.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        responseStream.close();
                        json = sb.toString();

                        Log.e("MSG", sb.toString());
                    } catch (Exception e) {
                        Log.e("Buffer Error", "Error converting result " + e.toString());
                    }

                    // try parse the string to a JSON object
                    try {
                        JSONObject jObj = new JSONObject(json);
                        Log.e("JSON Response", jObj.toString());

                        String error_code = jObj.getString("error_code");
                        if (error_code.equals("1")) {
                            // drop the deleted contacts from the stored version list
                            String[] contactIdList = contactIds.split(",");

                            for (int j = 0; j < contactIdList.length; j++) {
                                Log.e("ContactID", contactIdList[j]);
                                contactVersions.remove(contactIdList[j]);
                            }
                            pref1editor.putString("contactsVersionList", contactVersions.toString());
                            pref1editor.commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // The JSON array text of the "id,number" strings, such as ["5,+1555","5,0123"], is
                // sent with AppId "1" and the key. Nothing is posted when no row was picked.
                final JSONArray phoneArray = new JSONArray(contactsToSend);
                user_perm_details.clear();
                user_perm_details.add("1");
                user_perm_details.add(unq_key);
                user_perm_details.add(phoneArray.toString());
                if (phoneArray.length() > 0) {
                    Log.e("SYNC", "Sync First time SYnc - > " + !is_sync_done);
                    Log.e("SYNC", "Sync key  - > [hidden]");
                    Log.e("SYNC", "Sync Array to send - > " + phoneArray.toString());
                    Log.e("SYNC", "Sync Array size - > " + phoneArray.length());

                    try {
                        // starting POST request to the sync server
                        DefaultHttpClient defaulthttpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(url);
                        List<NameValuePair> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new BasicNameValuePair("AppId", user_perm_details.get(0).toString()));
                        nameValuePairs.add(new BasicNameValuePair("unique_key", user_perm_details.get(1).toString()));
                        nameValuePairs.add(new BasicNameValuePair("phone_no_list", user_perm_details.get(2).toString()));
                        Log.e("API", "Request:" + url);

                        // Only a first sync adds reset_sync=1 to the form.
                        if (!is_sync_done) {
                            nameValuePairs.add(new BasicNameValuePair("reset_sync", "1"));
                        }

                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        HttpResponse httpresponse = defaulthttpclient.execute(httppost);

                        HttpEntity httpentity = httpresponse.getEntity();
                        responseStream = httpentity.getContent();
                    } catch (UnsupportedEncodingException e2) {
                        e2.printStackTrace();
                    } catch (ClientProtocolException e2) {
                        e2.printStackTrace();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }

                    String json = null;
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        responseStream.close();
                        json = sb.toString();

                        Log.e("API", "Response:" + sb.toString());
                    } catch (Exception e) {
                        Log.e("Buffer Error", "Error converting result " + e.toString());
                    }

                    // try parse the string to a JSON object
                    JSONObject jObj = null;
                    try {
                        jObj = new JSONObject(json);
                        Log.e("JSON Response", "Sync Result" + jObj.toString());
                    } catch (JSONException e) {
                        Log.e("Error", "Error parsing data " + e.toString());
                    }

                    JSONArray jsonArray = null;
                    String error_code = "";

                    try {
                        // The reply must hold a "contact" array and an "error_code". If the array
                        // is missing, the lookup throws before error_code is read, so error_code
                        // stays empty and nothing below is saved.
                        jsonArray = jObj.getJSONArray("contact");
                        error_code = jObj.getString("error_code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only error_code "1" counts as success; any other value leaves the baseline
                    // and the firstSync flag as they were.
                    if (error_code.equals("1")) {

                        if (jsonArray != null) {
                            insertContacts(context, jsonArray);
                        }
                        Log.e("SYNC LOGS", "Sync Number of contacts Stored" + jsonArray.toString());
                        // New and raised versions are folded into the baseline and saved only now
                        // that the server has them, so a failed upload is sent again next sync.
                        for (Map.Entry<String, Integer> entry : pendingVersions.entrySet()) {
                            contactVersions.put(entry.getKey(), entry.getValue());
                        }
                        // Saved as HashMap.toString() text, the form that parseContactVersions
                        // reads back.
                        pref1editor.putString("contactsVersionList", contactVersions.toString());
                        pref1editor.commit();
                        // The flag is set only here, so a failed first upload is repeated as a
                        // full first sync.
                        if (!is_sync_done) {
                            pref1editor.putBoolean("firstSync", true);
                            pref1editor.commit();
                        }

                    }
                }
                Log.e("SYNC LOGS", "Sync Completed");

            } else {
                Log.e("SYNC LOGS", "Sync Error key is null");
            }
        } catch (Exception e) {
            // Any failure ends the run here and is reported, so the framework retries later.
            syncResult.stats.numIoExceptions++;
            Log.e("SYNC LOGS", "Sync  ERROR" + e.getMessage());
            e.printStackTrace();
        }
    }
}
