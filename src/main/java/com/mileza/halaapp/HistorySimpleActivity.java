/*
 * Shows the call history kept in the History table of a local SQLite database as a list grouped
 * under date headers. onCreate starts LoadHistoryTask, whose background step runs loadCallLogs to
 * refill callLogs and sections together, and whose result step builds a CallLogsAdapter wrapped in
 * a SimpleSectionedRecyclerViewAdapter and attaches the click listeners. Row clicks start a call
 * or open a detail screen. Long clicks open a small dialog to copy a number, delete one entry or
 * delete all, and the delete actions reload the list afterwards. Positions from the sectioned
 * adapter are converted to callLogs indices before any row is read.
 */
package com.mileza.halaapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.mileza.halaapp.adapter.CallLogsAdapter;
import com.mileza.halaapp.adapter.SimpleSectionedRecyclerViewAdapter;
import com.mileza.halaapp.database.SQliteHelper;
import com.mileza.halaapp.model.CallLog;
import com.mileza.halaapp.ui.RevtalkTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistorySimpleActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    private RevtalkTextView emptyView;
    private CallLogsAdapter callLogsAdapter;
    private Bitmap deleteAllIcon, deleteIcon, copyIcon;
    private boolean deleteMode;
    private String userId;
    private List<CallLog> callLogs;
    /**
     * Each database method opens its own handle into this field and closes it, so the field holds
     * only the most recent handle.
     */
    private SQLiteDatabase database = null;
    /**
     * Shared by loadCallLogs and updateEmptyState, which each assign and close it in turn.
     */
    private Cursor cursor;
    private Cursor secondaryCursor;
    private Cursor tertiaryCursor;
    /**
     * Wraps callLogsAdapter with header rows, so its positions are passed through
     * sectionedPositionToPosition before they index callLogs.
     */
    SimpleSectionedRecyclerViewAdapter adapter;
    /**
     * Rebuilt by addDateSection during every loadCallLogs, one entry per distinct date title,
     * created with the callLogs index of the first row carrying that title.
     */
    List<SimpleSectionedRecyclerViewAdapter.Section> sections;
    private SQliteHelper dbHelper;
    /**
     * Sized to sections in showResults so that toArray fills it exactly.
     */
    SimpleSectionedRecyclerViewAdapter.Section[] sectionArray;
    /**
     * The registerPref file, from which onResume reads and resets the finish_now flag.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity_history_simple);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs = this.getSharedPreferences("registerPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Call Logs");

        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(this.getResources().getDrawable( R.drawable.left_arrow2));
        toolbar.setNavigationOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        emptyView = (RevtalkTextView) findViewById(R.id.empty_history);
        dbHelper = new SQliteHelper(getApplicationContext());
        sections = new ArrayList<>();
        callLogs = new ArrayList<>();
        userId = LinphoneHelper.getUserId(getApplicationContext());
        LinphoneHelper.log("TAG", "onCreate starting asyncTask ... HistorySimpleActivity 2");
        // The task shows its progress dialog from its constructor. recyclerView is assigned only a
        // few lines below, which works because onPostExecute, and so showResults, runs on the main
        // thread after onCreate has returned.
        new LoadHistoryTask().execute();
        deleteAllIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_deleteall);
        deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_delete);
        copyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_copy);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setSaveEnabled(true);
        // Context menu actions come back through onContextItemSelected.
        registerForContextMenu(recyclerView);

    }

    /**
     * Called from showResults only when at least one row exists, so adapter and callLogsAdapter
     * are already built.
     */
    public void setClickListeners() {

        callLogsAdapter.setClickListener(new CallLogsAdapter.ClickListener() {
            @Override
            public void onItemClick(int pos, View v) {

                // pos counts header rows too, so it is converted to an index into callLogs before
                // any row is read.
                int position = adapter.sectionedPositionToPosition(pos);

                // The view with this id starts ZutephoneCall for the row's number, passed as the
                // SipUri1 extra.
                if (v.getId() == R.id.row_callog_delete_frame) {
                    Intent i = new Intent(HistorySimpleActivity.this, ZutephoneCall.class);
                    i.putExtra("SipUri1", callLogs.get(position).getNumber());
                    startActivity(i);

                }
                else if (v.getId() == android.support.design.R.id.info) {

                    Intent info = new Intent(getApplicationContext(), HistoryDetailActivity.class);
                    info.putExtra("title", callLogs.get(position).getTitle());
                    info.putExtra("contactID", callLogs.get(position).getContactId());
                    Log.e("TAG", "position " + callLogs.get(position).getCallType());
                    // matches needs the whole string to equal "3". That type passes type 3 and
                    // contactNo, and every other type passes type 12 and room_id.
                    if (callLogs.get(position).getCallType().matches("3")) {
                        Log.e("TAG", "position " + callLogs.get(position).getCallType() + "if");
                        info.putExtra("type", 3);

                        info.putExtra("contactNo", callLogs.get(position).getNumber());
                    } else {
                        Log.e("TAG", "position " + callLogs.get(position).getCallType() + "else");
                        info.putExtra("type", 12);
                        info.putExtra("room_id", callLogs.get(position).getRoomId());
                    }

                    startActivity(info);
                }
            }


            @Override
            public void onItemLongClick(int position, View v) {
                LinphoneHelper.log("CALLOG", "onItemLongClick : " + position + " " + v.getId());
                // The position is converted here as well, so showItemMenu always receives a
                // callLogs index.
                showItemMenu(adapter.sectionedPositionToPosition(position));

            }


        });
    }

    /**
     * Returns true only when the History table has no rows. It returns false when rows exist or
     * when the query throws, and it toggles the empty view against the list. It counts raw rows
     * without the grouping that loadCallLogs applies.
     */
    private boolean updateEmptyState() {
        try {
            database = this.openOrCreateDatabase("ZutephoneContact.db", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);

            cursor = database.rawQuery("SELECT * FROM History", null);
            if (cursor.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                return true;
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("Exception", "history_calllog is null ");
            e.printStackTrace();
        } finally {
            cursor.close();
            database.close();
        }

        return false;
    }

    /**
     * Posts to the UI thread, so any thread may call it. Callers use the count as a flag: 0 shows
     * the empty view and any other value shows the list.
     */
    public void setEmptyViewVisible(final int rowCount) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (rowCount == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // callLogsAdapter is still null until LoadHistoryTask finishes, so the first resume
            // shows the empty view until showResults replaces it.
            if (callLogsAdapter == null || callLogsAdapter.getItemCount() <= 0) {
                setEmptyViewVisible(0);

            } else {

                // Setting the adapter again rebinds the list to the current sections and rows.
                recyclerView.setAdapter(adapter);
                setEmptyViewVisible(1);
            }
        } catch (Exception e) {
            Log.e("OnresumeHistory", "" + e);
            e.printStackTrace();
        }
        // The flag is cleared and committed before the tablet check, so on a phone it is used up
        // while the activity stays open.
        if (prefs.getBoolean("finish_now", false) == true) {
            prefsEditor.putBoolean("finish_now", false);
            prefsEditor.commit();
            if (getResources().getBoolean(R.bool.isTablet))
                finish();


        }


    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();


        switch (item.getItemId()) {
            case R.id.deleteall_calllog:
                // deleteAllEntries does not use its argument.
                deleteAllEntries(0);
                break;
            case R.id.deletesingle_calllog:
                // Deleting a single row and copying a number both use
                // CallLogsAdapter.longPressedPosition directly as a callLogs index.
                deleteEntry(CallLogsAdapter.longPressedPosition);
                break;

            case R.id.copydigits_calllog:

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = ClipData.newPlainText("simple text", callLogs.get(CallLogsAdapter.longPressedPosition).getNumber());
                clipboard.setPrimaryClip(clip);
                break;


        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button closes the screen, just as the navigation icon does.
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * i is used directly as a callLogs index, with no sectioned conversion.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // In delete mode the row is removed by its ID, then onResume refreshes which view is
        // visible.
        if (deleteMode) {
            try {
                database = this.openOrCreateDatabase("ZutephoneContact.db", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
                String id = callLogs.get(i).getId() + "";
                // The ID comes from an int, so the where clause holds only digits.
                database.delete("History", "ID" + " = " + id, null);
            } catch (Exception e) {
                Log.e("Exception", "history_calllog is null ");
                e.printStackTrace();
            } finally {
                database.close();
            }
            this.onResume();


        } else {
            // The dialer detail opens only when LinphoneActivity exists and the row's call type
            // equals "3".
            if (LinphoneActivity.isInstantiated()) {

                if (callLogs.get(i).getCallType().equals("3")) {
                    String asStringUriOnly = callLogs.get(i).getSipUri();
                    String callLog_id = (callLogs.get(i).getId()) + "";

                    Log.e("asStringUriOnly", " --    " + asStringUriOnly);

                    LinphoneActivity.getInstance().displayDialerHistoryDetail(
                            asStringUriOnly, callLog_id);
                }
            }
        }

    }


    /**
     * position must already be a callLogs index, as setClickListeners converts it before calling.
     */
    public void showItemMenu(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View convertView = getLayoutInflater().inflate(R.layout.history_menu_list_small, null);
        builder.setView(convertView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        // The dialog is shown before its views are looked up. Each action runs first and then
        // cancels the dialog.
        dialog.show();
        TextView title = (TextView) convertView.findViewById(android.support.design.R.id.title);
        TextView copy = (TextView) convertView.findViewById(R.id.copydigits_calllog);
        TextView delete = (TextView) convertView.findViewById(R.id.deletesingle_calllog);
        TextView deleteAll = (TextView) convertView.findViewById(R.id.deleteall_calllog);


        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyNumber(position);
                dialog.cancel();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteEntry(position);
                dialog.cancel();
            }
        });


        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAllEntries(position);
                dialog.cancel();
            }
        });


        // Copies the window's current attributes so that only the width changes, stretched to the
        // parent.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.FILL_PARENT;
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setAttributes(wmlp);



    }

    /**
     * The position is the row's index in callLogs.
     */
    private void copyNumber(int position) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = ClipData.newPlainText("simple text", callLogs.get(position).getNumber());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), "Copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * The position is the row's index in callLogs. The row removed is the History row it shows.
     */
    private void deleteEntry(int position) {
        try {
            database = this.openOrCreateDatabase("ZutephoneContact.db", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
            String id = callLogs.get(position).getId() + "";
            database.delete("History", "ID" + " = " + id, null);
        } catch (Exception e) {
            Log.e("Exception", "history_calllog is null ");
            e.printStackTrace();
        } finally {
            database.close();
        }
        // The delete rebuilt callLogs and sections, so the new sections are pushed into the
        // adapter before the list is reattached.
        loadCallLogs();
        adapter.setSections(sections.toArray(new SimpleSectionedRecyclerViewAdapter.Section[sections.size()]));
        // updateEmptyState returns true when the table is empty, so the adapter is reattached only
        // while rows remain.
        if (!updateEmptyState()) {
            recyclerView.setAdapter(adapter);
        }
        // onResume sets the visibility again from callLogsAdapter's count after the reload.
        this.onResume();
        callLogsAdapter.notifyDataSetChanged();
        Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
    }

    private void deleteAllEntries(int position) {
        try {
            database = this.openOrCreateDatabase("ZutephoneContact.db", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
            // A null where clause removes every row of History.
            database.delete("History", null, null);
        } catch (Exception e) {
            Log.e("Exception", "history_calllog is null ");
            e.printStackTrace();
        } finally {
            database.close();
        }
        // Also calls clearCallLogs on the core returned by LinphoneManager, beyond the local
        // table.
        LinphoneManager.getCore().clearCallLogs();
        loadCallLogs();
        if (!updateEmptyState()) {
            recyclerView.setAdapter(adapter);
        }
        callLogsAdapter.notifyDataSetChanged();
        Toast.makeText(getApplicationContext(), "Deleted All", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on a background thread from LoadHistoryTask and on the main thread from the delete
     * methods. callLogs and sections are filled in the same pass, so each section index matches a
     * position in callLogs.
     */
    public void loadCallLogs() {
        try {
            callLogs.clear();     //resetting the list and refilling it
            database = this.openOrCreateDatabase("ZutephoneContact.db", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
            // One row per contactNo, sorted by descending ID.
            cursor = database.rawQuery("SELECT * FROM  History group by contactNo Order by ID DESC ", null);
            // Writes the whole result set to the log on every load.
            Log.e("Cursor", "Log dump cc : " + cursor.getCount() + " " + DatabaseUtils.dumpCursorToString(cursor));
            int i = 0;
            sections.clear();
            if (cursor.moveToFirst()) {

                while (cursor.isAfterLast() == false) {
                    CallLog log = new CallLog();
                    // The ID is read as text and parsed. A value that is not a number throws, and
                    // the catch below keeps the rows already added.
                    log.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("ID"))));

                    log.setDisplayName(cursor.getString(cursor.getColumnIndex("displayName")));
                    log.setSipUri(cursor.getString(cursor.getColumnIndex("sipUri")));
                    log.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    log.setCallTime(cursor.getString(cursor.getColumnIndex("callTime")));
                    log.setCallDate(cursor.getString(cursor.getColumnIndex("callDate")));
                    log.setContactNo(cursor.getString(cursor.getColumnIndex("contactNo")));
                    // callDate holds a millisecond timestamp as text, parsed by addDateSection.
                    addDateSection(i, cursor.getString(cursor.getColumnIndex("callDate")));
                    int contactId = getContactId(log.getNumber(), getApplicationContext());
                    // Any lookup result of 0 or below is stored as -1.
                    if (contactId != -1 && contactId > 0) {
                        log.setContactId(contactId);
                    } else {
                        log.setContactId(-1);
                    }
                    callLogs.add(log);
                    cursor.moveToNext();
                    i++;

                }
            }

            cursor.close();
            database.close();
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so callers go on with whatever callLogs and
            // sections hold at that point.
            Log.e("Exception", "history_calllog is null ");
            e.printStackTrace();
        }
    }

    //Sec Header
    public void addDateSection(int i, String date) {
        // Long.parseLong throws on a date that is not a number, and the exception reaches the
        // catch in loadCallLogs.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(date));
        String key = formatDate(cal);

        // The first two branches compare the key with the literal words Today and Yesterday, so
        // they run only when the string resources return those words. Any other key goes to the
        // last branch.
        if (key.equalsIgnoreCase("Today")) {

            // A section is added only the first time a title appears, so it marks where that date
            // group starts. For example, rows at i = 0, 1 and 2 dated today, today and yesterday
            // give sections (0, "Today") and (2, "Yesterday").
            if (sections.size() != 0) {
                boolean flag = false;
                for (int j = 0; j < sections.size(); j++) {
                    if (sections.get(j).getTitle().equals("Today")) {
                        flag = true;
                    }
                }
                if (!flag)
                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(i, "Today"));
            } else {
                // sections is empty only on the first row, where i is already 0.
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, "Today"));
            }
        } else if (key.equalsIgnoreCase("Yesterday")) {

            if (sections.size() != 0) {
                boolean flag = false;
                for (int j = 0; j < sections.size(); j++) {
                    if (sections.get(j).getTitle().equals("Yesterday")) {
                        flag = true;
                    }
                }
                if (!flag)
                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(i, "Yesterday"));
            } else {
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(i, "Yesterday"));
            }
        } else {

            if (sections.size() != 0) {
                boolean flag = false;
                for (int j = 0; j < sections.size(); j++) {
                    if (sections.get(j).getTitle().equals(key)) {
                        flag = true;
                    }
                }
                if (!flag)
                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(i, key));

            } else {

                // formatDate returns the same text as key here.
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(i, formatDate(cal)));
            }
        }
    }

    @Override
    public void onDestroy() {

        // Fields are dropped after super.onDestroy, and then the view tree is released.
        super.onDestroy();
        try {
            recyclerView = null;
            inflater = null;
            emptyView = null;
            callLogsAdapter = null;
            database = null;
            cursor = null;
            secondaryCursor = null;
            tertiaryCursor = null;
            callLogs = null;

            Log.e("HistorySimpleFragment", "Ondestroy All Variable Destroyed");
        } catch (Exception e) {
            Log.e("HistorySimpleFragment", "Ondestroy Exception" + e);
            e.printStackTrace();
        }
        Log.e("HistorySimpleFragment", "OnDestroy");

        // The layout is still attached at this point, so findViewById finds it even though the
        // fields are now null.
        releaseViews(findViewById(R.id.history_rlayout));
        System.gc();

    }

    private void releaseViews(View v) {
        // If view is not valid, do nothing
        if (null == v) {
            return;
        }
        // Release image reference
        if (null != v.getBackground())
            v.getBackground().setCallback(null);

        // Release all children recursively, then detach them
        if ((v instanceof ViewGroup) && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                releaseViews(((ViewGroup) v).getChildAt(i));
            }
            ((ViewGroup) v).removeAllViews();
        }
    }

    /**
     * The pattern comes from a string resource and uses the default locale, hence the lint
     * suppression.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(Calendar cal) {
        if (isToday(cal)) {
            return getString(R.string.today);
        }
        if (isYesterday(cal)) {
            return getString(R.string.yesterday);
        }

        // Dates other than today and yesterday are formatted with the R.string.DateFormat pattern,
        // using a new formatter on each call.
        return new SimpleDateFormat(getResources().getString(R.string.DateFormat)).format(cal.getTime());
    }

    private boolean isSameDay(Calendar cal1, Calendar cal2) {
        // Era, year and day of year must all match. A null on either side gives false.
        if (cal1 != null && cal2 != null)
            return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        else
            return false;
    }

    private boolean isToday(Calendar cal) {
        return isSameDay(cal, Calendar.getInstance());
    }

    private boolean isYesterday(Calendar cal) {
        Calendar yesterday = Calendar.getInstance();
        // Subtracting a day rolls the month and year back as needed, so January 1 becomes December
        // 31 of the year before.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        return isSameDay(cal, yesterday);
    }


    /**
     * Returns the _ID of the last contact that PhoneLookup matches for the number, or -1 when the
     * query returns null or no rows.
     */
    public int getContactId(String number, Context c) {

        int id;
        String contactNumber = number;
        // Encoding makes characters such as + safe to append as a URI path segment.
        String encodedLnumber = Uri.encode(contactNumber);
        // -1 is returned when no contact matches
        id = -1;

        Uri contactUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, encodedLnumber);
        Cursor Phcursor = c.getContentResolver().query(contactUri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.Contacts._ID}, null, null, null);

        if (Phcursor != null) {
            // With several matching contacts, each row overwrites id, so the last one wins.
            while (Phcursor.moveToNext()) {
                id = Phcursor
                        .getInt(Phcursor
                                .getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            }
        }

        if (Phcursor != null)
            Phcursor.close();

        Log.e("CALLLOG", "getContactIDFromNumber ID : " + id);
        return id;
    }

    /**
     * The constructor and onPreExecute run on the main thread and show the dialog. doInBackground
     * calls loadHistory, which runs loadCallLogs, and onPostExecute passes the result to
     * showResults.
     */
    public class LoadHistoryTask extends AsyncTask<String, String, String> {


        private ProgressDialog progressDialog = new ProgressDialog(
                HistorySimpleActivity.this);

        public LoadHistoryTask() {
            // Not cancelable, so the dialog stays up until showResults dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Please Wait...");
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * Always returns an empty string, which showResults ignores.
         */
        protected String loadHistory(String... params) {

            try {
                loadCallLogs();
            } catch (Exception e) {
                e.printStackTrace();
            }


            return "";

        }


        protected void showResults(String data) {
            if (getApplicationContext() != null) {
                // Does nothing once the activity is finishing, so the dialog and views are left
                // alone.
                if (!isFinishing()) {
                    progressDialog.dismiss();

                    // region RecyclerView
                    if (callLogsAdapter == null) { // initialising call log adapter if it is null for the first time

                        callLogsAdapter = new CallLogsAdapter(callLogs, HistorySimpleActivity.this); // passing call log to adapter
                    }

                    LinearLayoutManager viewManager = new LinearLayoutManager(HistorySimpleActivity.this);

                    recyclerView.setLayoutManager(viewManager);
                    sectionArray = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];

                    // Headers are inflated from history_section, and their text goes into
                    // section_text.
                    adapter = new SimpleSectionedRecyclerViewAdapter(HistorySimpleActivity.this, R.layout.history_section, R.id.section_text, callLogsAdapter);

                    adapter.setSections(sections.toArray(sectionArray));
                    recyclerView.setAdapter(adapter);

                    // Click listeners are attached only when there is at least one row.
                    if (callLogsAdapter.getItemCount() > 0) {

                        setEmptyViewVisible(1);
                        // call log adapter for accessing contacts event click listener
                        setClickListeners();
                    } else {

                        setEmptyViewVisible(0);
                    }

                    //endregion
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return loadHistory(params);
        }

        @Override
        protected void onPostExecute(String result) {

            showResults(result);
        }

    }

}
