/*
 * Drives the main screen under Robolectric against a locally started web service and a stored
 * registration: each test launches the activity, clicks menu rows, list items and buttons, then
 * compares the texts left visible on the screen or in the fragment inside the panes container. The
 * helpers build on each other: start stores a registration before launching, pane flushes pending
 * work before reading the current fragment, and tap and item flush after each click so the next
 * assertion sees a settled screen. Book is registered as the contacts provider so the contact
 * editor's inserts can be read back, and tearDown stops everything AppStart started after every
 * test.
 */
package com.mileza.halaapp;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.*;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.widget.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.net.*;
import java.util.*;

import webservice.WebService;

import static android.Manifest.permission.*;
import static com.mileza.halaapp.AppStart.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's side menu and fragment screens, DozeReceiver, the expiry reminder. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Registration number shared by the tests; settingsAccountAndAbout expects it back as the
	 * account user name and as the user part of the account's address.
	 */
	private static final String N = "97333001122";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start, or directly in chatScreens, and read by every helper that works on the main
	 * screen, so those helpers fail with a NullPointerException if called before it is set.
	 */
	private LinphoneActivity main;

	/** Contacts provider: the editor's inserts make (name, number) rows. */
	public static class Book extends ContentProvider {
		/**
		 * Static so the test can read what the provider instance created by Robolectric stored; it
		 * survives from one test to the next in the same JVM, which is why
		 * historyAndContactScreens clears it after registering the provider.
		 */
		static final List<String[]> rows = new ArrayList<>();
		/**
		 * Last non-phone data1 value; a phone row inserted later is paired with it, and a phone
		 * row inserted before any name gets null as its name.
		 */
		String name;
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri u) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public Uri insert(Uri u, ContentValues v) {
			// Only rows whose mimetype ends in phone_v2 add a (name, number) row; any other insert
			// just replaces the pending name. For example, a name insert followed by a phone
			// insert with data1 3004 gives the row {name, 3004}.
			if (String.valueOf(v.get("mimetype")).endsWith("phone_v2")) rows.add(new String[]{name, v.getAsString("data1")});
			else name = v.getAsString("data1");
			// Every insert returns id 1 appended to the given uri, so ids never tell rows apart.
			return ContentUris.withAppendedId(u, 1);
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			// The projection decides the row shape: a one-column projection gets only the number,
			// and any other gets name, number and two null columns. Callers must therefore ask for
			// exactly one or exactly four columns, or MatrixCursor rejects the row.
			for (String[] r : rows) c.addRow(p.length == 1 ? new Object[]{r[1]} : new Object[]{r[0], r[1], null, null});
			return c;
		}
	}

	@After
	public void tearDown() {
		// Runs after every test, failing ones included, so what one test started does not carry
		// into the next.
		stopAll();
	}

	/**
	 * The order matters: the web service and the stored registration must exist before launch for
	 * the launcher to reach the main screen; logout shows that once the registration is cleared it
	 * reaches Register instead.
	 */
	private void start(String number, String password) throws Exception {
		startWebService();
		storeRegistration(number, password);
		main = (LinphoneActivity) launch(new Intent());
	}

	private View pane() {
		// Flushing first lets fragment transactions caused by a click or an intent commit before
		// the panes container is read. Callers must call pane again after each navigation rather
		// than keep an old view.
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.panes).getView();
	}

	private void show(FragmentsAvailable screen) {
		// Asks for a screen through onActivityResult with the FragmentToDisplay extra, as a
		// returning child activity would, then calls onPostResume, after which the tests read the
		// requested screen through pane.
		main.onActivityResult(123, 1, new Intent().putExtra("FragmentToDisplay", screen));
		main.onPostResume();
	}

	private static View find(Object root, int id) {
		// Accepts an activity or a view so that tap and str work on both; any other object throws
		// ClassCastException.
		return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
	}

	private static String str(Object root, int id) {
		return ((TextView) find(root, id)).getText().toString();
	}

	private static void tap(Object root, int id) {
		find(root, id).performClick();
		idle();
	}

	private static void item(View root, int list, int position) {
		((ListView) root.findViewById(list)).performItemClick(null, position, position);
		idle();
	}

	private Activity opened(int menuRow) {
		tap(main, menuRow);
		// Returns the activity that a main-screen row starts, created from the intent the click
		// recorded.
		return open(nextStartedActivity()).get();
	}

	private List<Notification> notes() {
		// Lists every notification posted so far; chatScreens uses it to reach a message
		// notification's content intent and to check that the notification is gone once the chat
		// is open.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test // menu tab opens and closes the drawer; Settings, History, Top-up, Contacts reach their screens; Share's rows
	public void sideMenu() throws Exception {
		start(N, "secret");
		DrawerLayout drawer = main.findViewById(R.id.drawer);
		// The menu is the fourth tab view inside the tab strip's first child, found by position.
		View menu = ((ViewGroup) ((TabLayout) main.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(3);
		// The first pass opens the drawer and the second closes it, and the state is asserted
		// after each click.
		for (boolean open : new boolean[]{true, false}) {
			menu.performClick();
			for (int i = 0; i < 3; i++) {
				idle();
				// Each pass flushes work and draws the whole window three times into an offscreen
				// bitmap the size of the drawer, which gives the drawer the frames it needs to
				// finish moving before isDrawerOpen is read.
				drawer.getRootView().draw(new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888)));
			}
			assertEquals(open, drawer.isDrawerOpen(GravityCompat.END));
		}
		assertTrue(opened(R.id.tab_settings) instanceof SettingsActivity);
		assertTrue(opened(R.id.tab_history) instanceof HistorySimpleActivity);
		assertTrue(opened(R.id.tab_topup) instanceof TopupActivity);
		tap(main, R.id.tab_contacts);
		// Contacts only switches the pager back to its first page.
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		List<String> toasts = new ArrayList<>();
		// Each Share row is tapped in a freshly opened Share dialog, so toasts gets one text per
		// row, in row order.
		for (int row : new int[]{R.id.sms_contact, R.id.facebook, R.id.linkedin}) {
			tap(main, R.id.tab_share);
			tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), row);
			toasts.add(ShadowToast.getTextOfLatestToast());
		}
		assertEquals(asList("Feature Currently Not Supported", "Facebook is not Installed", "LinkedIn not Insatlled"), toasts);
		// The next started activity is an sms: uri with no recipient.
		assertEquals("sms:", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test // Logout, confirmed: the registration is cleared and the launcher reaches Register
	public void logout() throws Exception {
		start(N, "secret");
		// Puts a value into the call preferences so the emptiness check below shows that logout
		// clears that file as well as registerPref.
		app.getSharedPreferences("callPreferance", 0).edit().putString("x", "1").commit();
		tap(main, R.id.tab_logout);
		assertEquals("Are you sure you want to Logout?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(follow(main) instanceof Register);
		assertTrue(app.getSharedPreferences("registerPref", 0).getAll().isEmpty() && app.getSharedPreferences("callPreferance", 0).getAll().isEmpty());
		// The default of -1 would show up if db_validate were missing; logout must leave it set to
		// 0.
		assertEquals(0, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("db_validate", -1));
		assertFalse(app.getDatabasePath("ZutephoneContact.db").exists());
	}

	@Test // Account: the database viewer runs a typed query and shows its rows, or the error
	public void accountRunsDatabaseQueries() throws Exception {
		start(N, "secret");
		Activity db = opened(R.id.tab_account);
		((TextView) find(db, R.id.database_query)).setText("SELECT 6 * 7 AS answer, x'00' AS data");
		tap(db, R.id.database_run);
		// The result shows the column names first, then the row values: the computed integer
		// appears as 42 and the blob column as the placeholder (blob).
		assertEquals(asList("answer", "data", "42", "(blob)"), visibleTexts(db.findViewById(R.id.database_result)));
		((TextView) find(db, R.id.database_query)).setText("SELECT * FROM missing");
		tap(db, R.id.database_run);
		// Only the start is compared, since the SQLite error message may carry more text after the
		// table name.
		assertTrue(str(db, R.id.database_message).startsWith("no such table: missing"));
	}

	@Test // shared text and a message's notification open the chat; sending goes through the core; the chat list
	public void chatScreens() throws Exception {
		startWebService();
		storeRegistration(N, "secret");
		// Launched without start because the launch intent needs the msgShared extra, which makes
		// the first pane a new-message screen filled with that text.
		main = (LinphoneActivity) launch(new Intent().putExtra("msgShared", "Try Hala"));
		View chat = pane();
		assertEquals(asList("New message", "[Number or SIP address]", "Try Hala", "Send"), visibleTexts(chat));
		((TextView) find(chat, R.id.chat_address)).setText("3002");
		tap(chat, R.id.chat_send);
		// After sending, the screen becomes the conversation with that address, with the sent line
		// shown as Me: and the message field back to its empty hint.
		assertEquals(asList("3002", "Me: Try Hala", "[Message]", "Send"), visibleTexts(chat));
		LinphoneCore core = LinphoneManager.getCore();
		core.receiveMessage("3001", "Hi");
		// The incoming message posts a notification, and its saved content intent is fed back
		// through onNewIntent as if the user had tapped it.
		main.onNewIntent(shadowOf(notes().get(0).contentIntent).getSavedIntent());
		chat = pane();
		// Opening the chat removes that conversation's notification.
		assertTrue(notes().isEmpty());
		((TextView) find(chat, R.id.chat_message)).setText("Hello");
		tap(chat, R.id.chat_send);
		assertEquals(asList("3001", "Them: Hi", "Me: Hello", "[Message]", "Send"), visibleTexts(chat));
		core.receiveMessage("3002", "Sure");
		show(FragmentsAvailable.CHAT_LIST);
		// The most recent conversation comes first, each showing its last message below it; the
		// (1) marks the unread message from 3002.
		assertEquals(asList("Messages", "3002 (1)", "Sure", "3001", "Hello"), visibleTexts(pane()));
		item(pane(), R.id.chat_list, 0);
		assertEquals(asList("3002", "Me: Try Hala", "Them: Sure", "[Message]", "Send"), visibleTexts(pane()));
		main.getSupportFragmentManager().popBackStackImmediate();
		// After going back, the count for 3002 is gone because that conversation has now been
		// opened.
		assertEquals(asList("Messages", "3002", "Sure", "3001", "Hello"), visibleTexts(pane()));
	}

	@Test // GoToHistory: the core's call logs, a log's details, adding its number as a contact; contacts list, detail, editor
	public void historyAndContactScreens() throws Exception {
		// The permission is granted before launch so the contact screens can read the provider.
		shadowOf(app).grantPermissions(READ_CONTACTS);
		start(N, "secret");
		// The provider is registered after launch and its rows cleared, so only this test's
		// inserts are seen.
		Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
		Book.rows.clear();
		LinphoneCore core = LinphoneManager.getCore();
		// A call that is received and then hung up by the remote side, without being answered, is
		// logged as missed.
		core.remoteHangUp(core.receiveCall("\"Sara\" <sip:3004@localhost>"));
		main.onNewIntent(new Intent().putExtra("GoToHistory", true));
		// Only the start is compared because the entry's time follows it.
		assertTrue(visibleTexts(pane()).toString().startsWith("[Call history, Sara, Missed call - "));
		item(pane(), R.id.history_list, 0);
		assertEquals(asList("3004", "3004", "Missed call", "00:00:00"), visibleTexts(pane()).subList(0, 4));
		// Adding a contact from the log's details opens the editor with the number filled in and
		// the name empty.
		tap(pane(), R.id.history_detail_add_contact);
		View editor = pane();
		assertEquals(asList("Contact", "[Name]", "3004"), visibleTexts(editor).subList(0, 3));
		tap(editor, R.id.contact_editor_save);
		// The save is refused while the name is empty; Book.rows.get(0) below proves no phone row
		// was inserted at this point.
		assertEquals("Enter a name and a number.", ShadowToast.getTextOfLatestToast());
		((TextView) find(editor, R.id.contact_editor_name)).setText("Ali");
		tap(editor, R.id.contact_editor_save);
		assertEquals("Contact saved.", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[]{"Ali", "3004"}, Book.rows.get(0));
		// The list reads the saved contact back through Book.query.
		main.displayContacts(false);
		assertEquals(asList("Contacts", "Ali", "3004"), visibleTexts(pane()));
		item(pane(), R.id.contacts_list, 0);
		View contact = pane();
		assertEquals(asList("Ali", "Edit contact", "3004"), visibleTexts(contact));
		tap(contact, R.id.contact_detail_edit);
		assertEquals("Ali", str(pane(), R.id.contact_editor_name));
	}

	@Test // settings list the accounts; an account's settings; about
	public void settingsAccountAndAbout() throws Exception {
		start(N, "secret");
		main.displaySettings();
		View settings = pane();
		assertEquals(N + "@localhost", visibleTexts(settings.findViewById(R.id.settings_accounts)).get(0));
		item(settings, R.id.settings_accounts, 0);
		View account = pane();
		assertEquals(asList("Account", "User name", N, "Domain", "localhost", "Proxy", "Registered", "Default account"), visibleTexts(account));
		// The switch turns off account 0, the first and only account.
		tap(account, R.id.account_enabled);
		assertFalse(LinphonePreferences.instance().isAccountEnabled(0));
		show(FragmentsAvailable.ABOUT);
		assertEquals("Version 1.0", str(pane(), R.id.about_version));
	}

	@Test // idle-mode broadcasts, received while the service runs, take the core off the network and back; the top bar's status follows, or shows no account
	public void dozeAndStatus() throws Exception {
		start(N, "secret");
		LinphoneCore core = LinphoneManager.getCore();
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// The broadcast carries no extras, so the idle state is set on the shadow PowerManager
		// before each send; the first pass turns idle mode on and the second turns it off.
		for (boolean idle : new boolean[]{true, false}) {
			shadowOf(pm).setIsDeviceIdleMode(idle);
			app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
			idle();
			assertEquals(!idle, core.isNetworkReachable());
			// The status text follows network reachability.
			assertEquals(idle ? "Not connected" : "Connected", str(main, R.id.status_text));
		}
		core.clearProxyConfigs();
		// Read without idle, so the status text changes as soon as the proxy configs are cleared.
		assertEquals("No account", str(main, R.id.status_text));
		Intent doze = new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		// The doze receiver is registered while the service runs, and stopAll removes it.
		assertTrue(shadowOf(app).getReceiversForIntent(doze).get(0) instanceof DozeReceiver);
		stopAll();
		assertTrue(shadowOf(app).getReceiversForIntent(doze).isEmpty());
	}

	/**
	 * Posts the body exactly as given to the URL held in a string resource, so values must not
	 * contain & or =; the \A delimiter makes Scanner return the whole reply as one token, which is
	 * parsed as JSON.
	 */
	private JSONObject post(int url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(app.getString(url)).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	@Test // an account expiring within the reminder days posts a notification
	public void expiryReminder() throws Exception {
		startWebService();
		// Service verification followed by verification with the PIN the web service issued
		// creates the account, and the reply supplies the SIP id and password that start stores.
		post(R.string.serviceverification_url, "ccode=973&ID=33001122");
		JSONObject r = post(R.string.verification_url, "ccode=973&ID=33001122&PIN=" + WebService.pinFor(N));
		// An expiry set to the current time falls inside the reminder window.
		WebService.setExpire(N, System.currentTimeMillis());
		start(r.getString("sip_id"), r.getString("sip_password"));
		// The reminder is posted after launch, so the test waits for it.
		waitFor(() -> !notes().isEmpty());
		// The expected text holds today's date in dd/MM/yyyy form, so it is built when the test
		// runs.
		assertEquals("Your account expires on " + new java.text.SimpleDateFormat("dd/MM/yyyy").format(new Date()) + ". Top up to keep calling.",
				shadowOf(notes().get(0)).getContentText());
	}
}
