/*
 * Runs SQL typed by the user through SQliteHelper.executeRawQuery and redraws a table of the
 * result: a bold row of column names, then one row per record. The helper's status message is
 * always shown. The table is emptied first, so a statement that returns no rows leaves only the
 * message.
 */
package com.mileza.halaapp.chat;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mileza.halaapp.R;
import com.mileza.halaapp.database.SQliteHelper;

import java.util.ArrayList;

/**
 * Test builds' database viewer (side menu "Account" with R.bool.testing): runs the typed SQL on
 * the app's database and shows the rows it returns, or the message of what happened.
 */
public class AndroidDatabaseManager extends AppCompatActivity implements View.OnClickListener {
	private EditText queryField;
	private TextView messageView;
	private TableLayout resultTable;
	private SQliteHelper sqliteHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_database_manager);
		queryField = (EditText) findViewById(R.id.database_query);
		messageView = (TextView) findViewById(R.id.database_message);
		resultTable = (TableLayout) findViewById(R.id.database_result);
		findViewById(R.id.database_run).setOnClickListener(this);
		sqliteHelper = new SQliteHelper(getApplicationContext());

		// Starts with the list of tables
		queryField.setText("SELECT name FROM sqlite_master WHERE type = 'table'");
		// The query text stays in the field, so pressing run repeats it or runs an edited version.
		runQuery(queryField.getText().toString());
	}

	@Override
	public void onClick(View v) {
		runQuery(queryField.getText().toString());
	}

	/** executeRawQuery gives [rows or null, one-row cursor with the message]. */
	private void runQuery(String query) {
		ArrayList<Cursor> result = sqliteHelper.executeRawQuery(query);
		Cursor rows = result.get(0);
		Cursor message = result.get(1);

		message.moveToFirst();
		messageView.setText(message.getString(0));
		message.close();

		resultTable.removeAllViews();
		if (rows == null) {
			return;
		}
		TableRow header = new TableRow(this);
		for (String column : rows.getColumnNames()) {
			header.addView(cell(column, true));
		}
		resultTable.addView(header);
		// A do-while loop draws the first record, reached by moveToFirst, before moveToNext
		// advances.
		rows.moveToFirst();
		do {
			TableRow row = new TableRow(this);
			for (int i = 0; i < rows.getColumnCount(); i++) {
				// Blobs cannot be read as text
				row.addView(cell(rows.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : rows.getString(i), false));
			}
			resultTable.addView(row);
		} while (rows.moveToNext());
		rows.close();
	}

	private TextView cell(String text, boolean bold) {
		TextView cell = new TextView(this);
		// getString gives null for an SQL NULL, which is shown as the word NULL.
		cell.setText(text != null ? text : "NULL");
		// Padding is in pixels: 8 on the left and right, 4 on the top and bottom.
		cell.setPadding(8, 4, 8, 4);
		if (bold) {
			cell.setTypeface(null, android.graphics.Typeface.BOLD);
		}
		return cell;
	}
}
