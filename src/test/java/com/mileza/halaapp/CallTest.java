/*
 * Each test starts the web service and stores a registration whose SIP account is a user added to
 * the web service. It then drives the call dialog or the call screens through AppStart and checks
 * screens, call states, call logs and history. The tests act as the far end through the core's
 * receiveCall, remoteAnswer and remoteHangUp. tearDown stops everything so the next test starts
 * clean.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.mileza.halaapp.database.SQliteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call dialog's options and the call screens. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private static final String NUMBER = "97333001122";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by dialFromMainScreen, so a test can later open history from the main screen.
	 */
	private Activity main;

	@Before
	public void setUp() throws Exception {
		// Granted up front for every test, before the web service and the app's service start.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		AppStart.startWebService();
		AppStart.storeRegistration(NUMBER, "secret");
		// The stored sipacc is replaced with what WebService.addUser returns, so the app's
		// requests name a user the web service knows.
		app.getSharedPreferences("registerPref", 0).edit().putString("sipacc", WebService.addUser(NUMBER)).commit();
	}

	@After
	public void tearDown() {
		AppStart.stopAll();
	}

	@Test
	public void dialogShowsMinutesOnlineAndNoneOffline() throws Exception {
		// Balance 1.000 with rates 0.010 and 0.040 gives 1.000 / 0.010 = 100 internet minutes and
		// 1.000 / 0.040 = 25 toll-free minutes for the dialed number.
		WebService.setBalance(NUMBER, "1.000");
		WebService.setRate("3900", 0.010, 0.040);
		ZutephoneCall zc = dialFromMainScreen("39001122");
		assertEquals("100 min.", text(zc.dialog.findViewById(R.id.internet_minutes)));
		assertEquals("25 min.", text(zc.dialog.findViewById(R.id.tollfree_minutes)));
		// With no active network, the same dialog shows the unknown-minutes text in both places.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		zc = dialog(callIntent("39001122"));
		assertEquals(app.getString(R.string.dialer_minutes_unknown), text(zc.dialog.findViewById(R.id.internet_minutes)));
		assertEquals(app.getString(R.string.dialer_minutes_unknown), text(zc.dialog.findViewById(R.id.tollfree_minutes)));
		// onCreate takes a start without extras; the dialog still opens
		assertTrue(dialog(new Intent(app, ZutephoneCall.class)).dialog.isShowing());
	}

	@Test
	public void internetCallRingsAndHangsUpFromOutgoingScreen() throws Exception {
		// internetCall goes through the dialog's internet option and returns the outgoing screen.
		Activity out = internetCall("39001122");
		assertEquals("sip:39001122@localhost", text(out.findViewById(R.id.call_outgoing_address)));
		assertEquals(app.getString(R.string.call_outgoing_ringing), text(out.findViewById(R.id.call_outgoing_state)));
		// Hanging up before an answer ends the call with status Aborted, in a log addressed to the
		// dialed user.
		out.findViewById(R.id.call_outgoing_hang_up).performClick();
		assertTrue(out.isFinishing());
		assertEquals(0, LinphoneManager.getCore().getCallsNb());
		LinphoneCallLog log = LinphoneManager.getCore().getCallLogs()[0];
		assertEquals("39001122", log.getTo().getUserName());
		assertEquals(LinphoneCallLog.CallStatus.Aborted, log.getStatus());
		while (AppStart.nextStartedActivity() != null) ;
		// With the pending starts drained first, history opened from the main screen shows two
		// rows, and the second carries the outgoing icon.
		RecyclerView list = HistoryTest.openHistory(main);
		assertEquals(2, list.getChildCount());
		assertTrue(AppStart.visibleTexts(list).contains("39001122"));
		assertEquals(R.drawable.ic_outgoing_cal, HistoryTest.icon(list.getChildAt(1), R.id.row_callog_direction));
	}

	@Test
	public void answeredOutgoingCallMovesToCallScreenUntilRemoteHangsUp() throws Exception {
		Activity out = internetCall("39001122");
		LinphoneCall call = LinphoneManager.getCore().getCalls()[0];
		// Answering from the far end updates the outgoing screen's name and finishes that screen;
		// follow then lands on CallActivity.
		LinphoneManager.getCore().remoteAnswer(call);
		assertEquals("39001122", text(out.findViewById(R.id.call_outgoing_name)));
		assertTrue(out.isFinishing());
		Activity inCall = AppStart.follow(out);
		assertTrue(inCall instanceof CallActivity);
		assertEquals("39001122", text(inCall.findViewById(R.id.call_remote_name)));
		assertEquals("sip:39001122@localhost", text(inCall.findViewById(R.id.call_remote_address)));
		// A remote hang-up closes the call screen and logs the call as Success.
		LinphoneManager.getCore().remoteHangUp(call);
		assertTrue(inCall.isFinishing());
		assertEquals(LinphoneCallLog.CallStatus.Success, LinphoneManager.getCore().getCallLogs()[0].getStatus());
	}

	@Test
	public void incomingCallAnsweredThenSecondCallDeclinedFromCallScreen() throws Exception {
		Activity main = AppStart.launch(new Intent());
		LinphoneCore core = LinphoneManager.getCore();
		// The incoming call makes the app start its ringing screen, which follow then opens.
		LinphoneCall first = core.receiveCall("39005566");
		Activity ringing = AppStart.follow(main);
		assertTrue(ringing instanceof CallIncomingActivity);
		assertEquals("sip:39005566@localhost", text(ringing.findViewById(R.id.call_incoming_address)));
		// The main activity is paused before answering, as it would be when covered by the ringing
		// screen.
		new Instrumentation().callActivityOnPause(main);
		ringing.findViewById(R.id.call_incoming_answer).performClick();
		Activity inCall = AppStart.follow(ringing);
		assertTrue(inCall instanceof CallActivity);
		assertEquals(LinphoneCall.State.StreamsRunning, first.getState());
		// A second call during the first starts exactly one activity, as the null check that
		// follows confirms. That activity is opened directly rather than followed.
		core.receiveCall("39007788");
		Intent next = AppStart.nextStartedActivity();
		assertNull(AppStart.nextStartedActivity());
		Activity second = AppStart.open(next).get();
		assertTrue(second instanceof CallIncomingActivity);
		assertEquals("sip:39007788@localhost", text(second.findViewById(R.id.call_incoming_address)));
		// Declining logs the second call as Declined but leaves the first call's screen open;
		// hanging that up leaves no calls.
		second.findViewById(R.id.call_incoming_decline).performClick();
		assertTrue(second.isFinishing());
		assertEquals(LinphoneCallLog.CallStatus.Declined, core.getCallLogs()[0].getStatus());
		assertFalse(inCall.isFinishing());
		inCall.findViewById(R.id.call_hang_up).performClick();
		assertTrue(inCall.isFinishing());
		assertEquals(0, core.getCallsNb());
	}

	@Test
	public void callThroughRecordsHistoryUnderContactNameAndDialsDidOnlyWithCallPhone() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// DID and delay settings for call-through. The expected tel URI joins the DID, commas, the
		// number and an encoded # (%23).
		prefs.edit().putString(app.getString(R.string.ZutePhoneDID), "80011111")
				.putString(app.getString(R.string.ZutePhoneDIDDelay), "7").commit();
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
		// A fake contacts provider holds one contact with the dialed number, so history is
		// recorded under that contact's name.
		Robolectric.setupContentProvider(ContactsTest.Phonebook.class, "com.android.contacts");
		ContactsTest.Phonebook.rows.clear();
		ContactsTest.Phonebook.add(1, "Ali", "39001122", 2);
		ZutephoneCall zc = dialog(callIntent("39001122"));
		// dial_layout2 is the call-through option. It finishes the dialog, saves DID+number as
		// callthrough and starts an ACTION_CALL.
		zc.dialog.findViewById(R.id.dial_layout2).performClick();
		assertTrue(zc.isFinishing());
		assertEquals("80011111+39001122", prefs.getString("callthrough", null));
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:80011111,,,39001122%23", dial.getData().toString());
		// The newest History row holds the SIP URI, the plain number, CallOutgoing and the
		// contact's display name.
		try (Cursor c = new SQliteHelper(app).getReadableDatabase().rawQuery("select sipUri, contactNo, status, displayName from History", null)) {
			assertTrue(c.moveToLast());
			assertEquals("sip:39001122@localhost", c.getString(0));
			assertEquals("39001122", c.getString(1));
			assertEquals("CallOutgoing", c.getString(2));
			assertEquals("Ali", c.getString(3));
		}
		// Without CALL_PHONE the option still finishes the dialog but starts no activity.
		shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
		zc = dialog(callIntent("39003344"));
		zc.dialog.findViewById(R.id.dial_layout2).performClick();
		assertTrue(zc.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void directCallDialsTheNumber() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		ZutephoneCall zc = dialog(callIntent("39001122"));
		// dial_layout1 dials the number as given, with no DID in front.
		zc.dialog.findViewById(R.id.dial_layout1).performClick();
		assertTrue(zc.isFinishing());
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:39001122", dial.getData().toString());
	}

	private ZutephoneCall dialFromMainScreen(String number) throws Exception {
		// Types the number into the main screen's address field and presses dial, then opens the
		// activity that press started as the dialog.
		main = AppStart.launch(new Intent());
		((EditText) main.findViewById(R.id.address)).setText(number);
		main.findViewById(R.id.dial).performClick();
		return dialog(AppStart.nextStartedActivity());
	}

	private Activity internetCall(String number) throws Exception {
		ZutephoneCall zc = dialFromMainScreen(number);
		// dial_layout3 is the internet option: the dialog finishes and follow opens the outgoing
		// call screen.
		zc.dialog.findViewById(R.id.dial_layout3).performClick();
		assertTrue(zc.isFinishing());
		Activity out = AppStart.follow(zc);
		assertTrue(out instanceof CallOutgoingActivity);
		return out;
	}

	private Intent callIntent(String number) {
		// Uses the same extra the dial key sets, so dialog tests can skip the main screen.
		return new Intent(app, ZutephoneCall.class).putExtra("SipUri1", number);
	}

	private static ZutephoneCall dialog(Intent intent) throws Exception {
		ZutephoneCall zc = (ZutephoneCall) AppStart.open(intent).get();
		// Waits until the dialog exists and is showing, since it may appear only after work on the
		// main looper.
		AppStart.waitFor(() -> zc.dialog != null && zc.dialog.isShowing());
		return zc;
	}

	private static String text(Object view) {
		// Takes Object so findViewById results of any type can be passed; a view that is not a
		// TextView throws ClassCastException.
		return ((TextView) view).getText().toString();
	}
}
