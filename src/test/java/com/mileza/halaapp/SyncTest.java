/*
 * Runs contact sync the way Android does: ContactsTest.Phonebook is registered as the contacts
 * provider and ContactsSyncAdapterService is reached through its binder. Results are read from
 * three sides: the app's HalaContacts table, the web service's fields copied by reflection, and
 * the main screen's list. setUp resets the static state each test would otherwise inherit. Push
 * messages and token refresh are driven by calling the app's Firebase services directly.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.mileza.halaapp.database.SQliteHelper;
import com.mileza.halaapp.firebase.FirebaseIdService;
import com.mileza.halaapp.firebase.FirebaseMessaging;
import com.mileza.halaapp.sync.ContactsSyncAdapterService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact sync (sync adapter, main screen's update), push messages and push-token refresh. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// rows is static and would otherwise still hold the previous test's contacts.
		ContactsTest.Phonebook.rows.clear();
		// Registers Phonebook under the contacts authority, so the app's contact queries and
		// writes reach these rows.
		Robolectric.setupContentProvider(ContactsTest.Phonebook.class, "com.android.contacts");
		ContactsTest.grantContacts();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		AppStart.startWebService();
		// The field is private and static, so only reflection can reset it, with a null target.
		Field adapter = ContactsSyncAdapterService.class.getDeclaredField("syncAdapter");
		adapter.setAccessible(true);
		adapter.set(null, null); // the service keeps one adapter for good; each test has a new app
	}

	@After
	public void tearDown() {
		AppStart.stopAll();
	}

	/** The web service's state: its field (e.g. pushTokens, contacts) as a copy. */
	static Map<Object, Object> served(String field) {
		try {
			Field f = WebService.class.getDeclaredField(field);
			f.setAccessible(true);
			// The copy is made inside a lock on WebService.class. Only its top level is copied, so
			// values such as a key's contact map are still the service's own objects.
			synchronized (WebService.class) {
				return new HashMap<>((Map<?, ?>) f.get(null));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Rows of HalaContacts as "contact_id,contactNo", e.g. "1,+97333004455", sorted by contact_id.
	 * Opening the helper creates the database when it is missing, and one test relies on that.
	 */
	List<String> halaRows() {
		List<String> rows = new ArrayList<>();
		SQliteHelper db = new SQliteHelper(app);
		Cursor c = db.getReadableDatabase().rawQuery("SELECT contact_id, contactNo FROM HalaContacts ORDER BY contact_id", null);
		while (c.moveToNext()) rows.add(c.getString(0) + "," + c.getString(1));
		db.close();
		return rows;
	}

	/** What Validate gets from contactSync_url: the sync key. */
	String syncKey() throws Exception {
		// Posts the form Validate sends straight to contactSync_url and returns unique_key from
		// the JSON reply. An HTTP error status makes getInputStream throw, failing the test.
		HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.contactSync_url)).openConnection();
		c.setDoOutput(true);
		// MD5 is LinphoneActivity.md5 of AppId, UserId and Key joined by "*#", so for 1, u and 7
		// it is "1*#u*#7".
		c.getOutputStream().write(("AppId=1&UserId=u&Key=7&MD5=" + LinphoneActivity.md5("1*#u*#7")).getBytes());
		return new JSONObject(new String(c.getInputStream().readAllBytes())).getString("unique_key");
	}

	/** Runs the adapter as Android's sync manager does and waits for its end. */
	static void sync(ISyncAdapter adapter, Account account, Bundle extras) throws Exception {
		SyncResult result;
		// Repeats the whole request while the adapter answers syncAlreadyInProgress, since an
		// earlier run may still hold it.
		do {
			// Each attempt gets a new one-slot queue, so a late onFinished from an earlier attempt
			// cannot be read as this one's result.
			BlockingQueue<SyncResult> done = new ArrayBlockingQueue<>(1);
			ShadowBinder.setCallingUid(Process.SYSTEM_UID);
			adapter.startSync(new ISyncContext.Stub() {
				public void sendHeartbeat() { }
				public void onFinished(SyncResult r) { done.add(r); }
			}, "com.android.contacts", account, extras);
			// After 10 seconds without onFinished, poll gives null and the loop check throws
			// NullPointerException, so a hung sync fails the test instead of blocking it.
			result = done.poll(10, TimeUnit.SECONDS);
			// The adapter reports through onFinished before its sync thread is unregistered, and
			// the pause gives it that time before any further startSync.
			Thread.sleep(50);
		} while (result.syncAlreadyInProgress);
		AppStart.idle();
	}

	@Test
	public void mainScreenStartSyncsContacts() throws Exception {
		WebService.addUser("97333004455");
		WebService.addUser("97333007788");
		WebService.addUser("97333001199");
		String key = syncKey();
		AppStart.storeRegistration("97333001122", "secret");
		app.getSharedPreferences("registerPref", 0).edit().putString("key_sync", key).putString("gcm_Token", "tok1").commit();
		Account account = new Account("Hala Dialer", app.getString(R.string.AccountType));
		AccountManager.get(app).addAccountExplicitly(account, "97333001122", null);
		ContactsTest.Phonebook.add(1, "Ann", "+973 3300 4455", 2);
		ContactsTest.Phonebook.add(2, "bob", "17001122", 2);
		Activity main = AppStart.launch(new Intent());
		// Waits until the main screen's start has posted tok1 to the service, and only then reads
		// the extras of the sync it requested.
		AppStart.waitFor(() -> served("pushTokens").containsValue("tok1"));
		Bundle extras = ShadowContentResolver.getStatus(account, "com.android.contacts").syncExtras;
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(ContactsSyncAdapterService.class).create().get().onBind(new Intent()));
		sync(adapter, account, extras);
		// Only Ann, a user, is kept locally, her "+973 3300 4455" stored as "+97333004455". The
		// next check shows both contacts uploaded under the key, bob's 17001122 unchanged.
		assertEquals(Arrays.asList("1,+97333004455"), halaRows());
		assertEquals("{1=+97333004455, 2=17001122}", served("contacts").get(key).toString());
		assertEquals(Arrays.asList("Ann"), ContactsTest.names(main.findViewById(R.id.contact_recyclerview)));
		// Removing row 0 drops Ann, so row 0 becomes bob, who gets a user's number. Cy is then
		// added with another user's number.
		ContactsTest.Phonebook.rows.remove(0);
		ContactsTest.Phonebook.rows.get(0)[2] = "+97333001199";
		ContactsTest.Phonebook.rows.get(0)[4] = 2;
		ContactsTest.Phonebook.add(3, "Cy", "97333007788", 2);
		sync(adapter, account, new Bundle());
		// Ann is gone locally and on the service, while bob's new number and Cy's are kept, Cy's
		// without a plus sign, just as given.
		assertEquals(Arrays.asList("2,+97333001199", "3,97333007788"), halaRows());
		assertEquals("{2=+97333001199, 3=97333007788}", served("contacts").get(key).toString());
		// With unq_key removed from the "register" preferences, the next sync, given empty extras,
		// changes neither the table nor the service's map, although Dee's number belongs to a
		// user.
		app.getSharedPreferences("register", 0).edit().remove("unq_key").commit();
		ContactsTest.Phonebook.add(4, "Dee", "97333004455", 2);
		sync(adapter, account, new Bundle());
		assertEquals(2, halaRows().size());
		assertEquals("{2=+97333001199, 3=97333007788}", served("contacts").get(key).toString());
	}

	/** The web service knows both numbers of contact 1 as users; a sync with the key it gives. */
	void syncAnnsNumbers(ISyncAdapter adapter, Account account) throws Exception {
		WebService.addUser("97333004455");
		WebService.addUser("97333007788");
		Bundle extras = new Bundle();
		extras.putString("unq_key", syncKey());
		sync(adapter, account, extras);
	}

	@Test
	public void changedContactKeepsAllItsNumbersAlsoAfterAFailedUpload() throws Exception {
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(ContactsSyncAdapterService.class).create().get().onBind(new Intent()));
		Account account = new Account("Hala Dialer", app.getString(R.string.AccountType));
		ContactsTest.Phonebook.add(1, "Ann", "97333004455", 2);
		ContactsTest.Phonebook.add(1, "Ann", "97333007788", 2);
		List<String> both = Arrays.asList("1,97333004455", "1,97333007788");
		halaRows(); // makes the tables, as the main screen's start does
		syncAnnsNumbers(adapter, account);
		assertEquals(both, halaRows());
		ContactsTest.Phonebook.rows.get(1)[4] = 2;
		syncAnnsNumbers(adapter, account);
		assertEquals(both, halaRows());
		ContactsTest.Phonebook.rows.get(1)[4] = 3;
		// One sync runs with the service stopped after a further change. The next sync, with the
		// service back, must still end with both of Ann's numbers.
		WebService.stop();
		sync(adapter, account, new Bundle()); // its upload fails
		AppStart.startWebService();
		syncAnnsNumbers(adapter, account);
		assertEquals(both, halaRows());
	}

	@Test
	public void pushMessagesAddAndDeleteContactsAndOpenPopup() throws Exception {
		ContactsTest.Phonebook.add(1, "Ann", "+973 3300 4455", 2);
		FirebaseMessaging messaging = Robolectric.buildService(FirebaseMessaging.class).create().get();
		// The command comes in the notification body as "add:" or "del:" followed by a number,
		// with no data map.
		messaging.onMessageReceived(new RemoteMessage("srv", "add:97355550000", null));
		// The added contact is the phonebook's second row. Whatever id the provider gave it is the
		// one HalaContacts must hold with the number.
		Object[] added = ContactsTest.Phonebook.rows.get(1);
		assertEquals("97355550000", added[2]);
		assertEquals(Arrays.asList(added[0] + ",97355550000"), halaRows());
		// Ann's number in bare form matches her "+973 3300 4455", so no second contact is added.
		messaging.onMessageReceived(new RemoteMessage("srv", "add:97333004455", null));
		assertEquals(2, ContactsTest.Phonebook.rows.size());
		messaging.onMessageReceived(new RemoteMessage("srv", "del:97355550000", null));
		assertEquals(1, ContactsTest.Phonebook.rows.size());
		assertEquals(Arrays.asList("1,+97333004455"), halaRows());
		// The messages also posted a notification with id 3, and tapping it opens
		// LinphoneLauncherActivity.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(3);
		assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LinphoneLauncherActivity.class.getName(), open.getComponent().getClassName());
		AppStart.storeRegistration("97333001122", "secret");
		AppStart.launch(open);
		List<CharSequence> popups = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) popups.add(shadowOf((AlertDialog) d).getMessage());
		assertTrue(popups.toString(), popups.contains("del:97355550000"));
	}

	@Test
	public void refreshedTokenIsStoredAndPostedOnceValidated() throws Exception {
		FirebaseIdService service = Robolectric.buildService(FirebaseIdService.class).create().get();
		FirebaseInstanceId.getInstance().setToken("tok1");
		service.onTokenRefresh();
		assertEquals("tok1", LinphonePreferences.instance().getPushToken());
		assertEquals("tok1", app.getSharedPreferences("registerPref", 0).getString("gcm_Token", null));
		// The token is stored in LinphonePreferences and registerPref but not posted while
		// db_validate is unset.
		assertFalse(served("pushTokens").containsValue("tok1"));
		// db_validate 1 in the default preferences is what lets the next refresh post its token.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("db_validate", 1).commit();
		FirebaseInstanceId.getInstance().setToken("tok2");
		service.onTokenRefresh();
		assertTrue(served("pushTokens").containsValue("tok2"));
	}
}
