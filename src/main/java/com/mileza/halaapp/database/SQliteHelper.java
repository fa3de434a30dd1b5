/*
 * Keeps the app's local SQLite database and creates four tables on first open: HalaContacts,
 * Contacts, History and RevtalkChats. Every method opens the database itself through
 * getReadableDatabase or getWritableDatabase, so callers need no setup order. Methods that return
 * a Cursor leave closing it to the caller. Call records enter History through insertCallHistory;
 * the oldest one can be found with getOldestHistoryCursor and removed with deleteHistoryById.
 */
package com.mileza.halaapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.linphone.core.CallDirection;

public class SQliteHelper extends SQLiteOpenHelper {

    /**
     * contact_id is unique, so inserting a second row with the same contact_id fails under
     * SQLite's default conflict handling.
     */
    final String createContactsTableSql = "CREATE TABLE IF NOT EXISTS Contacts (ID INTEGER primary key AUTOINCREMENT,contact_id TEXT unique,contact_name TEXT ,contact_photoUri TEXT ,numerosOrAddresses TEXT ,contact_photo BLOB ,friend TEXT);";
    /**
     * insertCallHistory gives the declared-TEXT callDate a long, which SQLite's text affinity
     * stores as its decimal string, so comparisons on it are textual.
     */
    final String createHistoryTableSql = "CREATE TABLE IF NOT EXISTS History (ID INTEGER primary key AUTOINCREMENT,sipUri TEXT,displayName TEXT ,contactNo TEXT ,status TEXT ,callTime BLOB ,callDate TEXT);";
    /** Chat messages, one row each; Settings' "Clear chat" empties it (clearRevtalkChats). */
    final String createRevtalkChatsTableSql = "CREATE TABLE IF NOT EXISTS RevtalkChats (ID INTEGER primary key AUTOINCREMENT,room_id TEXT,from_user_id TEXT,to_user_id TEXT,message TEXT,message_time TEXT);";

    /**
     * The version is fixed at 1; raising it would send existing databases to onUpgrade or
     * onDowngrade, and both leave the schema as it is.
     */
    public SQliteHelper(Context applicationContext) {
        super(applicationContext, "ZutephoneContact.db", null, 1);
    }

    /**
     * Running onCreate again on an existing database changes nothing already there, because every
     * statement uses IF NOT EXISTS.
     */
    public void createTables(SQLiteDatabase db) {
        this.onCreate(db);
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        // contactNo has no unique constraint, so several rows may share a number;
        // getRoomColumnValue reads only the first match.
        db.execSQL("CREATE TABLE IF NOT EXISTS HalaContacts (ID INTEGER primary key AUTOINCREMENT,contact_id TEXT,contactNo TEXT);");

        db.execSQL(createContactsTableSql);
        db.execSQL(createHistoryTableSql);
        db.execSQL(createRevtalkChatsTableSql);
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Users are known by their number: one row holding it when HalaContacts has it, else none. */
    public Cursor queryMsisdnByUid(String str) {
        return this.getReadableDatabase().rawQuery("SELECT contactNo FROM HalaContacts where contactNo = ?", new String[]{String.valueOf(str)});
    }

    public void insertCallHistory(String callType, String sipUri, String displayName, String contactNo, CallDirection callDirection, String callTime, long callDate) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues localContentValues = new ContentValues();

        localContentValues.put("displayName", displayName);
        localContentValues.put("contactNo", contactNo);
        localContentValues.put("status", callDirection.toString());
        localContentValues.put("callTime", callTime);
        localContentValues.put("callDate", callDate);
        localContentValues.put("sipUri", sipUri);

        // insert returns the new row ID, or -1 when the insert fails; the value is only logged.
        long l = sqLiteDatabase.insert("History", null, localContentValues);
        Log.e("TAG", "l : " + l + " @ SQLITEHELPER");
    }

    /**
     * The result is always a single row with one column; when History is empty that column is NULL
     * rather than the cursor being empty.
     */
    public Cursor getOldestHistoryCursor() {
        return this.getReadableDatabase().rawQuery("select min(ID) from History", null);
    }

    public int deleteHistoryById(int paramInt) {
        return this.getWritableDatabase().delete("History", "ID = " + paramInt, null);
    }


    /**
     * Reads only the first History row of the user's number. Prefers its displayName, falls back to
     * its contactNo, and returns null when no row matches or both are null.
     */
    public String getPhonebookName(String uid) {
        String myString = null;
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT displayName,contactNo FROM History where contactNo = ?", new String[]{String.valueOf(uid)});
        if (cursor.moveToFirst()) {
            if (cursor.getString(0) != null) {
                myString = cursor.getString(0);
                cursor.close();
                return myString;
            } else if (cursor.getString(1) != null) {
                myString = cursor.getString(1);
                cursor.close();
                return myString;
            }
        }
        cursor.close();
        return myString;

    }

    /**
     * Passing a null where clause deletes every row; AUTOINCREMENT still remembers the largest ID
     * used, so new rows do not restart at 1.
     */
    public void clearRevtalkChats() {
        this.getWritableDatabase().delete("RevtalkChats", null, null);
    }

    public Cursor getAllHistory() {
        return this.getReadableDatabase().rawQuery("select * from History", null);
    }

    /**
     * room_id is the other user of the room, known by its number (contactNo). Returns "1" when no
     * row matches and "0" when the row exists but the column is null. column_name is spliced into
     * the SQL text, so an unknown name makes the query throw.
     */
    public String getRoomColumnValue(String roomId, String columnName) {
        String columnValue = "1";
        Cursor cursor = this.getReadableDatabase().rawQuery("select " + columnName + " from HalaContacts where contactNo = ?", new String[]{String.valueOf(roomId)});
        // On an empty result moveToFirst just returns false; the count check that follows is what
        // keeps getString from reading a missing row.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            if (cursor.getString(0) != null) {
                columnValue = cursor.getString(0);
            } else {
                columnValue = "0";
            }
        }
        cursor.close();

        return columnValue;
    }

    // Runs an arbitrary query; index 0 holds the result rows, index 1 a status message cursor.
    public ArrayList<Cursor> executeRawQuery(String query) {
        SQLiteDatabase sqliteDB = this.getWritableDatabase();
        Cursor resultCursor = null;
        String[] columnNames = {"mesage"};
        ArrayList<Cursor> cursors = new ArrayList<Cursor>(2);
        MatrixCursor messageCursor = new MatrixCursor(columnNames);
        // The two null slots let set(0) and set(1) work below; slot 0 stays null when the query
        // fails or yields no rows.
        cursors.add(null);
        cursors.add(null);

        try {
            resultCursor = sqliteDB.rawQuery(query, null);
            // "Success" is added before getCount, which fills the cursor; if getCount throws, the
            // catch adds a second row, so the message cursor holds "Success" followed by the error
            // text.
            messageCursor.addRow(new Object[]{"Success"});
            cursors.set(1, messageCursor);
            if (null != resultCursor) {
                if (resultCursor.getCount() > 0) {
                    cursors.set(0, resultCursor);
                    resultCursor.moveToFirst();
                } else {
                    resultCursor.close();
                }
            }
        } catch (SQLException sqlEx) {
            Log.d("printing exception", sqlEx.getMessage());
            messageCursor.addRow(new Object[]{"" + sqlEx.getMessage()});
            cursors.set(1, messageCursor);
        } catch (Exception ex) {
            Log.d("printing exception", ex.getMessage());
            messageCursor.addRow(new Object[]{"" + ex.getMessage()});
            cursors.set(1, messageCursor);
        }
        return cursors;
    }

}
