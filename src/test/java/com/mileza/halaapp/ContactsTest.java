/*
 * Drives the contacts tab of the main screen against a fake contacts provider and checks the
 * all-contacts list, the app-users list, search, the fast scrollers and the contact details
 * screen. Each test fills Phonebook's static rows and, through halaRow, the HalaContacts table.
 * Then contactsPage registers and opens the tab, and the app reads everything back through
 * Phonebook.query. setUp must run before any row is added, because it clears that static state and
 * registers the provider again; tearDown stops whatever AppStart started.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.mileza.halaapp.database.SQliteHelper;
import com.mileza.halaapp.event.EventContactSync;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts page of the main screen: all contacts, app users, ContactDetails. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/** The contacts provider: rows of COLS; contact photoOf has a photo. */
	public static class Phonebook extends ContentProvider {
		/**
		 * Static, so it outlives a single test and setUp has to clear it. Each entry is one phone
		 * number laid out as COLS, so a contact with two numbers has two entries sharing a
		 * contact_id.
		 */
		static final List<Object[]> rows = new ArrayList<>();
		/**
		 * Column order of every row. query maps each requested column name to a row index with
		 * indexOf, so every projection column must be one of these names, or the index is -1 and
		 * building the row throws.
		 */
		static final List<String> COLS = Arrays.asList("contact_id", "display_name", "data1", "data2", "version", "_id");
		/**
		 * Contact id whose photo query returns an image; -1 means no contact has a photo.
		 */
		static long photoOf = -1;
		/**
		 * Every cursor handed out, kept so a test can assert that the app closed them all.
		 */
		static final List<Cursor> cursors = new ArrayList<>();

		/**
		 * The id is stored twice, as contact_id and as _id, with version 1; add(2, "bob",
		 * "17001122", 1) stores {2, "bob", "17001122", 1, 1, 2}.
		 */
		static void add(long id, String name, String number, int type) {
			rows.add(new Object[]{id, name, number, type, 1, id});
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
			// Throws SecurityException unless READ_CONTACTS was granted, which is how the
			// no-permission test gets a refusing provider.
			getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CONTACTS, null);
			List<String> path = uri.getPathSegments();
			// Photo URIs always get the single data15 column; any other URI gets the requested
			// projection, or all of COLS when none is given.
			MatrixCursor c = new MatrixCursor(path.contains("photo") ? new String[]{"data15"} : projection != null ? projection : COLS.toArray(new String[0]));
			// The second path segment is read as the contact id, so only photoOf's photo query
			// gets a row: a blank 4x4 bitmap encoded as PNG, giving the app real image bytes to
			// decode.
			if (path.contains("photo") && path.get(1).equals(String.valueOf(photoOf))) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
				c.addRow(new Object[]{png.toByteArray()});
			}
			// The contact id comes from the first selection argument, or else from the digits left
			// in the selection text ("contact_id = 2" gives "2"); with neither, every contact
			// matches.
			String id = args != null ? args[0] : sel == null ? null : sel.replaceAll("\\D", "");
			Set<Object> seen = new HashSet<>();
			// Photo URIs get no data rows. URIs whose first segment is data return one row per
			// number, and any other URI keeps only the first row of each contact_id via seen.add.
			// Rows are sorted by lower-cased name only when a sort order is passed, and the stable
			// sort otherwise keeps insertion order.
			rows.stream().filter(r -> !path.contains("photo") && (id == null || id.equals(r[0].toString())) && (path.get(0).equals("data") || seen.add(r[0])))
					.sorted(Comparator.comparing(r -> sort == null ? "" : r[1].toString().toLowerCase()))
					.forEach(r -> c.addRow(Arrays.stream(c.getColumnNames()).map(n -> r[COLS.indexOf(n)]).toArray()));
			cursors.add(c);
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			// Only inserts under /data become rows, and the number is used as the display name
			// too; other inserts change nothing.
			if (uri.getPath().startsWith("/data")) add(v.getAsLong("raw_contact_id"), v.getAsString("data1"), v.getAsString("data1"), v.getAsInteger("data2"));
			// The returned id is 100 plus the row count, so the third stored row gives 103.
			return Uri.withAppendedPath(uri, String.valueOf(100 + rows.size()));
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			// Removes every number of the contact whose contact_id equals the first argument;
			// reports 1 if any row went, else 0.
			return rows.removeIf(r -> r[0].toString().equals(args[0])) ? 1 : 0;
		}
	}

	@Before
	public void setUp() {
		// Clearing here keeps rows, the photo id and old cursors from leaking into the next test.
		Phonebook.rows.clear();
		Phonebook.photoOf = -1;
		Phonebook.cursors.clear();
		// Registered under the com.android.contacts authority so the app's contacts queries reach
		// Phonebook.
		Robolectric.setupContentProvider(Phonebook.class, "com.android.contacts");
	}

	@After
	public void tearDown() {
		AppStart.stopAll();
	}

	static void grantContacts() {
		// Grants both contact permissions to the application; without this, every Phonebook.query
		// throws.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
	}

	/**
	 * A HalaContacts row marks the contact id and number as an app user; the app-users list and
	 * the badges are built from it.
	 */
	static void halaRow(String id, String number) {
		SQliteHelper db = new SQliteHelper(RuntimeEnvironment.getApplication());
		db.getWritableDatabase().execSQL("INSERT INTO HalaContacts (contact_id,contactNo) VALUES(?,?)", new Object[]{id, number});
		db.close();
	}

	/**
	 * bob is contact 2 with a mobile number (type 2) and a home number (type 1), the mobile one
	 * also stored in HalaContacts in compact form. Ann, contact 1, is the only contact with a
	 * photo.
	 */
	static void bobAndAnn() {
		grantContacts();
		Phonebook.add(2, "bob", "+973 3300 1122", 2);
		Phonebook.add(2, "bob", "17001122", 1);
		Phonebook.add(1, "Ann", "555 1234", 2);
		Phonebook.photoOf = 1;
		halaRow("2", "+97333001122");
	}

	/**
	 * Registers against the started web service, launches the main screen and selects the first
	 * tab, then idles so both lists have loaded before any assertion.
	 */
	static Activity contactsPage() throws Exception {
		AppStart.startWebService();
		AppStart.storeRegistration("97333001122", "secret");
		Activity main = AppStart.launch(new Intent());
		((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(0).select();
		AppStart.idle();
		return main;
	}

	static List<String> names(RecyclerView list) {
		List<String> names = new ArrayList<>();
		// The first visible text of a row is its name; only rows currently laid out as children
		// are read.
		for (int i = 0; i < list.getChildCount(); i++) names.add(AppStart.visibleTexts(list.getChildAt(i)).get(0));
		return names;
	}

	static void touch(View v, float x, float y, int... actions) {
		// Every action is sent at the same point with the same time, so DOWN followed by UP makes
		// a tap.
		for (int action : actions) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void type(EditText field, String text) {
		// Idling after setText lets the list's filter deliver its result before the test reads the
		// rows.
		field.setText(text);
		AppStart.idle();
	}

	@Test
	public void allContactsListBadgesSearchesAndScrolls() throws Exception {
		bobAndAnn();
		// Twelve more contacts fill the screen and give the fast scroller a Z section.
		for (int i = 0; i < 12; i++) Phonebook.add(10 + i, "Zed " + i, "66" + i, 2);
		Activity main = contactsPage();
		assertTrue(Phonebook.cursors.stream().allMatch(Cursor::isClosed));
		RecyclerView list = main.findViewById(R.id.recyclerView);
		// Fifteen number rows collapse to 14 entries, one per contact; names sort ignoring case,
		// so Ann comes before bob.
		assertEquals(14, list.getAdapter().getItemCount());
		assertEquals(Arrays.asList("Ann", "bob", "Zed 0"), names(list).subList(0, 3));
		// Ann shows her photo, bob gets generated initials, and only bob, being in HalaContacts,
		// shows the badge.
		assertTrue(list.getChildAt(0).findViewById(R.id.contact_Photo).isShown());
		assertTrue(((ImageView) list.getChildAt(1).findViewById(R.id.contact_nameInitials)).getDrawable() instanceof TextDrawable);
		assertTrue(list.getChildAt(1).findViewById(R.id.HalaBadge).isShown());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.HalaBadge).getVisibility());
		EditText search = main.findViewById(R.id.search_contacts);
		// "33001" appears only in bob's mobile number, once its spaces are ignored.
		type(search, "33001");
		assertEquals(Arrays.asList("bob"), names(list));
		type(search, "");
		// Name search ignores case and matches every name containing the text, so Zed 10 and Zed
		// 11 come back with Zed 1.
		type(search, "ZED 1");
		assertEquals(Arrays.asList("Zed 1", "Zed 10", "Zed 11"), names(list));
		type(search, "qq");
		assertTrue(main.findViewById(R.id.empty_view).isShown());
		type(search, "");
		assertEquals(14, list.getAdapter().getItemCount());
		View scroller = main.findViewById(R.id.fastscroller);
		// Touching the bottom of the scroller jumps to the last section and shows its letter.
		touch(scroller, scroller.getWidth() - 1, scroller.getHeight() - 1, MotionEvent.ACTION_DOWN);
		assertEquals(Arrays.asList("Z"), AppStart.visibleTexts(scroller));
	}

	// On first display each list's scroll handle has its size, and a drag to the middle shows the middle row's letter.
	@Test
	public void fastScrollerWorksOnFirstDisplay() throws Exception {
		grantContacts();
		for (int i = 0; i < 20; i++) {
			// Names run Ada to Tda, one letter each, and all are app users. The middle of 20 rows
			// is the eleventh, 'A' + 10 = K.
			Phonebook.add(i + 1, (char) ('A' + i) + "da", "+973330010" + (10 + i), 2);
			halaRow(String.valueOf(i + 1), "+973330010" + (10 + i));
		}
		Activity main = contactsPage();
		// Both scrollers are checked, the all-contacts one and the app-users one.
		for (int id : new int[]{R.id.fastscroller, R.id.contactFastScroller}) {
			View scroller = main.findViewById(id);
			assertTrue(scroller.isShown() && scroller.getHeight() > 0);
			touch(scroller, scroller.getWidth() - 1, scroller.getHeight() / 2f, MotionEvent.ACTION_DOWN);
			assertEquals(Arrays.asList("K"), AppStart.visibleTexts(scroller));
		}
	}

	@Test
	public void appUsersListSearchesAndReloadsOnSync() throws Exception {
		grantContacts();
		Phonebook.add(2, "bob", "+973 3300 1122", 2);
		Phonebook.add(1, "Ann", "+97333004455", 2);
		Phonebook.add(3, "Cy", "+97333007788", 2);
		halaRow("2", "+97333001122");
		halaRow("1", "+97333004455");
		// Contact 9 has no phonebook entry and Cy is not yet an app user, so only Ann and bob are
		// listed.
		halaRow("9", "+97333009999");
		Activity main = contactsPage();
		RecyclerView list = main.findViewById(R.id.contact_recyclerview);
		assertEquals(Arrays.asList("Ann", "bob"), names(list));
		assertTrue(list.getChildAt(0).findViewById(R.id.HalaBadge).isShown());
		EditText search = main.findViewById(R.id.store_contacts_filter);
		type(search, "B");
		assertEquals(Arrays.asList("bob"), names(list));
		type(search, "");
		type(search, "4455");
		assertEquals(Arrays.asList("Ann"), names(list));
		type(search, "");
		// Cy becomes an app user only after the list was built, so only the sync event can bring
		// him in.
		halaRow("3", "+97333007788");
		EventBus.getDefault().post(new EventContactSync());
		AppStart.idle();
		assertEquals(Arrays.asList("Ann", "bob", "Cy"), names(list));
	}

	@Test
	public void tappedContactShowsNumbersAndCallsOne() throws Exception {
		bobAndAnn();
		Activity main = contactsPage();
		RecyclerView list = main.findViewById(R.id.recyclerView);
		// Child 1 is bob, because the list is sorted Ann, bob.
		touch(list, 10, list.getChildAt(1).getY() + 10, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		Activity details = AppStart.follow(main);
		assertTrue(((ImageView) details.findViewById(R.id.placeHolderImage)).getDrawable() instanceof TextDrawable);
		// Numbers keep phonebook order, labelled Mobile for type 2 and Home for type 1. Only the
		// mobile one matches the HalaContacts number, so only it carries the app icon.
		assertEquals(Arrays.asList("Contact", "bob", "Mobile", "+973 3300 1122", "Home", "17001122"), AppStart.visibleTexts(details.getWindow().getDecorView()));
		ListView numbers = details.findViewById(R.id.contactDetails);
		assertTrue(numbers.getChildAt(0).findViewById(R.id.contactHalaIcon).isShown());
		assertEquals(View.GONE, numbers.getChildAt(1).findViewById(R.id.contactHalaIcon).getVisibility());
		// Clicking the home number starts the call screen with that number.
		numbers.performItemClick(numbers.getChildAt(1), 1, 0);
		Intent call = AppStart.nextStartedActivity();
		assertEquals(ZutephoneCall.class.getName(), call.getComponent().getClassName());
		assertEquals("17001122", call.getStringExtra("SipUri1"));
		// Child 0 is Ann, whose details screen shows her photo instead of initials.
		touch(list, 10, 10, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertTrue(AppStart.follow(main).findViewById(R.id.profileImage).isShown());
	}

	@Test
	public void withoutContactsPermissionListsStayEmpty() throws Exception {
		// Without grantContacts the provider throws on every query, so neither list fills, not
		// even after a sync event.
		Phonebook.add(2, "bob", "+973 3300 1122", 2);
		halaRow("2", "+97333001122");
		Activity main = contactsPage();
		EventBus.getDefault().post(new EventContactSync());
		AppStart.idle();
		assertEquals(0, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
		assertEquals(0, ((RecyclerView) main.findViewById(R.id.contact_recyclerview)).getAdapter().getItemCount());
	}
}
