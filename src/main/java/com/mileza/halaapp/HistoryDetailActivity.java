/*
 * Shows the call history for one contact or room. It reads intent extras, queries a local SQLite
 * History table, and turns each row into a Contact (type 3) or a CallLog (any other type). Rows
 * are grouped under date headers in a sectioned RecyclerView, with the contact's photo as the
 * backdrop when one exists. onCreate must create dbHelper before loadExtras and create the
 * sections list before loadCallHistory. The toolbar menu and the call layout open a call screen or
 * set Linphone video preferences before dialing.
 */
package com.mileza.halaapp;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mileza.halaapp.adapter.SimpleAdapter;
import com.mileza.halaapp.adapter.SimpleSectionedRecyclerViewAdapter;
import com.mileza.halaapp.database.SQliteHelper;
import com.mileza.halaapp.model.CallLog;
import com.mileza.halaapp.model.Contact;
import com.mileza.halaapp.ui.ContactImage;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as the click listener for the action layouts wired up in onCreate, so one onClick switch
 * handles them by view id.
 */
public class HistoryDetailActivity extends AppCompatActivity implements View.OnClickListener {
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    ActionBar actionBar;
    RecyclerView recyclerView;
    ImageView contactImage;

    TextView titleView;
    String title = "";
    /**
     * Stays empty when the type is 12, because loadExtras then fills roomId and sipUri instead.
     * loadCallHistory still binds this value to both placeholders of its History query.
     */
    String contactNo = "";
    String sipUri = "";
    String roomId = "";

    /**
     * Only four of these layouts get click listeners in onCreate. deleteLayout is only shown or
     * hidden in onCreateOptionsMenu.
     */
    LinearLayout callLayout,callOptionsLayout,detailsLayout,shareLayout, deleteLayout;
    /**
     * Taken from the "type" extra, defaulting to 0. The value 3 selects the Contact path in
     * loadCallHistory and the adapter, every other value selects the CallLog path, and 12 also
     * makes loadExtras read a room id.
     */
    int callType;

    SimpleAdapter adapter;
    /**
     * Filled by addDateSection while rows are read. Each Section pairs the item index where a
     * header goes with its label.
     */
    List<SimpleSectionedRecyclerViewAdapter.Section> sections;

    /**
     * Each load fills only one of these two lists, chosen by callType; the other stays empty.
     */
    ArrayList<Contact> contacts;
    ArrayList<CallLog> callLogs;
    String selfUid;
    /**
     * Set from the room's contact_id column for type 12, or from the HalaContacts table for type
     * 3. Used to load the photo and build the photo URI for a video call.
     */
    long contactRowId = 0;
    private SQLiteDatabase database = null;
    /**
     * Reused for both queries in loadCallHistory, each closed before the next is assigned.
     */
    Cursor cursor;
    private SQliteHelper dbHelper;
    /**
     * Device contacts id from the "contactID" extra. The default of -1 makes onCreate skip loading
     * the photo.
     */
    int contactId;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Requires dbHelper to be set already, because the type 12 path calls it. Long.parseLong
     * throws NumberFormatException when the stored contact_id is not numeric, and that propagates
     * out of onCreate.
     */
    public void loadExtras(){
        Log.e("TAG", "getExtras...");

        Intent callIntent = getIntent();
        callType = callIntent.getIntExtra("type",0);
        title = callIntent.getStringExtra("title");
        selfUid = LinphoneHelper.getUserId(getApplicationContext());

        Log.e("TAG", "type:" + callType + " name:" + title + " selfUID:" + selfUid);
        Log.e("TAG", "its type " + callType);

        if(callType == 12) {
            roomId = getIntent().getStringExtra("room_id");
            Log.e("TAG", "roomID:" + roomId);

            // The room id and own user id go to LinphoneHelper.cleanId, and its result is the key
            // for the room table lookup.
            sipUri = LinphoneHelper.cleanId(roomId,selfUid);
            contactRowId = Long.parseLong(dbHelper.getRoomColumnValue(sipUri,"contact_id"));

        } else {
            contactNo = getIntent().getStringExtra("contactNo");
        }
        contactId = getIntent().getIntExtra("contactID",-1);

        LinphoneHelper.log("CALLOG", "getExtras : " + getIntent().getExtras());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_details2);
        // Created before loadExtras, which may query it.
        dbHelper = new SQliteHelper(getApplicationContext());

