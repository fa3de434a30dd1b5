/*
 * Exercises the call history reached from the main screen's side menu: the grouped list in
 * HistorySimpleActivity, its call and info buttons, the detail screen of one number, and the
 * long-press menu that copies, deletes one number or deletes everything. Tests write calls
 * straight into SQliteHelper with insertCallHistory, open the list through openHistory, and check
 * both what is shown and what is left in the database and in the Linphone core's call log. start
 * must run before openHistory, because it is what sets main.
 */
package com.mileza.halaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mileza.halaapp.database.SQliteHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call history: side menu -> HistorySimpleActivity (rows, buttons, long-press menus) and HistoryDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	private Activity main;

	@After
	public void tearDown() {
		AppStart.stopAll();
	}

	/**
	 * The current time moved back by whole days, keeping the time of day, so every inserted call
	 * shows the current clock time.
	 */
	private static long day(int daysAgo) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return cal.getTimeInMillis();
	}

	private static String day(String pattern, int daysAgo) {
		return new SimpleDateFormat(pattern).format(day(daysAgo));
	}

	private void start() throws Exception {
		AppStart.startWebService();
		AppStart.storeRegistration("97333001122", "secret");
		main = AppStart.launch(new Intent());
	}

	/**
	 * Four calls for three numbers: Ali twice (outgoing nine days ago, incoming today), Cem
	 * outgoing five days ago, and Bob incoming yesterday with zero duration, which the list shows
	 * as missed.
	 */
	private static void insertCalls() {
		SQliteHelper db = new SQliteHelper(RuntimeEnvironment.getApplication());
		db.insertCallHistory("3", "sip:3001@localhost", "Ali", "3001", CallDirection.Outgoing, "00:01:05", day(9));
		db.insertCallHistory("3", "sip:3003@localhost", "Cem", "3003", CallDirection.Outgoing, "00:00:40", day(5));
		db.insertCallHistory("3", "sip:3002@localhost", "Bob", "3002", CallDirection.Incoming, "00:00:00", day(1));
		db.insertCallHistory("3", "sip:3001@localhost", "Ali", "3001", CallDirection.Incoming, "00:02:00", day(0));
	}

	private RecyclerView openHistory() throws Exception {
		return openHistory(main);
	}

	/** Side menu -> History from the main screen: the call log list, filled. */
	static RecyclerView openHistory(Activity main) throws Exception {
		main.findViewById(R.id.tab_history).performClick();
		Activity history = AppStart.follow(main);
		assertTrue(history instanceof HistorySimpleActivity);
		RecyclerView list = history.findViewById(R.id.my_recycler_view);
		AppStart.waitFor(() -> list.getAdapter() != null);
		AppStart.idle();
		return list;
	}

	static int icon(View row, int id) {
		ImageView view = row.findViewById(id);
		// Bitmap drawables are traced through their bitmap, other drawables directly, back to the
		// resource they were made from.
		return view.getDrawable() instanceof BitmapDrawable
				? shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId()
				: shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Counts every stored history row, whatever the screen shows.
	 */
	private static int historyRows() {
		return new SQliteHelper(RuntimeEnvironment.getApplication()).getAllHistory().getCount();
	}

	@Test
	public void listShowsEmptyViewThenOneRowPerNumberNewestFirstUnderDayHeaders() throws Exception {
		start();
		RecyclerView list = openHistory();
		Activity history = (Activity) list.getContext();
		// With no calls, the empty view shows in place of the list.
		assertTrue(history.findViewById(R.id.empty_history).isShown());
		assertFalse(list.isShown());
		// Finishing this screen lets the next openHistory open a fresh one that reads the inserted
		// rows.
		history.finish();
		insertCalls();
		list = openHistory();
		String t = day("hh:mm aa", 0);
		// The grouped row of a number is the one SQLite keeps for its group: Ali's first call, 9 days ago.
		assertEquals(Arrays.asList("Yesterday", "Bob", "3002", t, "Call", "Info", day("EEE, dd MMM yyyy", 5), "Cem", "3003", t,
				"Call", "Info", day("EEE, dd MMM yyyy", 9)), AppStart.visibleTexts(list));
		// Three day headers plus one row per number make six items; the sixth, Ali's row, lies
		// outside the visible texts.
		assertEquals(6, list.getAdapter().getItemCount());
		assertFalse(((Activity) list.getContext()).findViewById(R.id.empty_history).isShown());
		// Bob's zero-length incoming call gets the missed icon, and Cem's call the outgoing one.
		assertEquals(R.drawable.ic_incoming_cal_missed, icon(list.getChildAt(1), R.id.row_callog_direction));
		assertEquals(R.drawable.ic_outgoing_cal, icon(list.getChildAt(3), R.id.row_callog_direction));
	}

	@Test
	public void callButtonCallsAndInfoOpensDetailListingTheNumbersCalls() throws Exception {
		start();
		insertCalls();
		RecyclerView list = openHistory();
		// Despite its name, this frame places a call to the row's number, here Bob's.
		list.getChildAt(1).findViewById(R.id.row_callog_delete_frame).performClick();
		Intent call = AppStart.nextStartedActivity();
		assertEquals(ZutephoneCall.class.getName(), call.getComponent().getClassName());
		assertEquals("3002", call.getStringExtra("SipUri1"));
		// Position 5 has to be scrolled into view before its view holder exists.
		list.scrollToPosition(5);
		AppStart.idle();
		list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.info).performClick();
		Intent info = AppStart.nextStartedActivity();
		assertEquals(HistoryDetailActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(3, info.getIntExtra("type", 0));
		assertEquals("3001", info.getStringExtra("contactNo"));
		Activity detail = AppStart.open(info).get();
		AppStart.idle();
		RecyclerView calls = detail.findViewById(R.id.recycler_view2);
		String t = day("hh:mm aa", 0);
		// The detail screen lists every call of the number, newest first, each under its own day
		// header.
		assertEquals(Arrays.asList("Today", "Ali", "00:02:00", t, day("EEE, dd MMM yyyy", 9), "Ali", "00:01:05", t),
				AppStart.visibleTexts(calls));
		// Today's call to Ali was incoming and the older one outgoing, so the icons differ.
		assertEquals(R.drawable.ic_incoming_cal, icon(calls.getChildAt(1), R.id.item_icon));
		assertEquals(R.drawable.ic_outgoing_cal, icon(calls.getChildAt(3), R.id.item_icon));
		detail.findViewById(R.id.call_layout).performClick();
		call = AppStart.nextStartedActivity();
		assertEquals(ZutephoneCall.class.getName(), call.getComponent().getClassName());
		assertEquals("3001", call.getStringExtra("SipUri1"));
		// The menu's call item also offers a video call, placed as a SIP call
		shadowOf(detail).clickMenuItem(R.id.action_settings);
		// The menu item starts a call at once and also leaves a choice dialog open.
		assertEquals("3001", AppStart.nextStartedActivity().getStringExtra("SipUri1"));
		ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Item 1 of the choice dialog is the video call.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		AppStart.idle();
		assertEquals("3001", LinphoneManager.getCore().getCalls()[0].getRemoteAddress().getUserName());
	}

	@Test
	public void longPressOnRowMenuCopiesDeletesAndDeletesAll() throws Exception {
		menuActsOnPressedRow(row -> row);
	}

	@Test
	public void longPressOnRowButtonMenuCopiesDeletesAndDeletesAll() throws Exception {
		menuActsOnPressedRow(row -> row.findViewById(R.id.info));
	}

	private void menuActsOnPressedRow(Function<View, View> pressed) throws Exception {
		start();
		insertCalls();
		LinphoneCore core = LinphoneManager.getCore();
		// An incoming call hung up by the far end adds a fifth history row and one core call log.
		// The activities it started are drained so they don't reach later checks.
		core.remoteHangUp(core.receiveCall("sip:3004@localhost"));
		AppStart.idle();
		while (AppStart.nextStartedActivity() != null) {
		}
		assertEquals(1, core.getCallLogs().length);
		assertEquals(5, historyRows());
		RecyclerView list = openHistory();
		Activity history = (Activity) list.getContext();
		// Child 3 is Bob's row, because 3004 from today now sits under a Today header above him;
		// item 0 copies the number.
		choose(pressed.apply(list.getChildAt(3)), 0);
		ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("3002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Item 1 deletes only that number's calls, which leaves four rows.
		choose(pressed.apply(list.getChildAt(3)), 1);
		List<String> texts = AppStart.visibleTexts(list);
		assertFalse(texts.contains("3002"));
		assertTrue(texts.contains("3004") && texts.contains("3003"));
		assertEquals(4, historyRows());
		// Item 2 on any row deletes all history, the core's call log included, and the empty view
		// comes back.
		choose(pressed.apply(list.getChildAt(1)), 2);
		assertEquals(0, historyRows());
		assertEquals(0, core.getCallLogs().length);
		assertTrue(history.findViewById(R.id.empty_history).isShown());
	}

	/**
	 * The menu is either an AlertDialog list of three items or a custom dialog with three buttons.
	 * Both are addressed by the same index: 0 copies, 1 deletes one number, 2 deletes all.
	 */
	private static void choose(View pressed, int item) {
		pressed.performLongClick();
		AppStart.idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		if (menu instanceof AlertDialog) {
			assertEquals(3, ((AlertDialog) menu).getListView().getAdapter().getCount());
			shadowOf((AlertDialog) menu).clickOnItem(item);
		} else {
			menu.findViewById(new int[]{R.id.copydigits_calllog, R.id.deletesingle_calllog, R.id.deleteall_calllog}[item]).performClick();
		}
		AppStart.idle();
	}
}
