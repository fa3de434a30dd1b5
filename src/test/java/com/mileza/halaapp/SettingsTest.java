/*
 * Checks the settings screen, its account and audio screens, and the balance and voucher top-up,
 * each reached from a main screen built by mainScreen. mainScreen registers through the local web
 * service, copies the verification reply's account, API password, customer id and proxy into
 * registerPref, and sets a balance before launching, so every screen that fetches the balance
 * finds one. The tests click switches and rows, then check both the widgets and what ended up
 * stored in registerPref, LinphonePreferences or the core; top-up outcomes are read from the alert
 * that follows the submit button.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.mileza.halaapp.database.SQliteHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore.MediaEncryption;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.InputStream;
import java.net.*;
import java.util.Scanner;

import webservice.WebService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the account screen, the balance and top-up, entered from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final String N = "97333001122";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same registerPref file the app writes, read by the tests to check stored values.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("registerPref", 0);

	@After
	public void tearDown() {
		AppStart.stopAll();
	}

	/**
	 * Builds a form body from alternating key and value arguments, URL-encoding only the values,
	 * so post(url, "ccode", "973") sends ccode=973; an odd count throws
	 * ArrayIndexOutOfBoundsException on the missing value. The whole reply is read as one token,
	 * parsed as JSON, and the stream is closed.
	 */
	private JSONObject post(int url, String... kv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(app.getString(url)).openConnection();
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) body.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) { return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()); }
	}

	private Activity mainScreen() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		AppStart.startWebService();
		AppStart.storeRegistration(N, "secret");
		post(R.string.serviceverification_url, "ccode", "973", "ID", "33001122");
		JSONObject r = post(R.string.verification_url, "ccode", "973", "ID", "33001122", "PIN", WebService.pinFor(N));
		// These four reply fields are what the balance and top-up requests need from registerPref.
		prefs.edit().putString("sipacc", r.getString("i_account")).putString("apipwd", r.getString("api_pwd"))
				.putString("custom_id", r.getString("cust_ID")).putString("sip_proxy", r.getString("sip_proxy")).commit();
		// A balance of 2.5 is shown with three decimals as BHD 2.500.
		WebService.setBalance(N, "2.5");
		return AppStart.launch(new Intent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Activity openStarted(View button) {
		button.performClick();
		// Returns the activity the click started, created from its recorded intent.
		return AppStart.open(AppStart.nextStartedActivity()).get();
	}

	private static String alertAfter(View root, String code) throws Exception {
		((TextView) root.findViewById(R.id.topupField)).setText(code);
		// dialogAfter's result must be an AlertDialog here; its title and message are joined as
		// title: message.
		ShadowAlertDialog d = shadowOf((AlertDialog) AppStart.dialogAfter(root.findViewById(R.id.rechargeSubmit)));
		return d.getTitle() + ": " + d.getMessage();
	}

	@Test // side menu -> Settings: number, fetched balance, switches stored and kept after closing
	public void settingsShowsAccountBalanceAndStoresSwitches() throws Exception {
		Activity main = mainScreen();
		// The main screen fetches the balance on its own, so the test waits for that fetch, then
		// removes the value so that Settings fetches again and stores the new 7.25 as 7.250.
		AppStart.waitFor(() -> prefs.contains("balance"));
		prefs.edit().remove("balance").commit();
		WebService.setBalance(N, "7.25");
		main.findViewById(R.id.tab_settings).performClick();
		Intent intent = AppStart.nextStartedActivity();
		// The controller is kept so the screen can be destroyed and reopened with the same intent.
		ActivityController<? extends Activity> c = AppStart.open(intent);
		Activity s = c.get();
		assertEquals(N, text(s, R.id.accountNumber));
		AppStart.waitFor(() -> text(s, R.id.currencyView).equals("BHD 7.250"));
		assertEquals("7.250", prefs.getString("balance", null));
		s.findViewById(R.id.vibrateSwitch).performClick(); s.findViewById(R.id.soundSwitch).performClick();
		// The true defaults make a missing key fail, so both values must be stored as false.
		assertFalse(prefs.getBoolean("isVibrateEnabled", true) || prefs.getBoolean("isSoundEnabled", true));
		Switch quality = s.findViewById(R.id.callPerSwitch), enter = s.findViewById(R.id.sendChatSwitch);
		boolean q = quality.isChecked(), e = enter.isChecked();
		quality.performClick(); enter.performClick();
		// call_quality is 1 when the switch started checked, that is when the click left it
		// unchecked, and 0 otherwise.
		assertEquals(q ? 1 : 0, prefs.getInt("call_quality", -1));
		assertEquals(!e, prefs.getBoolean("useEnterAsSend", e));
		assertFalse(s.findViewById(R.id.callThroughPanel).isShown());
		s.findViewById(R.id.callThroughSwitch).performClick();
		assertTrue(s.findViewById(R.id.callThroughPanel).isShown());
		((TextView) s.findViewById(R.id.callThroughTollFreeNumber)).setText("80001234");
		// The activity is fully destroyed before reopening, so whatever survives must come from
		// storage.
		c.pause().stop().destroy();
		Activity again = AppStart.open(intent).get();
		assertTrue(again.findViewById(R.id.callThroughPanel).isShown());
		assertEquals("80001234", text(again, R.id.callThroughTollFreeNumber));
		assertFalse(((Switch) again.findViewById(R.id.vibrateSwitch)).isChecked());
		assertEquals(!q, ((Switch) again.findViewById(R.id.callPerSwitch)).isChecked());
	}

	@Test // encryption, account and audio rows, LED colour, clear chat
	public void settingsEncryptionRowsLedAndClearChat() throws Exception {
		Activity s = openStarted(mainScreen().findViewById(R.id.tab_settings));
		s.findViewById(R.id.encrSwitch).performClick();
		// Turning encryption on rewrites account 0's proxy in full SIP uri form with UDP transport
		// and sets the core to SRTP.
		assertEquals("<sip:localhost:5060;transport=udp>", LinphonePreferences.instance().getAccountProxy(0));
		assertEquals(MediaEncryption.SRTP, LinphoneManager.getCore().getMediaEncryption());
		Activity account = openStarted(s.findViewById(R.id.accountRow));
		assertEquals("[Username, " + N + ", Domain, localhost, Proxy, <sip:localhost:5060;transport=udp>, Encryption, On]",
				AppStart.visibleTexts(account.findViewById(R.id.accountPanel)).toString());
		s.findViewById(R.id.encrSwitch).performClick();
		assertEquals(MediaEncryption.None, LinphoneManager.getCore().getMediaEncryption());

		ViewGroup codecs = openStarted(s.findViewById(R.id.audioRow)).findViewById(R.id.codecList);
		// Five codecs are listed, with G729 last; a restart then shows its switch carries into a
		// new core.
		assertEquals(5, codecs.getChildCount());
		assertEquals("G729", ((TextView) codecs.getChildAt(4).findViewById(R.id.codecName)).getText().toString());
		codecs.getChildAt(4).findViewById(R.id.codecSwitch).performClick();
		AppStart.restartService();
		assertTrue(LinphoneManager.getCore().isPayloadTypeEnabled(LinphoneManager.getCore().findPayloadType("G729", 8000)));

		s.findViewById(R.id.ledColorPick).performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		assertEquals("Red", prefs.getString("chatLEDColor", ""));

		SQliteHelper db = new SQliteHelper(s);
		ContentValues chat = new ContentValues();
		chat.put("message", "hi");
		// A chat row is inserted directly so the clear button has something to remove.
		db.getWritableDatabase().insert("RevtalkChats", null, chat);
		s.findViewById(R.id.clearChatButton).performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.idle();
		assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "RevtalkChats"));
		assertEquals("Chat cleared", ShadowToast.getTextOfLatestToast());
	}

	@Test // pager page 2: balance, empty code, unused / used / unknown voucher, server gone
	public void topUpPageCreditsVouchers() throws Exception {
		Activity main = mainScreen();
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
		AppStart.idle();
		ViewPager pager = main.findViewById(R.id.pager);
		// With the page already created by selecting tab 2, instantiateItem returns that existing
		// fragment.
		View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
		TextView balance = page.findViewById(R.id.userBalance);
		AppStart.waitFor(() -> balance.getText().toString().equals("BHD 2.500"));
		page.findViewById(R.id.rechargeSubmit).performClick();
		// An empty code is refused with an alert before any request is made.
		assertEquals("Enter TOPUP Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		WebService.addVoucher("5555", "1.5");
		// A voucher of 1.5 on a balance of 2.5 leaves 4.000, which both the alert and the balance
		// field show.
		assertEquals("Congratulations!: Your Account is successfully credited with BHD 1.500, Your Current Account Balance is BHD 4.000.",
				alertAfter(page, "5555"));
		assertEquals("BHD 4.000", balance.getText().toString());
		assertEquals("4.000", prefs.getString("balance", null));
		assertEquals("Alert: This voucher has already been used", alertAfter(page, "5555"));
		assertEquals("Alert: Invalid voucher code", alertAfter(page, "999"));
		WebService.stop();
		// With the server stopped, the alert reports that no response came.
		assertEquals("Alert: No response from server", alertAfter(page, "6666"));
	}

	@Test // side menu -> TopupActivity: balance; no network -> no-connection alert (top-up and Settings)
	public void topUpActivityAndNoNetwork() throws Exception {
		Activity main = mainScreen();
		Activity topup = openStarted(main.findViewById(R.id.tab_topup));
		assertTrue(topup instanceof TopupActivity);
		AppStart.waitFor(() -> text(topup, R.id.userBalance).equals("BHD 2.500"));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		((TextView) topup.findViewById(R.id.topupField)).setText("5555");
		topup.findViewById(R.id.rechargeSubmit).performClick();
		assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Reset so that the next check sees only an alert raised by Settings.
		ShadowAlertDialog.reset();
		// The stored balance is removed so that Settings tries to fetch it and meets the missing
		// network.
		prefs.edit().remove("balance").commit();
		openStarted(main.findViewById(R.id.tab_settings));
		assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