        // The same preferences file is checked in onResume for the "finish_now" flag.
        prefs = this.getSharedPreferences("registerPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        loadExtras();

        toolbar = (Toolbar)findViewById(R.id.toolbar2);
        titleView = (TextView)findViewById(R.id.textView);
        collapsingToolbar = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar2);

        setSupportActionBar(toolbar);
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view2);
        contactImage = (ImageView) findViewById(R.id.backdrop2);

        actionBar = getSupportActionBar();
        // The title goes into the separate titleView instead of the action bar.
        actionBar.setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        titleView.setText(title);

        linphonePrefs = LinphonePreferences.instance();

        callLayout = (LinearLayout)findViewById(R.id.call_layout);
        callOptionsLayout = (LinearLayout)findViewById(R.id.video_layout);
        detailsLayout = (LinearLayout)findViewById(R.id.details_layout);
        shareLayout = (LinearLayout)findViewById(R.id.share_layout);
        deleteLayout = (LinearLayout)findViewById(R.id.delete_layout);

        callLayout.setOnClickListener(this);
        callOptionsLayout.setOnClickListener(this);
        detailsLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // Must exist before loadCallHistory, which clears it and adds headers to it.
        sections = new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();
        loadCallHistory();

        // The adapter gets null for whichever list the current type does not use.
        if(callType==3) {
            Log.e("TAG", "contacts list " + contacts.toString());
            adapter = new SimpleAdapter(HistoryDetailActivity.this,contacts,null,callType);
        } else {
            adapter = new SimpleAdapter(HistoryDetailActivity.this,null,callLogs,callType);
        }

        // The array is sized to the header count, so toArray fills it in place instead of
        // allocating another.
        SimpleSectionedRecyclerViewAdapter.Section[] sectionArray = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
        SimpleSectionedRecyclerViewAdapter sectionedAdapter = new SimpleSectionedRecyclerViewAdapter(this,
                R.layout.section,R.id.section_text, adapter);
        sectionedAdapter.setSections(sections.toArray(sectionArray));
        recyclerView.setAdapter(sectionedAdapter);

        // Both catch blocks only print the trace, so a missing contact or unreadable photo leaves
        // the layout's default backdrop.
        if(contactId != -1) {
            try {
                ContentResolver cr = getContentResolver();
                try {
                    // Returns null when the contact has no photo, which skips decoding.
                    InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
                    if (inputStream != null) {
                        Bitmap photo = BitmapFactory.decodeStream(inputStream);
                        contactImage.setImageBitmap(photo);
                        inputStream.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Runs after onCreate, so deleteLayout is already bound. Type 3 gets the menu with the
        // call action and hides delete; other types get no menu items but show delete.
        if(callType==3) {
            inflater.inflate(R.menu.menu_details, menu);
            deleteLayout.setVisibility(View.GONE);
        } else {
            deleteLayout.setVisibility(View.VISIBLE);
        }
        return true;
    }

    // Adds a date header section at the given position unless one with the same label already exists.
    public void addDateSection(int position, String callDate) {
        // callDate must be an epoch-millisecond string. Long.parseLong throws on anything else,
        // and the catch in loadCallHistory then stops the load. Example: rows dated today, today,
        // yesterday at indices 0, 1 and 2 give headers (0,"Today") and (2,"Yesterday").
        Calendar callCal = Calendar.getInstance();
        callCal.setTimeInMillis(Long.parseLong(callDate));
        String date = formatDateLabel(callCal);
        boolean found = false;
        Log.e("TAG", "date    " + date);
        // Matches the literal English labels. If the resource strings differ, the label falls to
        // the last branch, which still dedupes by the label itself.
        if (date.equalsIgnoreCase("Today")) {
            if(sections.size() != 0) {
                // A linear scan over existing headers. Since rows arrive newest first, the first
                // row with a label fixes where its header sits.
                for(int i=0;i<sections.size();i++) {
                    Log.e("TAG", "if for" + sections.get(i).getTitle() + "-" + formatDateLabel(callCal));
                    if (sections.get(i).getTitle().equals("Today")) {
                        found = true;
                    }
                }
                if(!found)
                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(position, "Today"));

            } else sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0,"Today"));
        } else if (date.equalsIgnoreCase("Yesterday")) {
            if(sections.size() != 0) {
                for(int i=0;i<sections.size();i++) {
                    Log.e("TAG", "else if for" + sections.get(i).getTitle() + "-" + formatDateLabel(callCal));
                    if (sections.get(i).getTitle().equals("Yesterday")) {
                        found = true;
                    }
                }
                if(!found)
                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(position, "Yesterday"));

            } else sections.add(new SimpleSectionedRecyclerViewAdapter.Section(position,"Yesterday"));

        } else {
            Log.e("TAG", "else");
            if(sections.size() != 0) {
                for(int i=0;i<sections.size();i++) {
                    Log.e("TAG", "else for" + sections.get(i).getTitle() + "-" + formatDateLabel(callCal));

                    if (sections.get(i).getTitle().equals(date)) {
                        found = true;
                        Log.e("TAG", "else nesed");
                    }
                }
                if(!found)
                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(position, date));

            } else sections.add(new SimpleSectionedRecyclerViewAdapter.Section(position,formatDateLabel(callCal)));
        }
    }

    /**
     * Opens the database file by name and matches rows whose displayName or contactNo equals
     * contactNo, newest ID first. Any exception, such as a missing table or column or a
     * non-numeric date, is logged. The lists then keep whatever rows were added before it.
     */
    public void loadCallHistory() {
        try {
            // Counts items added so far; it is the position passed to addDateSection, so a
            // header's index equals its first item's index.
            int i = 0;
            database = openOrCreateDatabase("ZutephoneContact.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
            cursor = database.rawQuery("select * from History where displayName = ? OR contactNo = ? order by ID DESC ",
                    new String[]{String.valueOf(contactNo), String.valueOf(contactNo)});
            Log.e("Cursor Object", DatabaseUtils.dumpCursorToString(cursor));

            Log.e("Count", "Detail getAllLogContacts  Count  : " + cursor.getCount());
            Log.e("Count", "Detail getAllLogContacts  Count type : " + callType);

            contacts = new ArrayList<Contact>();
            callLogs = new ArrayList<CallLog>();
            // Cleared so a repeated load does not duplicate headers.
            sections.clear();

            if (callType == 3) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String displayNameStr = cursor.getString(cursor.getColumnIndex("displayName"));
                        String sipUriStr = cursor.getString(cursor.getColumnIndex("sipUri"));
                        String contactIdStr =  cursor.getString(cursor.getColumnIndex("ID"));
                        String callStatusStr = cursor.getString(cursor.getColumnIndex("status"));
                        String callTimeStr = cursor.getString(cursor.getColumnIndex("callTime"));
                        String callDateStr = cursor.getString(cursor.getColumnIndex("callDate"));
                        String contactNoStr = cursor.getString(cursor.getColumnIndex("contactNo"));

                        // The header is registered before the item at the same index i is added.
                        addDateSection(i,callDateStr);

                        Calendar callCal = Calendar.getInstance();
                        callCal.setTimeInMillis(Long.parseLong(callDateStr));

                        // The displayed time comes from callDate, formatted as a 12-hour clock
                        // with an AM/PM marker.
                        contacts.add(new Contact(displayNameStr, sipUriStr, contactIdStr, callStatusStr, callTimeStr, formatTime(callCal,Long.parseLong(callDateStr)), contactNoStr));

                        // Parallel lists: index k of each one holds the k-th History row of this
                        // load.
                        contactNos.add(contactNoStr);
                        sipUris.add(sipUriStr);
                        displayNames.add(displayNameStr);
                        contactIds.add(contactIdStr);
                        callStatuses.add(callStatusStr);
                        callTimes.add(callTimeStr);
                        callDates.add(callDateStr);

                        cursor.moveToNext();
                        i++;
                    }
                }

                cursor.close();
                // Looks up the app's own contact row for this number. The loop keeps the last
                // matching row, so with two matches contactRowId takes the second one's value.
                cursor = database.rawQuery("select contact_id from HalaContacts where contactNo = ?",
                        new String[]{String.valueOf(contactNo)});
                Log.v("Cursor Object", DatabaseUtils.dumpCursorToString(cursor));
                if (cursor.moveToFirst()) {
                    do {
                        contactRowId = Long.parseLong(cursor.getString(0));
                    } while (cursor.moveToNext());
                }

                if (cursor != null) {
                    cursor.close();
                }
                database.close();

            } else {
                // The same History query is read here through the call-log columns.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        CallLog call = new CallLog();
                        call.setCallId(cursor.getString(cursor.getColumnIndex("callid")));
                        call.setCallStatus(cursor.getString(cursor.getColumnIndex("call_status")));
                        call.setFromUserId(cursor.getString(cursor.getColumnIndex("from_user_id")));
                        call.setToUserId(cursor.getString(cursor.getColumnIndex("to_user_id")));
                        call.setStartTime(cursor.getString(cursor.getColumnIndex("start_time")));
                        call.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
                        call.setRoomId(cursor.getString(cursor.getColumnIndex("room_id")));

                        // Direction comes from whether to_user_id is the own uid. The other
                        // party's uid then drives the name and number lookups.
                        if (call.getToUserId().equals(selfUid)) {
                            call.setCallDirection("Callincoming");
                            call.setUserName(dbHelper.getPhonebookName(call.getFromUserId()));

                            Cursor cr = dbHelper.queryMsisdnByUid(call.getFromUserId());
                            // A null value or empty result leaves the number unset. Values of four
                            // or more characters lose every "+", so "+123456" becomes "123456",
                            // while a shorter one such as "+12" becomes empty.
                            if (cr.moveToFirst() && cr.getString(0) != null) {
                                if (cr.getString(0).length() >= 4) {
                                    call.setUserNumber(cr.getString(0).replace("+", ""));
                                } else {
                                    call.setUserNumber("");
                                }
                            }
                            cr.close();

                        } else {
                            call.setCallDirection("Calloutgoing");
                            call.setUserName(dbHelper.getPhonebookName(call.getToUserId()));

                            Cursor cr = dbHelper.queryMsisdnByUid(call.getToUserId());
                            if (cr.moveToFirst() && cr.getString(0) != null) {
                                if (cr.getString(0).length() >= 4) {
                                    call.setUserNumber(cr.getString(0).replace("+", ""));
                                } else {
                                    call.setUserNumber("");
                                }
                            }
                            cr.close();
                        }

                        // Duration is stored in seconds; formatted as HH:mm:ss in UTC
                        int durationMillis = Integer.parseInt(cursor.getString(cursor.getColumnIndex("duration"))) * 1000;
                        // UTC keeps the epoch offset at zero, so 3725 seconds gives 3,725,000 ms
                        // and formats as "01:02:05". HH is the hour of day, so 90000 seconds shows
                        // as "01:00:00".
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.US);
                        df.setTimeZone(tz);
                        call.setDuration(df.format(new Date(durationMillis)));

                        callLogs.add(call);

                        // start_time, like callDate, must be an epoch-millisecond string for the
                        // header lookup.
                        addDateSection(i,cursor.getString(cursor.getColumnIndex("start_time")));
                        cursor.moveToNext();
                        i++;
                    }
                }

                cursor.close();
                database.close();
            }
        } catch (Exception e) {
            Log.e("Exception", "history_calllog is null ");
            e.printStackTrace();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String formatDateLabel(Calendar cal) {
        if (isToday(cal)) {
            return getString(R.string.date_section_today);
        } else if (isYesterday(cal)) {
            return getString(R.string.date_section_yesterday);
        }
        return new SimpleDateFormat(getResources().getString(R.string.date_service_format)).format(cal.getTime());
    }

    @SuppressLint("SimpleDateFormat")
    private String formatTime(Calendar cal,long callTime) {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm aa");

        return format.format(new Date(callTime));
    }

    private boolean isToday(Calendar date) {
        return isSameDay(date, Calendar.getInstance());
    }

    /**
     * Equal era, year and day of year count as the same day. A null argument gives false, and 31
     * December and 1 January differ by year.
     */
    private boolean isSameDay(Calendar date, Calendar today) {
        return date != null && today != null && date.get(Calendar.ERA) == today.get(Calendar.ERA) &&
                date.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * add(DATE, -1) rolls across months and years, so on 1 January "yesterday" is 31 December of
     * the previous year.
     */
    private boolean isYesterday(Calendar date) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        return isSameDay(date, yesterday);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.action_settings:
                intent = new Intent(this, ZutephoneCall.class);
                intent.putExtra("SipUri1", contactNo);
                startActivity(intent);

                final CharSequence[] items = {"Voice call","Video call"};
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (items[which].equals("Voice call")) {

                        } else if(items[which].equals("Video call")){
                            // The photo is loaded by contactRowId only to decide whether a photo
                            // URI is passed.
                            contactPhoto = new ContactImage(contactRowId).getPhoto(getBaseContext());
                            linphonePrefs.enableVideo(true);
                            linphonePrefs.setInitiateVideoCall(true);

                            linphonePrefs.setPreferredVideoSize("720p");
                            linphonePrefs.setInitiateVideoCall(true);
                            linphonePrefs.setAutomaticallyAcceptVideoRequests(true);
                            linphonePrefs.enableVideoPreview(true);

                            // Passes the contact's photo directory URI when a photo was found, and
                            // null otherwise.
                            LinphoneActivity.getInstance().setAddressGoToDialerAndCall(title,contactNo,contactPhoto == null ? null
                                    : Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactRowId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY));
                        }
                    }
                });
                ab.show();
                break;
            case android.R.id.home:
                // The back arrow set as the navigation icon in onCreate arrives here as
                // android.R.id.home.
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Assigned in onCreate and used by the video call branch of the options dialog.
     */
    private LinphonePreferences linphonePrefs;
    private Bitmap contactPhoto;

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.call_layout:
                intent = new Intent(this, ZutephoneCall.class);
                intent.putExtra("SipUri1", contactNo);
                startActivity(intent);
                break;

            case R.id.video_layout:
                final CharSequence[] items = {"Voice call","Video call"};
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (items[which].equals("Voice call")) {

                        } else if(items[which].equals("Video call")){

                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (prefs.getBoolean("finish_now", false) && getResources().getBoolean(R.bool.hide_menu_when_incoming_call_is_pending)) {
            finish();
        }
    }

    /**
     * Only the type 3 branch of loadCallHistory fills these, one entry per History row.
     */
    List<String> displayNames = new ArrayList<String>();
    List<String> sipUris = new ArrayList<String>();
    List<String> contactIds = new ArrayList<String>();
    List<String> callStatuses = new ArrayList<String>();
    List<String> callTimes = new ArrayList<String>();
    List<String> callDates = new ArrayList<String>();
    List<String> contactNos = new ArrayList<String>();
}
