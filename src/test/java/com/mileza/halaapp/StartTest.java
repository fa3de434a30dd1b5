/*
 * Starts the web service and launches the app through AppStart, then checks the first screen it
 * lands on. With nothing stored that is Register, with its country, number field and send button;
 * with a registration stored beforehand it is LinphoneActivity, with its pager and tabs.
 * AppStart.stopAll cleans up after each test.
 */
package com.mileza.halaapp;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start: a fresh install reaches Register, a stored registration the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Runs even when an assertion fails, so nothing AppStart started carries into the next test.
	 */
	@After
	public void tearDown() {
		AppStart.stopAll();
	}

	@Test
	public void freshInstallReachesRegister() throws Exception {
		AppStart.startWebService();
		Activity screen = AppStart.launch(new Intent());
		assertTrue(screen instanceof Register);
		// A fresh install presets Bahrain as the country.
		assertEquals("Bahrain", ((TextView) screen.findViewById(R.id.register_country_name)).getText().toString());
		assertTrue(screen.findViewById(R.id.register_number) instanceof EditText);
		assertTrue(((Button) screen.findViewById(R.id.register_send)).isShown());
	}

	@Test
	public void storedRegistrationReachesMainScreen() throws Exception {
		AppStart.startWebService();
		// This is the only step the first test lacks, and it alone sends the launch to the main
		// screen.
		AppStart.storeRegistration("97333001122", "secret");
		Activity screen = AppStart.launch(new Intent());
		assertTrue(screen instanceof LinphoneActivity);
		ViewPager pager = screen.findViewById(R.id.pager);
		// Three pages here against four tabs below, so the tab count is checked on its own rather
		// than taken from the adapter.
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof ContactList);
		assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof DialerFragment);
		assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof TopUpFragment);
		assertEquals(4, ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabCount());
	}
}
