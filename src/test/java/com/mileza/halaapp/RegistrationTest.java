/*
 * Walks the registration flow from the launcher under Robolectric against the local web service:
 * Register collects the country and number, Validate takes the PIN the web service issued, and a
 * correct PIN leads to LinphoneActivity, with the account stored in registerPref,
 * LinphonePreferences and the AccountManager. The helpers chain these steps: start grants the
 * phone-state permission and launches, send submits a number and opens the Validate screen
 * Register started, and validatePin submits a PIN and follows to the next screen. The other tests
 * drive the failure alerts for empty input, wrong PINs, no network and a stopped server, reading
 * the latest dialog's texts through dialog.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.PayloadType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import webservice.WebService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Runs after every test so services and the web service don't carry into the next test.
		AppStart.stopAll();
	}

	// Registers a new account from the app's start: country pick, PIN sent, countdown, resend, validate, main screen.
	@Test
	public void newUserRegistersAndReachesMainScreen() throws Exception {
		Register register = start();
		register.findViewById(R.id.register_country).performClick();
		// The country screen is started from Register; typing filters its recycler, and the wait
		// covers both the filtered count and the laid-out row, since the click needs a real child.
		Intent pick = AppStart.nextStartedActivity();
		SearchCountryWithFlag search = (SearchCountryWithFlag) AppStart.open(pick).get();
		((EditText) search.findViewById(R.id.editTxtSearch)).setText("India");
		RecyclerView list = search.recyclerView;
		AppStart.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		// The picker's result is handed back to Register with the picker's own result code and
		// intent.
		shadowOf(register).receiveResult(pick, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertEquals("+91", text(register, R.id.register_dial_code));

		// The space is dropped: 98765 43210 is sent as 9876543210, with country code 91 sent
		// separately.
		Validate validate = send(register, "98765 43210");
		Intent sent = validate.getIntent();
		assertEquals("9876543210", sent.getStringExtra("number"));
		assertEquals("91", sent.getStringExtra("ccode"));
		// acc_exits is N for a number the web service doesn't know, which matches the Create My
		// Account label; a known number gets Restore My Account in pinErrorsThenKnownUserRestores.
		assertEquals("N", sent.getStringExtra("acc_exits"));
		assertTrue(sent.hasExtra("device_id"));
		SharedPreferences prefs = app.getSharedPreferences("registerPref", Context.MODE_PRIVATE);
		assertEquals("91", prefs.getString("user_cc", null));
		// The dial code and the ISO country code are stored separately.
		assertEquals("IN", prefs.getString("user_cc_code", null));
		assertEquals("Create My Account", text(validate, R.id.btn_Action));
		AppStart.waitFor(() -> text(validate, R.id.statusText).startsWith("You will receive an SMS in "));

		endCountdown(validate);
		assertTrue(validate.findViewById(R.id.btn_resendsms).isShown());
		assertFalse(validate.findViewById(R.id.statusText).isShown());
		// The PIN is read before and after the resend to show that the resend makes the web
		// service issue a new one.
		String firstPin = WebService.pinFor("919876543210");
		validate.findViewById(R.id.btn_resendsms).performClick();
		AppStart.waitFor(() -> dialog().contains("Message Sent !"));
		String pin = WebService.pinFor("919876543210");
		assertNotEquals(firstPin, pin);

		Activity main = validatePin(validate, pin);
		assertTrue(main instanceof LinphoneActivity);
		assertNotNull(main.findViewById(R.id.pager));
		// The stored sipacc must equal what addUser returns for the number that is now registered.
		assertEquals(WebService.addUser("919876543210"), prefs.getString("sipacc", null));
		assertEquals(pin, prefs.getString("pin_no", null));
		assertEquals("9876543210", prefs.getString("mob_no", null));
		assertEquals("91", prefs.getString("country_code", null));
		// The empty default turns a missing key into a failure; the key is passed as the assertion
		// message so a failure names it.
		for (String key : new String[] {"apipwd", "custom_id", "key_sync"}) {
			assertFalse(key, prefs.getString(key, "").isEmpty());
		}
		LinphonePreferences lp = LinphonePreferences.instance();
		assertEquals(1, lp.getAccountCount());
		assertEquals("919876543210", lp.getAccountUsername(0));
		assertEquals("localhost", lp.getAccountDomain(0));
		assertEquals("localhost:5060", lp.getAccountProxy(0));
		assertFalse(lp.getAccountPassword(0).isEmpty());
		// After a service restart exactly the codecs whose MIME contains 729 are enabled and all
		// others are disabled; the MIME is the assertion message so a failure names the codec.
		AppStart.restartService();
		LinphoneCore core = LinphoneManager.getCore();
		for (PayloadType pt : core.getAudioCodecs()) {
			assertEquals(pt.getMime(), pt.getMime().contains("729"), core.isPayloadTypeEnabled(pt));
		}
		assertEquals(1, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).length);
		// Only the first entry logged under Answers is checked, and it must name the sign-up
		// event.
		assertTrue(answers().startsWith("logSignUp"));
	}

	// A known number restores its account; empty, short and wrong PINs are refused with the right alert.
	@Test
	public void pinErrorsThenKnownUserRestores() throws Exception {
		// Adding the number first makes it known to the web service, so the flow restores the
		// account instead of creating one.
		WebService.addUser("97333001122");
		Validate validate = send(start(), "33001122");
		assertEquals("Restore My Account", text(validate, R.id.btn_Action));
		EditText pinField = validate.findViewById(R.id.edittext_pin);
		validate.findViewById(R.id.btn_Action).performClick();
		// An empty PIN and a five-digit PIN are both refused locally, each with its own alert.
		assertTrue(dialog().contains("Please Enter Valid PIN"));
		pinField.setText("12345");
		validate.findViewById(R.id.btn_Action).performClick();
		assertTrue(dialog().contains("Please Enter 6 Digit PIN"));
		String pin = WebService.pinFor("97333001122");
		// The wrong six-digit PIN is picked to differ from the issued one: 000000, or 111111 when
		// 000000 was issued.
		pinField.setText(pin.equals("000000") ? "111111" : "000000");
		validate.findViewById(R.id.btn_Action).performClick();
		AppStart.waitFor(() -> dialog().contains("Invalid PIN, please try again"));
		// A wrong PIN keeps Validate open, so the right PIN can still be entered.
		assertFalse(validate.isFinishing());
		assertTrue(validatePin(validate, pin) instanceof LinphoneActivity);
		assertTrue(answers().startsWith("logLogin"));
	}

	// An empty number sends nothing; without a network neither screen sends a request; with the server gone
	// neither validate nor resend shows the last reply again, and the PIN field comes back.
	@Test
	public void emptyNumberAndNoNetworkSendNothing() throws Exception {
		Register register = start();
		register.findViewById(R.id.register_send).performClick();
		// An empty number is refused before the network is checked.
		assertTrue(dialog().contains("Please Enter Valid Mobile Number"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setDefaultNetworkActive(false);
		((EditText) register.findViewById(R.id.register_number)).setText("33001122");
		register.findViewById(R.id.register_send).performClick();
		AppStart.idle();
		assertTrue(dialog().contains("No Internet Connection"));
		// With no network, nothing reached the web service: no PIN was issued and no screen was
		// started.
		assertNull(WebService.pinFor("97333001122"));
		assertNull(AppStart.nextStartedActivity());

		shadowOf(cm).setDefaultNetworkActive(true);
		Validate validate = send(register, "33001122");
		String pin = WebService.pinFor("97333001122");
		// The network goes down after the PIN is issued, so both Validate buttons meet the
		// no-connection path.
		shadowOf(cm).setDefaultNetworkActive(false);
		((EditText) validate.findViewById(R.id.edittext_pin)).setText(pin);
		validate.findViewById(R.id.btn_Action).performClick();
		assertTrue(dialog().contains("No Internet Connection"));
		validate.findViewById(R.id.btn_resendsms).performClick();
		assertTrue(dialog().contains("No Internet Connection"));
		// The PIN is unchanged, so the resend never reached the web service, and the account count
		// shows validation did not run either.
		assertEquals(pin, WebService.pinFor("97333001122"));
		assertFalse(validate.isFinishing());
		assertEquals(0, LinphonePreferences.instance().getAccountCount());

		shadowOf(cm).setDefaultNetworkActive(true);
		endCountdown(validate);
		EditText pinField = validate.findViewById(R.id.edittext_pin);
		pinField.setText(pin.equals("000000") ? "111111" : "000000");
		assertTrue(alertAfter(validate.findViewById(R.id.btn_Action)).contains("Invalid PIN, please try again"));
		// The server is stopped right after a real invalid-PIN reply, so the no-response alerts
		// cannot be that reply left over.
		WebService.stop();
		pinField.setText(pin);
		assertTrue(alertAfter(validate.findViewById(R.id.btn_Action)).contains("No reponse from server"));
		assertTrue(alertAfter(validate.findViewById(R.id.btn_resendsms)).contains("No reponse from server"));
		// After the failure the PIN field is shown again and the progress bar hidden.
		assertTrue(pinField.isShown());
		assertFalse(validate.findViewById(R.id.progressBar1).isShown());
	}

	private Register start() throws Exception {
		// Granted before launch because Register runs with this permission in every test here.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		AppStart.startWebService();
		return (Register) AppStart.launch(new Intent());
	}

	private static Validate send(Register register, String number) throws Exception {
		((EditText) register.findViewById(R.id.register_number)).setText(number);
		register.findViewById(R.id.register_send).performClick();
		// Register finishes once the number is accepted; the Validate screen is then created from
		// the intent Register started.
		AppStart.waitFor(register::isFinishing);
		return (Validate) AppStart.open(AppStart.nextStartedActivity()).get();
	}

	private static Activity validatePin(Validate validate, String pin) throws Exception {
		((EditText) validate.findViewById(R.id.edittext_pin)).setText(pin);
		validate.findViewById(R.id.btn_Action).performClick();
		AppStart.waitFor(validate::isFinishing);
		// follow returns the screen Validate moved on to after finishing.
		return AppStart.follow(validate);
	}

	private static void endCountdown(Validate validate) {
		Thread timer = validate.timerThread;
		// Interrupts until the countdown thread has died, yielding so it can react, then flushes
		// the main looper so anything it posted is applied.
		while (timer.isAlive()) {
			timer.interrupt();
			Thread.yield();
		}
		AppStart.idle();
	}

	/** Clicks the button and returns the texts of the alert that follows its progress dialog. */
	private static String alertAfter(View button) throws Exception {
		AppStart.dialogAfter(button);
		return dialog();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String dialog() {
		// Joins the visible texts with |, so contains can match one text or a run of them.
		return String.join("|", AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	private static String answers() {
		// Only the first entry under the Answers tag is returned.
		return ShadowLog.getLogsForTag("Answers").get(0).msg;
	}
}
