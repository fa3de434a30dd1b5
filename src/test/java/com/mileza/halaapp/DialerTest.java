/*
 * Drives the dial pad page of the main screen: typing and erasing digits, the country code and
 * flag that follow the typed prefix, the country picker, the call button in normal and in transfer
 * mode, and the exit dialog. setUp starts the web service and stores a registration before each
 * test launches the main screen, and tearDown stops it all. Keys are found by their view tags, and
 * flags are compared by the drawable resource they were created from.
 */
package com.mileza.halaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

	@Before
	public void setUp() throws Exception {
		AppStart.startWebService();
		AppStart.storeRegistration("97333001122", "secret");
	}

	@After
	public void tearDown() {
		AppStart.stopAll();
	}

	/**
	 * The pager holds the dial pad page; every key, field and button lookup starts from it.
	 */
	private static View page(Activity main) {
		return main.findViewById(R.id.pager);
	}

	private static void type(View page, String keys) {
		View pad = page.findViewById(R.id.AddressAwareNumberField);
		for (char c : keys.toCharArray()) {
			// '+' has no key of its own; a long press on 0 types it.
			if (c == '+') pad.findViewWithTag("0").performLongClick();
			else pad.findViewWithTag(String.valueOf(c)).performClick();
		}
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static int flag(View view) {
		// Robolectric records the resource each drawable was loaded from, so the flag can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	// Pad keys, erase, long-press clear, default Bahrain, and the +, 00 and bare prefixes switching the country.
	@Test
	public void padTypesAndPrefixSwitchesCountry() {
		View page = page(AppStart.launch(new Intent()));
		View erase = page.findViewById(R.id.erase);
		// With nothing typed, the code shows bare as 973 with the Bahrain flag; once a prefix is
		// typed, it shows with a plus.
		assertEquals("973", text(page, R.id.tv_country_code));
		assertEquals(R.drawable.bh, flag(page.findViewById(R.id.iv_flag)));
		type(page, "123456789*0#");
		assertEquals("123456789*0#", text(page, R.id.address));
		erase.performClick();
		assertEquals("123456789*0", text(page, R.id.address));
		erase.performLongClick();
		assertEquals("", text(page, R.id.address));
		// A leading 00 is read as the international prefix, so 0044 selects +44 and the British
		// flag.
		type(page, "0044");
		assertEquals("+44", text(page, R.id.tv_country_code));
		assertEquals(R.drawable.gb, flag(page.findViewById(R.id.iv_flag)));
		erase.performLongClick();
		// A bare number that starts with a known code, here 9731, also switches the country back
		// to +973.
		type(page, "9731");
		assertEquals("+973", text(page, R.id.tv_country_code));
		assertEquals(R.drawable.bh, flag(page.findViewById(R.id.iv_flag)));
		erase.performLongClick();
		type(page, "+44");
		assertEquals("+44", text(page, R.id.address));
		assertEquals("+44", text(page, R.id.tv_country_code));
		assertEquals(R.drawable.gb, flag(page.findViewById(R.id.iv_flag)));
	}

	// Stored country shown; picker sorted with flags, filters by prefix, shows empty view, returns the pick.
	@Test
	public void countryPickerFiltersAndReturnsPick() throws Exception {
		// The stored preference values make India the starting country without anything being
		// typed.
		RuntimeEnvironment.getApplication().getSharedPreferences("registerPref", 0).edit()
				.putString("user_cc", "91").putString("user_cc_code", "IN").commit();
		Activity main = AppStart.launch(new Intent());
		View page = page(main);
		assertEquals("91", text(page, R.id.tv_country_code));
		assertEquals(R.drawable.in, flag(page.findViewById(R.id.iv_flag)));
		page.findViewById(R.id.country_code).performClick();
		Intent request = AppStart.nextStartedActivity();
		assertEquals(SearchCountryWithFlag.class.getName(), request.getComponent().getClassName());
		Activity picker = AppStart.open(request).get();
		RecyclerView list = (RecyclerView) picker.findViewById(R.id.rlView);
		View empty = picker.findViewById(R.id.no_result_found);
		AppStart.idle();
		List<String> rows = AppStart.visibleTexts(list);
		assertEquals(Arrays.asList("Afghanistan", "+93"), rows.subList(0, 2));
		// Rows alternate name and code, so every second text is a country name, and each must sort
		// after the one before it.
		for (int i = 2; i < rows.size(); i += 2) assertTrue(rows.get(i - 2).compareTo(rows.get(i)) < 0);
		assertEquals(R.drawable.af, flag(list.getChildAt(0).findViewById(R.id.flagImage)));
		EditText search = (EditText) picker.findViewById(R.id.editTxtSearch);
		search.setText("zzz");
		// The filter result arrives asynchronously, hence waitFor rather than a plain assertion.
		AppStart.waitFor(() -> empty.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE);
		search.setText("ind");
		AppStart.waitFor(() -> list.getVisibility() == View.VISIBLE && empty.getVisibility() == View.GONE);
		AppStart.idle();
		assertEquals(Arrays.asList("India", "+91", "Indonesia", "+62"), AppStart.visibleTexts(list));
		// Position 1 is Indonesia; picking it finishes the picker with a result.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertTrue(picker.isFinishing());
		// The picker's result is handed to the main screen by hand, which then puts the code into
		// the field and updates the code label and the flag.
		shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("62", text(page, R.id.address));
		assertEquals("+62", text(page, R.id.tv_country_code));
		assertEquals(R.drawable.id, flag(page.findViewById(R.id.iv_flag)));
	}

	// The call button does nothing on an empty field and opens the call dialog with the typed number.
	@Test
	public void callButtonOpensCallDialog() {
		View page = page(AppStart.launch(new Intent()));
		page.findViewById(R.id.dial).performClick();
		// On an empty field nothing is started.
		assertNull(AppStart.nextStartedActivity());
		type(page, "97333445566");
		page.findViewById(R.id.dial).performClick();
		Intent call = AppStart.nextStartedActivity();
		assertEquals(ZutephoneCall.class.getName(), call.getComponent().getClassName());
		assertEquals("97333445566", call.getStringExtra("SipUri1"));
	}

	// The call screen's transfer button, back on the dialer: the call button transfers the call to the typed number,
	// then, with no call left, calls again.
	@Test
	public void callButtonTransfersInTransferMode() throws Exception {
		LinphoneActivity main = (LinphoneActivity) AppStart.launch(new Intent());
		LinphoneCore core = LinphoneManager.getCore();
		List<String> events = new ArrayList<>();
		// Records every call-state message so the transfer can be checked afterwards.
		core.addListener(new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
				events.add(message);
			}
		});
		// An accepted incoming call gives the call screen something to transfer.
		LinphoneCall call = core.receiveCall("sip:555@localhost");
		core.acceptCall(call);
		main.startCallActivity(call);
		Intent inCall = AppStart.nextStartedActivity();
		Activity callScreen = AppStart.open(inCall).get();
		callScreen.findViewById(R.id.call_transfer).performClick();
		// Handing the call screen's result back puts the dialer into transfer mode; the loop after
		// it drains the intents started so far, so the later null check sees only what the dial
		// click starts.
		shadowOf(main).receiveResult(inCall, shadowOf(callScreen).getResultCode(), shadowOf(callScreen).getResultIntent());
		while (AppStart.nextStartedActivity() != null) ;
		View page = page(main);
		type(page, "4477");
		page.findViewById(R.id.dial).performClick();
		// In transfer mode, dial transfers and ends the call instead of opening a call screen.
		assertTrue(events.contains("Transferred to 4477"));
		assertEquals(0, core.getCallsNb());
		assertNull(AppStart.nextStartedActivity());
		page.findViewById(R.id.erase).performLongClick();
		// With no call left, the next dial is an ordinary call again.
		type(page, "36008888");
		page.findViewById(R.id.dial).performClick();
		Intent dial = AppStart.nextStartedActivity();
		assertEquals(ZutephoneCall.class.getName(), dial.getComponent().getClassName());
		assertEquals("36008888", dial.getStringExtra("SipUri1"));
	}

	// Back on the dialer shows the exit dialog; Yes closes the main screen.
	@Test
	public void backShowsExitDialog() {
		Activity main = AppStart.launch(new Intent());
		// Back on the dialer asks for confirmation rather than closing at once.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Do you want to exit app ?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.idle();
		assertTrue(main.isFinishing());
	}
}
