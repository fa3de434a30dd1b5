/*
 * Main screen of the app once a device is registered. At startup it sends the user to registration
 * or to the launcher, or else builds a four-tab pager whose last tab opens a side drawer, and it
 * swaps screens into the panes container through changeCurrentFragment. A core listener, added in
 * onResume and removed in onPause, routes incoming and outgoing calls to their activities and
 * reacts to registration changes. onResume, onNewIntent and onActivityResult share the
 * doNotGoToCall, transferring and pendingFragment flags to decide whether to reopen a running call
 * or show another screen. The class also asks for runtime permissions and dispatches the answers
 * by request code, runs a background contact-sync request against a server, and throttles
 * account-expiration notifications.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mileza.halaapp.adapter.CustomViewPagerAdapter;
import com.mileza.halaapp.chat.AndroidDatabaseManager;
import com.mileza.halaapp.compatibility.Compatibility;
import com.mileza.halaapp.database.SQliteHelper;
import com.mileza.halaapp.ui.AddressText;
import com.mileza.halaapp.xmlrpc.XmlRpcHelper;
import com.mileza.halaapp.xmlrpc.XmlRpcListenerBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.Reason;

public class LinphoneActivity extends LinphoneGenericActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {
	/**
	 * Set in onCreate only on the path that builds the UI, and cleared in onDestroy; getInstance
	 * throws while it is null.
	 */
	private static LinphoneActivity instance;
	private LinphoneCoreListenerBase coreListener;
	private DrawerLayout drawerLayout;
	private TextView headerText, footerText;
	private ImageView historyTab, dialerTab, contactsTab, settingsTab, chatTab;
	private LinearLayout bottomBar;
	private SQliteHelper sqliteHelper;
	/**
	 * The "registerPref" file that holds pin_no and key_sync; logout clears it, so the next start
	 * goes back to registration.
	 */
	private SharedPreferences registerPrefs;
	private SharedPreferences.Editor registerPrefsEditor;
	/**
	 * The separate "register" file, into which requestContactSync writes the sync key as unq_key.
	 */
	private SharedPreferences registerSettings;
	private SharedPreferences.Editor registerSettingsEditor;
	private LinphonePreferences linphonePreferences;
	private Account syncAccount;
	Toolbar toolbar;
	ActionBar actionBar;
	TabLayout tabLayout;
	NavigationView navigationView;
	ViewPager viewPager;
	ActionBarDrawerToggle drawerToggle;
	CustomViewPagerAdapter pagerAdapter;
	ImageView closeButton;
	ImageView settingsButton;
	ImageView chatButton;
	ImageView contactsButton;
	ImageView historyButton;
	ImageView topupButton;
	ImageView accountButton;
	ImageView shareButton;
	ImageView logoutButton;
	private StatusFragment statusFragment;
	/**
	 * pendingFragment stays UNKNOW unless a result from another activity asked for a screen, which
	 * onPostResume then shows; currentFragment is the type last placed in the panes or chosen by
	 * selectMenu.
	 */
	private FragmentsAvailable pendingFragment, currentFragment;
	private Fragment displayedFragment;
	/**
	 * Only appended to on tablets, after each screen change other than EMPTY.
	 */
	private List<FragmentsAvailable> fragmentsHistory;
	/**
	 * Dialer state captured when leaving the dialer, and replayed into a new DialerFragment only
	 * when the dialer is opened without extras.
	 */
	private Fragment.SavedState dialerSavedState;
	/**
	 * isNewProxyConfig is a one-shot flag: the first failed registration after it is set may show
	 * a toast, and the flag is then cleared.
	 */
	private boolean isNewProxyConfig, isEmptyFragment = false, accountLinked = false;
	/**
	 * Position of the tab last selected; for the menu tab it is 3 only briefly, before the
	 * previous tab is selected again.
	 */
	int selectedTab = 0;

	private boolean isFirstStart = false;
	private SQLiteDatabase database = null;
	/**
	 * Set by onNewIntent when a notification opened chat, history or in-app screens, so the next
	 * onResume does not jump into a running call; onResume clears it.
	 */
	private boolean doNotGoToCall = false;
	/**
	 * Transfer mode reported by the call screen; cleared again in onPause.
	 */
	private boolean transferring = false;
	private boolean isPausedFlag = false;
	/**
	 * Set to 1 once checkInternetConnection finds a connected network; otherwise it keeps the
	 * value it had before the call, which onCreate sets to 0.
	 */
	int internetConnectionStatus = 0;

	private OrientationEventListener orientationListener;

	/**
	 * Last orientation in degrees pushed to the core; it starts at -1, so the first sensor reading
	 * always counts as a change.
	 */
	private int deviceOrientation = -1;

	/**
	 * Snaps raw sensor angles to 0, 90, 180 or 270 and, only when the snapped value changes, tells
	 * the core the new rotation and refreshes a running call that has video and the camera on.
	 */
	private class LocalOrientationEventListener extends OrientationEventListener {
		public LocalOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Readings taken while the device lies flat carry no angle and are ignored.
			if (orientation == ORIENTATION_UNKNOWN) return;

			int newOrientation = 0;

			// Angles below 45 or above 315 stay 0; otherwise 100 falls in 45–134 and becomes 90,
			// 200 becomes 180, and 300 becomes 270.
			if (orientation >= 45 && orientation <= 315) {
				if (orientation < 135)
					newOrientation = 90;
				else if (orientation < 225)
					newOrientation = 180;
				else
					newOrientation = 270;
			}

			if (deviceOrientation != newOrientation) {
				deviceOrientation = newOrientation;
				Log.e("TAG", "Phone orientation changed to " + newOrientation);

				// The core is given the counter-rotation: 90 gives (360 - 90) % 360 = 270, and 0
				// gives 360 % 360 = 0.
				int rotation = (360 - deviceOrientation) % 360;
				LinphoneCore core = LinphoneManager.getCoreIfAvailable();
				if (core != null) {
					core.setDeviceRotation(rotation);
					LinphoneCall currentCall = core.getCurrentCall();
					// Only a call with video enabled and the camera on is updated, so audio-only
					// calls are left untouched when the phone turns.
					if (currentCall != null && currentCall.cameraEnabled() && currentCall.getCurrentParams().getVideoEnabled()) {
						core.updateCall(currentCall, null);
					}
				}
			}
		}
	}

	public static final boolean isInstantiated() {
		return instance != null;
	}

	/**
	 * Throws rather than returning null, so callers that may run after onDestroy should test
	 * isInstantiated first.
	 */
	public static final LinphoneActivity getInstance() {
		if (instance != null)
			return instance;
		throw new RuntimeException("LinphoneActivity not instantiated yet");
	}

	/**
	 * Takes one of three paths. With no stored pin the user goes to Register; with no running core
	 * the same intent goes to LinphoneLauncherActivity; otherwise the tabs, drawer, core listener
	 * and start-up sync are set up. The first two paths finish this activity before any view
	 * exists and leave instance null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("TAG", "onCreate.LinphoneActivity");
		// Any failure in Test.run is only logged, so start-up carries on.
		try {
			Test.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		registerPrefs = getApplicationContext().getSharedPreferences("registerPref", MODE_PRIVATE);
		registerPrefsEditor = registerPrefs.edit();
		linphonePreferences = LinphonePreferences.instance();

		// A missing pin means the device has not been registered yet.
		String pinNo = registerPrefs.getString("pin_no", null);

		LinphoneHelper.log("TAG", "pin_no : " + pinNo);

		if (pinNo == null) {
			startActivity(new Intent(getBaseContext(), Register.class));
			finish();
		} else {

			String syncKey = registerPrefs.getString("key_sync", null);

			registerSettings = getApplicationContext().getSharedPreferences("register", MODE_PRIVATE);
			registerSettingsEditor = registerSettings.edit();

			// Sync and account settings are only touched once at least one SIP account exists, and
			// account 0 is the one enabled.
			if (linphonePreferences.getAccountCount() > 0) {
				// pinNo is already known to be non-null here, so only the sync key decides;
				// registerSettingsEditor has to be created above first, because requestContactSync
				// writes through it.
				if (pinNo != null && syncKey != null) {
					requestContactSync(syncKey, false);
				}

				linphonePreferences.setAudioPortRange(16384, 16482);

				linphonePreferences.setAccountEnabled(0, true);
				linphonePreferences.setAccountConfigured(true);
			}

			// The contact database stays open in the field for displayDialerHistoryDetail and is
			// closed in onDestroy; a failure leaves it null and is only logged.
			try {
				database = openOrCreateDatabase("ZutephoneContact.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
				sqliteHelper = new SQliteHelper(getApplicationContext());
				Log.e("LinphoneActivity", "DataBase initialized");
				sqliteHelper.createTables(database);
			} catch (Exception e) {
				e.printStackTrace();
				LinphoneHelper.log("TAG", "Exception @ onCreate.MainActivity 1:" + e);
			}

			// Marks that an account was just configured, so the registration listener can report
			// its first failure.
			if (getIntent() != null && getIntent().getExtras() != null) {
				isNewProxyConfig = getIntent().getExtras().getBoolean("isNewProxyConfig");
			}
			// Without a running core the whole intent, extras included, is redirected to
			// LinphoneLauncherActivity, and this instance finishes without publishing itself.
			if (!LinphoneManager.isInstantiated()) {
				Log.e("message", "value-onCreateActivity" + getIntent().getStringExtra("message"));
				startActivity(getIntent().setClass(this, LinphoneLauncherActivity.class));
				finish();
			} else {

				// A push message passed as the message extra is shown in a popup before the layout
				// is built.
				if (getIntent().getStringExtra("message") != null) {
					showAlertPopupFCM(getIntent().getStringExtra("message"));
				}

				setContentView(R.layout.main);

				// instance is published before the listeners below are registered, because they
				// call getInstance.
				instance = this;
				fragmentsHistory = new ArrayList<FragmentsAvailable>();
				pendingFragment = FragmentsAvailable.UNKNOW;
				initSideMenu();

				toolbar = (Toolbar) findViewById(R.id.toolbar);
				initToolbar();

				tabLayout = (TabLayout) findViewById(R.id.tabLayout);
				viewPager = (ViewPager) findViewById(R.id.pager);
				navigationView = (NavigationView) findViewById(R.id.naviagtionView);
				drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

				drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
					@Override
					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
					}

					@Override
					public void onDrawerClosed(View v) {
						super.onDrawerClosed(v);
					}

				};

				// syncState aligns the toggle icon with whether the drawer is currently open or
				// closed.
				drawerLayout.setDrawerListener(drawerToggle);
				drawerToggle.syncState();

				LinphoneHelper.log("TAG", "navigationView : " + navigationView);
				try {
					// Selecting any drawer item just closes the drawer on the end side.
					navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
						@Override
						public boolean onNavigationItemSelected(MenuItem menuitem) {
							menuitem.getItemId();
							drawerLayout.closeDrawer(GravityCompat.END);
							return true;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					LinphoneHelper.log("TAG", "Exception for navigationView : " + e);
				}

				closeButton = (ImageView) findViewById(R.id.tab_close);
				settingsButton = (ImageView) findViewById(R.id.tab_settings);
				chatButton = (ImageView) findViewById(R.id.tab_chat);
				contactsButton = (ImageView) findViewById(R.id.tab_contacts);
				historyButton = (ImageView) findViewById(R.id.tab_history);
				topupButton = (ImageView) findViewById(R.id.tab_topup);
				accountButton = (ImageView) findViewById(R.id.tab_account);
				shareButton = (ImageView) findViewById(R.id.tab_share);
				logoutButton = (ImageView) findViewById(R.id.tab_logout);

				// All drawer buttons share the activity's onClick, which dispatches on the view
				// id.
				closeButton.setOnClickListener(this);
				settingsButton.setOnClickListener(this);
				chatButton.setOnClickListener(this);
				contactsButton.setOnClickListener(this);
				historyButton.setOnClickListener(this);
				topupButton.setOnClickListener(this);
				accountButton.setOnClickListener(this);
				shareButton.setOnClickListener(this);
				logoutButton.setOnClickListener(this);

				// Four tabs are added; the fourth (index 3) is the menu, which toggles the drawer
				// instead of showing a page.
				tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_selector_chat).setText(R.string.main_tab_contacts));
				tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_selector_dialer).setText(R.string.main_tab_dialer));
				tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_selector_history).setText(R.string.main_tab_topup));
				tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_nav_menu_icon).setText(R.string.main_tab_menu));

				// Every tab gets the same custom layout, which then renders its icon and text.
				for (int i = 0; i < tabLayout.getTabCount(); i++) {
					TabLayout.Tab tab = tabLayout.getTabAt(i);

					if (tab != null) {
						tab.setCustomView(R.layout.tabs_custom_view);
					}

				}

				tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

				// The last tab opens the side menu, so the pager gets one page less
				pagerAdapter = new CustomViewPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount() - 1, LinphoneActivity.this);
				viewPager.setAdapter(pagerAdapter);
				viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

				// The dialer is the page shown first
				viewPager.setCurrentItem(1);
				// With three pages and a limit of 3, every page stays alive while the user swipes
				// between them.
				viewPager.setOffscreenPageLimit(3);
				// Worked case: on the dialer (tab 1), tapping the menu first unselects tab 1, so
				// previousTab becomes 1. Selecting tab 3 then keeps the pager on page 1, toggles
				// the drawer and selects tab 1 again. Unselecting tab 3 does not overwrite
				// previousTab, so selectedTab ends at 1.
				tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
					int previousTab = 0;

					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						selectedTab = tab.getPosition();
						// The menu tab has no page, so the pager is held on the previous page and
						// the tab strip is moved back to it.
						if (tab.getPosition() == 3) {
							viewPager.setCurrentItem(previousTab);
							if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
								drawerLayout.closeDrawer(GravityCompat.END);
							} else {
								drawerLayout.openDrawer(GravityCompat.END);
							}
							tabLayout.getTabAt(previousTab).select();
						} else {
							viewPager.setCurrentItem(tab.getPosition());
						}
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {
						// Only real pages are remembered, so leaving the menu tab lands on the
						// last page that was shown.
						if (tab.getPosition() != 3) {
							previousTab = tab.getPosition();
						}
					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {
						// Reselecting a page tab re-syncs the pager; reselecting the menu tab
						// toggles the drawer the same way a first selection does.
						if (tab.getPosition() != 3) {
							viewPager.setCurrentItem(tab.getPosition());
						}
						if (tab.getPosition() == 3) {
							viewPager.setCurrentItem(previousTab);
							if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
								drawerLayout.closeDrawer(GravityCompat.END);
							} else {
								drawerLayout.openDrawer(GravityCompat.END);
							}
							tabLayout.getTabAt(previousTab).select();
						}
					}
				});

				// Must run before any click or selectMenu call, because resetSelection
				// dereferences the five tab views looked up there.
				initButtons();

				// Keeps the panes container in step with back navigation, so the tabs show again
				// once no covering screen is left.
				getSupportFragmentManager().addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						// Back from a screen to the dialer underneath, or to nothing, returns to the tabs
						Fragment screen = getSupportFragmentManager().findFragmentById(R.id.panes);
						displayedFragment = screen; // permission results go to the screen shown again
						if (screen == null || screen instanceof DialerFragment) {
							findViewById(R.id.panes).setVisibility(View.GONE);
						}
					}
				});

				// Starting from EMPTY lets the DIALER request below pass the same-type check in
				// changeCurrentFragment; after recreation the saved type is restored instead, and
				// no screen is rebuilt here.
				currentFragment = FragmentsAvailable.EMPTY;
				if (savedInstanceState == null) {
					changeCurrentFragment(FragmentsAvailable.DIALER, getIntent().getExtras());
				} else {
					currentFragment = (FragmentsAvailable) savedInstanceState.getSerializable("currentFragment");
				}

				// Registered in onResume and removed in onPause, so call and registration events
				// reach this screen only while it is in the foreground.
				coreListener = new LinphoneCoreListenerBase() {
					@Override
					public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
						// The unread count is recomputed across all chat rooms rather than
						// incremented.
						displayMissedChats(getUnreadMessageCount());
					}

					@Override
					public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String smessage) {
						// When a registration is cleared, its stored credentials are removed from
						// the core as well.
						if (state.equals(LinphoneCore.RegistrationState.RegistrationCleared)) {
							if (lc != null) {
								LinphoneAuthInfo authInfo = lc.findAuthInfo(proxy.getIdentity(), proxy.getRealm(), proxy.getDomain());
								if (authInfo != null)
									lc.removeAuthInfo(authInfo);
							}
						}
						refreshAccounts();
						// With enable_push_id on, a successful registration on the default domain
						// notifies LinphoneManager.
						if (getResources().getBoolean(R.bool.enable_push_id) && proxy.getDomain().equals(getString(R.string.default_domain)) && state.equals(LinphoneCore.RegistrationState.RegistrationOk))
							LinphoneManager.getInstance().onDefaultDomainRegistered();

						// Only the first failure after a new configuration is reported, because
						// the flag is cleared before the reason is checked. Unauthorized and
						// IOError each show a toast; BadCredentials is only logged.
						if (state.equals(LinphoneCore.RegistrationState.RegistrationFailed) && isNewProxyConfig) {
							isNewProxyConfig = false;
							LinphoneHelper.log("TAG", "RegistrationState.RegistrationFailed");
							if (proxy.getError() == Reason.BadCredentials) {
								LinphoneHelper.log("TAG", "Reason.BadCredentials");
							}
							if (proxy.getError() == Reason.Unauthorized) {
								displayCustomToast(getString(R.string.pop_up_dialog_end_of_config), Toast.LENGTH_LONG);
								LinphoneHelper.log("TAG", "Reason.Unauthorized");
							}
							if (proxy.getError() == Reason.IOError) {
								displayCustomToast(getString(R.string.wrong_pin), Toast.LENGTH_LONG);
								LinphoneHelper.log("TAG", "Reason.IOError");
							}
						}
					}

					@Override
					public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String smessage) {
						// Incoming calls open the incoming screen and new outgoing calls the
						// outgoing screen; on end, error or release, the reset checks whether
						// another call is still running and reopens it.
						if (state == LinphoneCall.State.IncomingReceived) {
							startActivity(new Intent(LinphoneActivity.getInstance(), CallIncomingActivity.class));
						} else if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress) {
							startActivity(new Intent(LinphoneActivity.getInstance(), CallOutgoingActivity.class));
						} else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error || state == LinphoneCall.State.CallReleased) {
							resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
						}

						// The missed-call count is refreshed after every call state change.
						displayMissedCalls(LinphoneManager.getCore().getMissedCallsCount());
					}
				};

				displayMissedCalls(LinphoneManager.isInstantiated() ? LinphoneManager.getCore().getMissedCallsCount() : 0);

				// Maps the display rotation constant to degrees and seeds both the core and
				// deviceOrientation, so the sensor listener only reports later changes.
				int rotation = 0;
				switch (getWindowManager().getDefaultDisplay().getRotation()) {
					case Surface.ROTATION_0:
						rotation = 0;
						break;
					case Surface.ROTATION_90:
						rotation = 90;
						break;
					case Surface.ROTATION_180:
						rotation = 180;
						break;
					case Surface.ROTATION_270:
						rotation = 270;
						break;
				}
				if (LinphoneManager.isInstantiated())
					LinphoneManager.getCore().setDeviceRotation(rotation);
				deviceOrientation = rotation;

				// Reset before the check, because checkInternetConnection only ever sets it to 1.
				internetConnectionStatus = 0;

				checkInternetConnection();

				Log.e("TAG", "InternetConnectionStatus: " + internetConnectionStatus);
				// The sync request reads the device id, so on API 23 and later it runs only when
				// the phone-state permission is already granted; without a connection nothing is
				// sent.
				if (internetConnectionStatus == 1) {
					if (Build.VERSION.SDK_INT >= 23) {
						Log.e("TAG", "Build.VERSION.SDK_INT 23");
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
							Log.e("TAG", "READ_PHONE_STATE GRANTED");
							new ContactSyncUpdate().execute();
						}
					} else {
						new ContactSyncUpdate().execute();
					}
				}
			}
		}

	}

	/**
	 * The toolbar is installed as the action bar and then hidden, so it only anchors the drawer
	 * toggle.
	 */
	public void initToolbar() {
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	/**
	 * Looks up the five footer tab views and the header and footer texts; each tab click is
	 * handled by onClick.
	 */
	private void initButtons() {
		bottomBar = (LinearLayout) findViewById(R.id.footerView);
		historyTab = (ImageView) findViewById(R.id.history);
		historyTab.setOnClickListener(this);
		contactsTab = (ImageView) findViewById(R.id.contacts);
		contactsTab.setOnClickListener(this);
		dialerTab = (ImageView) findViewById(R.id.dialer);
		dialerTab.setOnClickListener(this);
		settingsTab = (ImageView) findViewById(R.id.settings);
		settingsTab.setOnClickListener(this);
		chatTab = (ImageView) findViewById(R.id.chat);
		chatTab.setOnClickListener(this);
		headerText = (TextView) findViewById(R.id.header_text);
		footerText = (TextView) findViewById(R.id.footerText_left);
	}


	/**
	 * The use_fragments resource selects the dual-pane paths used throughout the class.
	 */
	private boolean isTablet() {
		return getResources().getBoolean(R.bool.use_fragments);
	}


	public void hideStatusBar() {
		if (!isTablet()) return;
	}

	/**
	 * On phones, makes the status fragment's view and the top bar visible; any failure on the way,
	 * such as a missing view, is only logged.
	 */
	public void showStatusBar() {
		try {
			if (!isTablet()) {
				if (statusFragment != null && !statusFragment.isVisible()) {
					statusFragment.getView().setVisibility(View.VISIBLE);
				}
				findViewById(R.id.topbar).setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LinphoneHelper.log("TAG", "Exception @ showStatusBar.LinphoneActivity : " + e);
		}
	}

	/**
	 * Arms the one-shot report of the next failed registration.
	 */
	public void setNewProxyConfig() {
		isNewProxyConfig = true;
	}

	private void changeCurrentFragment(FragmentsAvailable newFragmentType, Bundle extras) {
		changeCurrentFragment(newFragmentType, extras, false);
	}

	/**
	 * Same-type requests are ignored, except for CHAT, so that a different conversation can
	 * replace an open one. Leaving the dialer saves its state first. The new fragment gets the
	 * extras as arguments and is placed by changeFragment on phones, or by
	 * changeFragmentForTablets, after which list screens show their first item in the detail pane.
	 */
	private void changeCurrentFragment(FragmentsAvailable newFragmentType, Bundle extras, boolean withoutAnimation) {
		if (newFragmentType == currentFragment && newFragmentType != FragmentsAvailable.CHAT)
			return;

		// If there is no dialer instance, saving fails quietly and the earlier saved state is
		// kept.
		if (currentFragment == FragmentsAvailable.DIALER) {
			try {
				DialerFragment dialerFragment = DialerFragment.getInstance();
				dialerSavedState = getSupportFragmentManager().saveFragmentInstanceState(dialerFragment);

			} catch (Exception e) {

			}
		}
		displayedFragment = null;
		switch (newFragmentType) {
			case HISTORY_LIST:
				displayedFragment = new HistoryListFragment();
				break;
			case HISTORY_DETAIL:
				displayedFragment = new HistoryDetailFragment();
				break;
			case CONTACTS_LIST:
				// Asked for each time the list opens; the list is built either way, and a later
				// grant reaches ContactsManager through onRequestPermissionsResult.
				checkAndRequestReadContactsPermission();
				displayedFragment = new ContactsListFragment();
				break;
			case CONTACT_DETAIL:
				displayedFragment = new ContactDetailsFragment();
				break;
			case CONTACT_EDITOR:
				displayedFragment = new ContactEditorFragment();
				break;
			case DIALER:
				displayedFragment = new DialerFragment();
				// Extras mean a new request, such as a number to dial, so old state is not
				// restored over it.
				if (extras == null) {
					displayedFragment.setInitialSavedState(dialerSavedState);
				}
				break;
			case SETTINGS:
				displayedFragment = new SettingsFragment();
				break;
			case ACCOUNT_SETTINGS:
				displayedFragment = new AccountPreferencesFragment();
				break;
			case ABOUT:
				displayedFragment = new AboutFragment();
				break;
			case EMPTY:
				displayedFragment = new EmptyFragment();
				break;
			case CHAT_LIST:
				displayedFragment = new ChatListFragment();
				break;
			case CHAT:
				displayedFragment = new ChatFragment();
				break;
		}

		// A type with no case leaves displayedFragment null, and nothing changes.
		if (displayedFragment != null) {

			displayedFragment.setArguments(extras);

			if (isTablet()) {
				changeFragmentForTablets(displayedFragment, newFragmentType, withoutAnimation);
				switch (newFragmentType) {
					case HISTORY_LIST:
						((HistoryListFragment) displayedFragment).displayFirstLog();
						break;
					case CONTACTS_LIST:
						((ContactsListFragment) displayedFragment).displayFirstContact();
						break;
					case CHAT_LIST:
						((ChatListFragment) displayedFragment).displayFirstChat();
						break;
				}
			} else {
				changeFragment(displayedFragment, newFragmentType, withoutAnimation);
			}
		}
	}

	/**
	 * List screens replace each other without history; every other screen is added to the back
	 * stack under its type name, so Back removes it.
	 */
	private void changeFragment(Fragment fragment, FragmentsAvailable newFragmentType, boolean withoutAnimation) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if (newFragmentType != FragmentsAvailable.DIALER && newFragmentType != FragmentsAvailable.CONTACTS_LIST && newFragmentType != FragmentsAvailable.CHAT_LIST && newFragmentType != FragmentsAvailable.HISTORY_LIST) {
			transaction.addToBackStack(newFragmentType.toString());
		}

		// Replace current fragment by the new one
		transaction.replace(R.id.panes, fragment, newFragmentType.toString());
		// Allowing state loss lets this run even after onSaveInstanceState; running the pending
		// transactions at once means findFragmentById sees the new screen straight away.
		transaction.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		currentFragment = newFragmentType;
		// The screens cover the tabs and pager; a dialer put there stays hidden, the pager shows its own
		findViewById(R.id.panes).setVisibility(newFragmentType == FragmentsAvailable.DIALER ? View.GONE : View.VISIBLE);
		findViewById(R.id.panes).requestFocus();
	}

	/**
	 * Tablet layout, with a list in panes and a detail in details. EMPTY fills only the details
	 * pane and leaves currentFragment and the history untouched. A detail of the current list goes
	 * into details, and only the contact editor is added to the back stack. Any other type
	 * replaces panes and either puts an EmptyFragment in details or, for dialer, about and
	 * settings screens, hides details.
	 */
	private void changeFragmentForTablets(Fragment fragment, FragmentsAvailable newFragmentType, boolean withoutAnimation) {
		// With display_status_bar_on_dialer set, the status bar is shown only on the dialer.
		if (getResources().getBoolean(R.bool.display_status_bar_on_dialer))
			if (newFragmentType == FragmentsAvailable.DIALER) {
				showStatusBar();
			} else {
				hideStatusBar();
			}
		isEmptyFragment = false; // Reset empty holder

		LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.details);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if (newFragmentType == FragmentsAvailable.EMPTY) {
			detailsLayout.setVisibility(View.VISIBLE);
			isEmptyFragment = true;
			transaction.replace(R.id.details, fragment);

			transaction.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		} else {
			// isDetailOf decides, against the screen shown now, whether the new one belongs in the
			// details pane beside it.
			if (newFragmentType.isDetailOf(currentFragment)) {
				detailsLayout.setVisibility(View.VISIBLE);

				if (newFragmentType == FragmentsAvailable.CONTACT_EDITOR) {
					transaction.addToBackStack(newFragmentType.toString());
				}
				transaction.replace(R.id.details, fragment);

			} else {
				if (newFragmentType == FragmentsAvailable.EMPTY) {
					detailsLayout.setVisibility(View.VISIBLE);
					transaction.replace(R.id.details, new EmptyFragment());
					isEmptyFragment = true;
				}

				if (newFragmentType != FragmentsAvailable.DIALER
						&& newFragmentType != FragmentsAvailable.ABOUT
						&& newFragmentType != FragmentsAvailable.SETTINGS
						&& newFragmentType != FragmentsAvailable.ACCOUNT_SETTINGS) {
					detailsLayout.setVisibility(View.VISIBLE);
					transaction.replace(R.id.details, new EmptyFragment());

				} else {
					detailsLayout.setVisibility(View.GONE);
				}

				transaction.replace(R.id.panes, fragment);
			}

			transaction.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();

			currentFragment = newFragmentType;

			// Opening a top-level screen drops every back-stack entry, so Back cannot return to
			// details of the previous section; an IllegalStateException from the pop is ignored.
			if (newFragmentType == FragmentsAvailable.DIALER
					|| newFragmentType == FragmentsAvailable.SETTINGS
					|| newFragmentType == FragmentsAvailable.CONTACTS_LIST
					|| newFragmentType == FragmentsAvailable.CHAT_LIST
					|| newFragmentType == FragmentsAvailable.HISTORY_LIST) {
				try {
					getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} catch (java.lang.IllegalStateException e) {

				}
			}
			fragmentsHistory.add(currentFragment);
		}
	}

	/**
	 * Parses the URI and names the peer from the matching contact, or else from the address.
	 * Status: outgoing takes priority over missed, and anything else counts as incoming. A visible
	 * history detail in the dual pane is updated in place; otherwise a new one is opened with the
	 * values as extras. An unparsable URI shows nothing.
	 */
	public void displayHistoryDetail(String sipUri, LinphoneCallLog log) {
		LinphoneAddress lAddress;
		try {
			lAddress = LinphoneCoreFactory.instance().createLinphoneAddress(sipUri);
		} catch (LinphoneCoreException e) {
			Log.e("TAG", "Cannot display history details" + e);
			// Wrong SIP URI, don't display details view
			return;
		}

		LinphoneContact contact = ContactsManager.getInstance().findContactFromAddress(lAddress);

		String displayName;
		if (contact != null) {
			displayName = contact.getFullName();
		} else {
			displayName = LinphoneUtils.getAddressDisplayName(sipUri);
		}

		String pictureUri = null;
		if (contact != null && contact.getPhotoUri() != null) {
			pictureUri = contact.getPhotoUri().toString();
		}

		String resultStatus;
		if (log.getDirection() == CallDirection.Outgoing) {
			resultStatus = getString(R.string.outgoing_call);
		} else if (log.getStatus() == LinphoneCallLog.CallStatus.Missed) {
			resultStatus = getString(R.string.missed_call);
		} else {
			resultStatus = getString(R.string.incoming_call);
		}

		// The duration goes through secondsToDisplayableString, while the date is passed on as the
		// raw timestamp number.
		String callTime = secondsToDisplayableString(log.getCallDuration());
		String callDate = String.valueOf(log.getTimestamp());

		// If fragment was already created and it is visible (dual pane layout),
		// no need to recreate one !
		Fragment fragmentDetails = getSupportFragmentManager().findFragmentById(R.id.details);
		if (fragmentDetails != null && fragmentDetails.isVisible() && currentFragment == FragmentsAvailable.HISTORY_DETAIL) {
			((HistoryDetailFragment) fragmentDetails).changeDisplayedHistory(lAddress.asStringUriOnly(), displayName, pictureUri, resultStatus, callTime, callDate);
		} else {
			Bundle extras = new Bundle();
			extras.putString("SipUri", lAddress.asString());
			// PictureUri is stored next to the name and can itself be null when the contact has no
			// photo.
			if (displayName != null) {
				extras.putString("DisplayName", displayName);
				extras.putString("PictureUri", pictureUri);
			}
			extras.putString("CallStatus", resultStatus);
			extras.putString("CallTime", callTime);
			extras.putString("CallDate", callDate);

			changeCurrentFragment(FragmentsAvailable.HISTORY_DETAIL, extras);
		}
	}

	public void displayEmptyFragment() {
		changeCurrentFragment(FragmentsAvailable.EMPTY, new Bundle());
	}

	/**
	 * Relies on the lenient Calendar rolling excess seconds into minutes and hours: 3725 seconds
	 * become 01:02:05. Durations of a day or more wrap, because HH is the hour of the day, so
	 * 90000 seconds show as 01:00:00.
	 */
	@SuppressLint("SimpleDateFormat")
	private String secondsToDisplayableString(int seconds) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		calendar.set(0, 0, 0, 0, 0, seconds);
		return formatter.format(calendar.getTime());
	}

	/**
	 * Reuses a visible contact detail pane on tablets; otherwise opens a detail screen with the
	 * contact and the chat-address-only flag as extras.
	 */
	public void displayContact(LinphoneContact contact, boolean chatAddressOnly) {
		// If fragment was already created and it is visible (dual pane layout),
		// no need to recreate one !
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details);
		if (fragment != null && fragment.isVisible()
				&& currentFragment == FragmentsAvailable.CONTACT_DETAIL) {
			((ContactDetailsFragment) fragment).changeDisplayedContact(contact);
		} else {
			Bundle extras = new Bundle();
			extras.putSerializable("Contact", contact);
			extras.putBoolean("ChatAddressOnly", chatAddressOnly);
			changeCurrentFragment(FragmentsAvailable.CONTACT_DETAIL, extras);
		}
	}

	/**
	 * Opens the contact list; changeCurrentFragment also starts the contacts permission request
	 * for this type.
	 */
	public void displayContacts(boolean chatAddressOnly) {
		Bundle extras = new Bundle();
		extras.putBoolean("ChatAddressOnly", chatAddressOnly);
		changeCurrentFragment(FragmentsAvailable.CONTACTS_LIST, extras);
	}

	/**
	 * Opens the contact list with EditOnClick set and the address to pass on as extras.
	 */
	public void displayContactsForEdition(String sipAddress) {
		Bundle extras = new Bundle();
		extras.putBoolean("EditOnClick", true);
		extras.putString("SipAddress", sipAddress);
		changeCurrentFragment(FragmentsAvailable.CONTACTS_LIST, extras);
	}

	public void displayInapp() {
	}

	/**
	 * Sums the unread counts over all chat rooms; this requires a running core.
	 */
	public int getUnreadMessageCount() {
		int count = 0;
		for (LinphoneChatRoom room : LinphoneManager.getCore().getChatRooms()) {
			count += room.getUnreadMessagesCount();
		}
		return count;
	}

	/**
	 * Opens a conversation with sipUri, or, when sipUri is null, only a draft, as used for shared
	 * text. The disable_chat flag or a parse failure shows nothing. If a chat screen is already
	 * current, it is updated in place or replaced. Otherwise phones open CHAT directly, while
	 * tablets first show CHAT_LIST and call this method again, which then takes the first branch
	 * because currentFragment is now CHAT_LIST. Message notifications are cleared and the unread
	 * badge refreshed at the end.
	 */
	public void displayChat(String sipUri, String messageDraft) {
		if (getResources().getBoolean(R.bool.disable_chat)) return;

		String displayName = null;
		String pictureUri = null;
		String thumbnailUri = null;
		LinphoneAddress lAddress = null;
		if (sipUri != null) {
			try {
				lAddress = LinphoneManager.getCore().interpretUrl(sipUri);
			} catch (LinphoneCoreException e) {
				Log.e("TAG", "Cannot display chat" + e);
				return;
			}

			LinphoneContact contact = ContactsManager.getInstance().findContactFromAddress(lAddress);
			if (contact != null) {
				displayName = contact.getFullName();
			}

			// The thumbnail is read only when the contact has a photo.
			if (contact != null && contact.getPhotoUri() != null) {
				pictureUri = contact.getPhotoUri().toString();
				thumbnailUri = contact.getThumbnailUri().toString();
			}
		}

		if (currentFragment == FragmentsAvailable.CHAT_LIST || currentFragment == FragmentsAvailable.CHAT) {
			// If fragment was already created and it is visible (dual pane layout),
			// no need to recreate one !
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details);
			// An in-place update needs a visible details fragment that is a real chat, not the
			// EmptyFragment placeholder.
			if (fragment != null && fragment.isVisible() && currentFragment == FragmentsAvailable.CHAT && !isEmptyFragment) {
				((ChatFragment) fragment).changeDisplayedChat(sipUri, displayName, pictureUri, messageDraft);
			} else {
				Bundle extras = new Bundle();
				extras.putString("SipUri", sipUri);
				extras.putString("messageDraft", messageDraft);
				// Name and pictures go into the extras only when sipUri was given and the parsed
				// address carries a display name of its own.
				if (sipUri != null && lAddress.getDisplayName() != null) {
					extras.putString("DisplayName", displayName);
					extras.putString("PictureUri", pictureUri);
					extras.putString("ThumbnailUri", thumbnailUri);
				}

				changeCurrentFragment(FragmentsAvailable.CHAT, extras);
			}
		} else {
			if (isTablet()) {
				changeCurrentFragment(FragmentsAvailable.CHAT_LIST, null);
				displayChat(sipUri, messageDraft);
			} else {
				Bundle extras = new Bundle();
				extras.putString("SipUri", sipUri);
				extras.putString("messageDraft", messageDraft);
				if (sipUri != null && lAddress.getDisplayName() != null) {
					extras.putString("DisplayName", displayName);
					extras.putString("PictureUri", pictureUri);
					extras.putString("ThumbnailUri", thumbnailUri);
				}

				changeCurrentFragment(FragmentsAvailable.CHAT, extras);
			}
		}
		// Runs on every path that gets this far, clearing the message notification and its count.
		LinphoneService.instance().removeMessageNotification();
		LinphoneService.instance().resetMessageNotifCount();
		displayMissedChats(getUnreadMessageCount());
	}

	/**
	 * Handles both the drawer buttons and the footer tabs by view id, and resetSelection runs
	 * first on every click. Chat moves the pager to page 2 and contacts to page 0. Logout leaves
	 * the drawer open behind its dialog.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		resetSelection();
		switch (id) {
			case R.id.tab_close:
				drawerLayout.closeDrawer(GravityCompat.END);
				break;
			case R.id.tab_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				drawerLayout.closeDrawer(GravityCompat.END);
				break;
			case R.id.tab_chat:
				viewPager.setCurrentItem(2, true);
				drawerLayout.closeDrawer(GravityCompat.END);
				break;
			case R.id.tab_contacts:
				viewPager.setCurrentItem(0, true);
				drawerLayout.closeDrawer(GravityCompat.END);
				break;
			case R.id.tab_history:
				displayHistory();
				drawerLayout.closeDrawer(GravityCompat.END);
				break;
			case R.id.tab_topup:
				drawerLayout.closeDrawer(GravityCompat.END);
				startActivity(new Intent(this, TopupActivity.class));
				break;
			case R.id.tab_account:
				drawerLayout.closeDrawer(GravityCompat.END);

				// The database viewer opens only when the testing flag is set.
				if (getResources().getBoolean(R.bool.testing)) {

					startActivity(new Intent(this, AndroidDatabaseManager.class));

				}
				break;
			case R.id.tab_share:
				drawerLayout.closeDrawer(GravityCompat.END);
				showShareDialog();
				break;
			case R.id.tab_logout:
				showLogoutDialog("Are you sure you want to Logout?");
				break;
		}
	}

	/**
	 * History is its own activity, not a fragment placed in the panes.
	 */
	public void displayHistory() {
		startActivity(new Intent(this, HistorySimpleActivity.class));
	}

	public void launchIntent(Intent i) {
		startActivity(i);
	}


	/**
	 * Builds a full-width dialog with no title that lists share targets. Each option either hands
	 * a fixed invitation text to another app or only shows a toast, and most options close the
	 * dialog afterwards.
	 */
	public void showShareDialog() {

		View shareView = getLayoutInflater().inflate(R.layout.share_dialog, null);

		final Dialog shareDialog = new Dialog(LinphoneActivity.this);
		shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		shareDialog.setContentView(shareView);

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		PackageManager pm = getPackageManager();
		pm.queryIntentActivities(shareIntent, 0);

		LinearLayout dialog_share_sms = (LinearLayout) shareView.findViewById(R.id.sms_contact);
		LinearLayout dialog_share_facebook = (LinearLayout) shareView.findViewById(R.id.facebook);
		LinearLayout dialog_share_images = (LinearLayout) shareView.findViewById(R.id.app_local_image);
		LinearLayout dialog_share_linkedin = (LinearLayout) shareView.findViewById(R.id.linkedin);
		LinearLayout dialog_share_email = (LinearLayout) shareView.findViewById(R.id.email_id);
		LinearLayout dialog_share_microblogging = (LinearLayout) shareView.findViewById(R.id.app_microblogging);
		LinearLayout dialog_share_whatsapp = (LinearLayout) shareView.findViewById(R.id.whatsapp);

		dialog_share_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An sms: URI without a number lets the messaging app ask for the recipient while
				// the body is already filled in.
				Intent sms_intent = new Intent(Intent.ACTION_VIEW);
				sms_intent.setData(Uri.parse("sms:"));

				sms_intent.putExtra("sms_body", "Voxly, Let's talk and text for free\".Please download the Voxly app here."
						+ " Descargar aqu\u00ed http://www.voxly.example/apps");
				startActivity(sms_intent);
				Toast.makeText(LinphoneActivity.this, "Feature Currently Not Supported", Toast.LENGTH_SHORT).show();

				shareDialog.dismiss();
			}
		});

		dialog_share_facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(LinphoneActivity.this, "Facebook is not Installed", Toast.LENGTH_SHORT).show();

				shareDialog.dismiss();
			}
		});

		dialog_share_images.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(LinphoneActivity.this, "Feature Currently Not Supported", Toast.LENGTH_SHORT).show();

				shareDialog.dismiss();
			}
		});

		dialog_share_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(LinphoneActivity.this, "Feature Currently Not Supported", Toast.LENGTH_SHORT).show();

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]
						{
								""
						});
				intent.putExtra(Intent.EXTRA_SUBJECT, "Voxly");
				intent.putExtra(Intent.EXTRA_TEXT, "Voxly, Let's talk and text for free\".Please download the Voxly app here. Descargar aqu\u00ed http://www.voxly.example/apps");
				// When no app accepts the mail intent, starting the chooser throws and only a
				// toast is shown.
				try {
					startActivity(Intent.createChooser(intent, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}

				shareDialog.dismiss();
			}
		});

		dialog_share_linkedin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");

					String message = "Voxly, Let's talk and text for free\".Please download the Voxly app here. Descargar aqu\u00ed http://www.voxly.example/apps";

					intent.putExtra(Intent.EXTRA_TEXT, message);

					boolean linkedInInstalled = false;

					PackageManager pm1 = getPackageManager();
					List<ApplicationInfo> packages = pm1.getInstalledApplications(PackageManager.GET_META_DATA);
					// The first installed package whose lowercased name matches the pattern, used
					// as a regular expression, becomes the explicit target; if none matches, only
					// a toast appears. This option leaves the dialog open.
					for (ApplicationInfo packageInfo : packages) {
						if (packageInfo.packageName.toLowerCase().matches("com.linkedin.android")) {
							linkedInInstalled = true;
							intent.setPackage(packageInfo.packageName);
							break;
						}
					}

					if (linkedInInstalled) {
						startActivity(intent);
					} else {
						Toast.makeText(LinphoneActivity.this, "LinkedIn not Insatlled", Toast.LENGTH_SHORT).show();

					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(LinphoneActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();

				}

			}
		});

		dialog_share_microblogging.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(LinphoneActivity.this, "Feature Currently Not Supported", Toast.LENGTH_SHORT).show();
				shareDialog.dismiss();
			}
		});

		dialog_share_whatsapp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final PackageManager pm = getPackageManager();
				try {
					Intent waIntent = new Intent(Intent.ACTION_SEND);
					waIntent.setType("text/plain");
					String text = "Voxly, Let's talk and text for free\".Please download the Voxly app here. Descargar aqu\u00ed http://www.voxly.example/apps";

					// Throws NameNotFoundException when the package is absent, which skips
					// straight to the not-installed toast.
					pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
					waIntent.setPackage("com.whatsapp");

					waIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(Intent.createChooser(waIntent, "Share with"));

				} catch (PackageManager.NameNotFoundException e) {
					Toast.makeText(LinphoneActivity.this, "WhatsApp is not Installed",
							Toast.LENGTH_SHORT).show();
				}

				// This toast is shown on both outcomes, after either the share chooser or the
				// error toast.
				Toast.makeText(LinphoneActivity.this, "Feature Currently Not Supported", Toast.LENGTH_SHORT).show();

				shareDialog.dismiss();
			}
		});
		// The width is forced to match the parent, and the animation style is set on the window's
		// attribute object just before the dialog is shown.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(shareDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		shareDialog.getWindow().setGravity(Gravity.CENTER);
		shareDialog.getWindow().setAttributes(lp);
		shareDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		shareDialog.show();
		shareDialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialog.dismiss();

			}
		});

	}

	/**
	 * Asks for confirmation. Yes deletes the local contact database, makes account 0 the default,
	 * clears the register and call preferences and resets db_validate, then restarts through the
	 * launcher. Because pin_no is gone, the next onCreate sends the user to Register.
	 */
	public void showLogoutDialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("Warning!")
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.cancel();

							deleteDatabase("ZutephoneContact.db");
						} catch (Exception e) {
							Log.e("Exception", "history_calllog is null ");
							e.printStackTrace();
						}

						if (linphonePreferences.getAccountCount() > 0) {
							linphonePreferences.setDefaultAccount(0);
						}

						// The clear on the shared editor is only written when its apply runs
						// below; the db_validate change goes through an editor of its own.
						registerPrefsEditor.clear();

						PreferenceManager.getDefaultSharedPreferences(LinphoneActivity.this).edit().putInt("db_validate", 0).apply();

						registerPrefsEditor.apply();

						getSharedPreferences("callPreferance", MODE_PRIVATE).edit().clear().apply();
						finish();
						startActivity(new Intent(LinphoneActivity.this, LinphoneLauncherActivity.class));
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Shows a server push message in a popup that cannot be cancelled; onCreate and onNewIntent
	 * call it for the message extra.
	 */
	public void showAlertPopupFCM(String message) {

		LinphoneHelper.log("FCM", "showAlertPopupFCM : " + message);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("Callora")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}


	/**
	 * Requires initButtons to have run, because all five tab views are dereferenced.
	 */
	private void resetSelection() {
		historyTab.setSelected(false);
		contactsTab.setSelected(false);
		dialerTab.setSelected(false);
		settingsTab.setSelected(false);
		chatTab.setSelected(false);
	}

	public void showBottomBar(Boolean showBottom) {
		return;
	}

	public void hideBottomBar() {
		return;
	}

	/**
	 * Only moves the highlight and currentFragment and replaces no screen, so a
	 * changeCurrentFragment for the same type straight afterwards would be skipped as a repeat.
	 */
	public void selectMenu(FragmentsAvailable top) {
		currentFragment = top;

		resetSelection();
		switch (top) {
			case HISTORY_LIST:
			case HISTORY_DETAIL:
				historyTab.setSelected(true);
				break;
			case CONTACTS_LIST:
			case CONTACT_DETAIL:
			case CONTACT_EDITOR:
				contactsTab.setSelected(true);
				break;
			case DIALER:
				dialerTab.setSelected(true);
				break;
			case SETTINGS:
			case ACCOUNT_SETTINGS:
				settingsTab.setSelected(true);
				break;
			case ABOUT:
				showBottomBar(true);
				break;
			case CHAT_LIST:
			case CHAT:
				chatTab.setSelected(true);
				break;
		}
	}

	/**
	 * Only the window's soft-input mode changes: the keyboard starts hidden and the window pans
	 * instead of resizing.
	 */
	public void updateDialerFragment(DialerFragment dialerFragment) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * With no extras, the dialer gets back its saved state.
	 */
	public void goToDialer() {
		changeCurrentFragment(FragmentsAvailable.DIALER, null);
	}

	public void onMessageSent(String newText, final String number) {

		Fragment shownFragment = getSupportFragmentManager().findFragmentById(R.id.panes);

		// Classes are compared with ==, so the list is refreshed only when the panes hold exactly
		// a ChatListFragment.
		if (shownFragment.getClass() == ChatListFragment.class) {
			((ChatListFragment) shownFragment).refresh();
		}
	}

	public void updateStatusFragment(StatusFragment fragment) {
		statusFragment = fragment;
	}

	public void displaySettings() {
		changeCurrentFragment(FragmentsAvailable.SETTINGS, null);
	}

	/**
	 * The account index goes to the preferences screen in the Account extra.
	 */
	public void displayAccountSettings(int accountToEdit) {
		Bundle extras = new Bundle();
		extras.putInt("Account", accountToEdit);

		changeCurrentFragment(FragmentsAvailable.ACCOUNT_SETTINGS, extras);
	}

	// Chat
	public List<String> getChatList() {
		// Returns peer addresses of rooms that have history, ordered with the newest last message
		// first; empty rooms are dropped before sorting, so getHistory(1) in the comparator always
		// has a message at index 0.
		List<String> rooms = new ArrayList<String>();
		LinphoneChatRoom[] chatRooms = LinphoneManager.getCore().getChatRooms();
		List<LinphoneChatRoom> ordered_chatRooms = new ArrayList<LinphoneChatRoom>();

		for (LinphoneChatRoom lcr : chatRooms) {
			if (lcr.getHistorySize() > 0) {
				ordered_chatRooms.add(lcr);
			}
		}

		if (ordered_chatRooms.size() > 1) {
			// Ordering chatrooms by the timestamp of their last message
			Collections.sort(ordered_chatRooms, new Comparator<LinphoneChatRoom>() {
				@Override
				public int compare(LinphoneChatRoom room1, LinphoneChatRoom room2) {
					return compareRooms(room1, room2);
				}


				public int compareRooms(LinphoneChatRoom chatRoom1, LinphoneChatRoom chatRoom2) {
					LinphoneChatMessage[] msg1 = chatRoom1.getHistory(1);
					LinphoneChatMessage[] msg2 = chatRoom2.getHistory(1);
					long time1 = msg1[0].getTime();
					long time2 = msg2[0].getTime();
					// Descending order: the room whose last message is later returns -1 and sorts
					// first; for example, times 200 and 100 give -1.
					if (time1 > time2)
						return -1;
					if (time2 > time1)
						return 1;
					return 0;
				}
			});
		}

		for (LinphoneChatRoom cr : ordered_chatRooms) {
			rooms.add(cr.getPeerAddress().asStringUriOnly());
		}

		return rooms;
	}

	/**
	 * Clears the whole message history of the room with that peer.
	 */
	public void removeFromChatList(String sipUri) {
		LinphoneManager.getCore().getOrCreateChatRoom(sipUri).deleteHistory();
	}

	public void updateMissedChatCount() {
		displayMissedChats(getUnreadMessageCount());
	}

	public void displayMissedCalls(int missedCallsCount) {
	}

	private void displayMissedChats(int count) {
	}

	/**
	 * Inflates the custom toast layout, puts the message in it and centres it on screen.
	 */
	public void displayCustomToast(String message, int duration) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));
		TextView toastText = (TextView) layout.findViewById(R.id.toast);
		toastText.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Returns the dialog without showing it, so the caller must show it. The window fills the
	 * screen over a blue fill at alpha 200 of 255.
	 */
	public Dialog displayDialog(String message) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Drawable d = new ColorDrawable(ContextCompat.getColor(this, R.color.hala_text_blue));
		d.setAlpha(200);
		dialog.setContentView(R.layout.thank_view);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(d);

		TextView messageView = (TextView) dialog.findViewById(R.id.dialog_message);
		messageView.setText(message);

		return dialog;
	}

	/**
	 * Builds an off-screen AddressText only to carry the name and the number into newOutgoingCall.
	 */
	public void setAddressGoToDialerAndCall(String displayName, String numberOrSipAddress, Uri photo) {
		AddressText address = new AddressText(this, null);
		address.setDisplayedName(displayName);
		address.setText(numberOrSipAddress);
		LinphoneManager.getInstance().newOutgoingCall(address);
	}


	/**
	 * Request code 19 is what onActivityResult matches for the return from a call; the orientation
	 * sensor is started so that rotations during the call reach the core.
	 */
	public void startCallActivity(LinphoneCall call) {
		Intent intent = new Intent(this, CallActivity.class);
		startOrientationSensor();
		startActivityForResult(intent, 19);
	}

	/**
	 * The listener is created once and enabled again for each call; it is disabled only in
	 * onDestroy.
	 */
	private synchronized void startOrientationSensor() {
		if (orientationListener == null) {
			orientationListener = new LocalOrientationEventListener(this);
		}
		orientationListener.enable();
	}

	public Boolean isCallTransfer() {
		return transferring;
	}

	/**
	 * Highlights the dialer tab and, when asked, switches the dialer's buttons into transfer mode.
	 */
	private void showDialer(boolean transfer) {
		selectMenu(FragmentsAvailable.DIALER);
		DialerFragment fragment = DialerFragment.getInstance();
		if (fragment != null) {
			fragment.updateCallButtons(transfer);
		}
	}

	/**
	 * Puts the dialer's buttons into their in-call state, then reopens the first call if any
	 * remain: the incoming screen while it is still ringing in, the call screen otherwise.
	 */
	public void resetClassicMenuLayoutAndGoBackToCallIfStillRunning() {
		LinphoneHelper.log("CALL", "resetClassicMenuLayoutAndGoBackToCallIfStillRunning");
		DialerFragment fragment = DialerFragment.getInstance();
		if (fragment != null) {
			fragment.updateCallButtons(true);
		}

		if (!LinphoneManager.isInstantiated()) return;
		if (LinphoneManager.getCore().getCallsNb() > 0) {
			LinphoneCall call = LinphoneManager.getCore().getCalls()[0];
			if (call.getState() == LinphoneCall.State.IncomingReceived) {
				startActivity(new Intent(this, CallIncomingActivity.class));
			} else {
				startCallActivity(call);
			}
		}
	}

	/**
	 * Opens the contact editor for a new contact, with the address under NewSipAdress.
	 */
	public void addContact(String name, String numberOrSipAddress) {
		Bundle extras = new Bundle();
		extras.putSerializable("NewSipAdress", numberOrSipAddress);

		changeCurrentFragment(FragmentsAvailable.CONTACT_EDITOR, extras);
	}


	public void editContact(LinphoneContact contact) {
		Bundle extras = new Bundle();
		extras.putSerializable("Contact", contact);

		changeCurrentFragment(FragmentsAvailable.CONTACT_EDITOR, extras);
	}

	/**
	 * The same editor, opened on an existing contact with an extra address to add.
	 */
	public void editContact(LinphoneContact contact, String sipAddress) {
		Bundle extras = new Bundle();
		extras.putSerializable("Contact", contact);
		extras.putSerializable("NewSipAdress", sipAddress);

		changeCurrentFragment(FragmentsAvailable.CONTACT_EDITOR, extras);
	}

	/**
	 * Stops the service and then ends the whole process, not just this activity.
	 */
	public void exit() {
		finish();
		stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		activityManager.killBackgroundProcesses(getString(R.string.app_name));
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * A screen requested from onActivityResult is applied here, once the activity is resumed.
	 * changeCurrentFragment must run before selectMenu, because selectMenu sets currentFragment
	 * and would make the change look like a repeat.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();

		if (pendingFragment != FragmentsAvailable.UNKNOW) {
			changeCurrentFragment(pendingFragment, null, true);
			selectMenu(pendingFragment);
			pendingFragment = FragmentsAvailable.UNKNOW;
		}
	}

	/**
	 * Code 123 is the return from preferences, which either exits or names a screen for
	 * onPostResume. Code 19 is the return from the call screen: PreviousActivity=19 keeps onResume
	 * from reopening the call. Code 206 is the return from the overlay permission settings. Other
	 * codes go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1 && requestCode == 123) {
			//Back from preferences
			if (data.getExtras().getBoolean("Exit", false)) {
				// If we should exit, exit
				exit();
			} else {
				// Else update the fragment to display
				pendingFragment = (FragmentsAvailable) data.getExtras().getSerializable("FragmentToDisplay");
			}
		} else if (resultCode == 1 && requestCode == 19) {
			// Back from in-call view
			getIntent().putExtra("PreviousActivity", 19);

			// The call screen may return no data, and then transfer mode is off.
			if (data != null) {
				transferring = data.getBooleanExtra("Transfer", false);
			} else {
				transferring = false;
			}

			// A chat request from the call screen becomes a pending CHAT_LIST, which is shown
			// after resume.
			boolean shouldGotoChat = (data != null && data.getBooleanExtra("chat", false));
			if (shouldGotoChat) {
				pendingFragment = FragmentsAvailable.CHAT_LIST;
			}

			// While calls remain, only the dialer is shown; with none left, the reset below finds
			// no call to reopen.
			if (LinphoneManager.getCore().getCallsNb() > 0) {
				showDialer(transferring);
			} else {
				resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
			}
		} else if (requestCode == 206) {
			// Back from Permission preference
			if (Compatibility.canDrawOverlays(LinphoneActivity.this)) {
				//The "draw over other apps" permission has been granted
				linphonePreferences.setOverlayEnabled(true);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Forgets the call-screen marker and detaches the core listener, so no call events start
	 * activities while paused; isPaused reports this state.
	 */
	@Override
	protected void onPause() {
		getIntent().putExtra("PreviousActivity", 0); // Forget the previous activity
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (core != null) {
			core.removeListener(coreListener);
		}

		transferring = false;
		isPausedFlag = true;
		super.onPause();
	}

	/**
	 * Returns true when overlays are already allowed; otherwise it opens the system setting and
	 * returns false, and the outcome arrives as request 206.
	 */
	public boolean checkAndRequestOverlayPermission() {
		boolean result = true;
		Log.e("TAG", "[Permission] Draw overlays permission is " + (Compatibility.canDrawOverlays(LinphoneActivity.this) ? "granted" : "denied"));
		if (!Compatibility.canDrawOverlays(LinphoneActivity.this)) {
			Log.e("TAG", "[Permission] Asking for overlay");
			startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 206);
			result = false;
		}
		return result;
	}

	/**
	 * Code 0 has no case in onRequestPermissionsResult, so its answers only pass through the
	 * contacts check there.
	 */
	public void checkAndRequestWriteExternalStoragePermission() {
		checkAndRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
	}

	public void checkAndRequestCameraPermission() {
		checkAndRequestPermission(Manifest.permission.CAMERA, 0);
	}

	/**
	 * 208 has no case of its own; a grant is caught by the contacts check that runs after the
	 * switch.
	 */
	public void checkAndRequestReadContactsPermission() {
		checkAndRequestPermission(Manifest.permission.READ_CONTACTS, 208);
	}

	/**
	 * Answers to 209 and 211 are delivered to displayedFragment cast to SettingsFragment, so that
	 * screen must be the one shown when they arrive.
	 */
	public void checkAndRequestRecordAudioPermission() {
		checkAndRequestPermission(Manifest.permission.RECORD_AUDIO, 209);
	}

	public void checkAndRequestRecordAudioPermissionForHeadset() {
		checkAndRequestPermission(Manifest.permission.RECORD_AUDIO, 211);
	}

	public void checkAndRequestRingtonePermission() {
		checkAndRequestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 210);
	}

	/**
	 * Requests storage and camera together under code 0, asking only for the ones not yet granted.
	 */
	public void checkAndRequestPermissionsToSendImage() {
		ArrayList<String> needs = new ArrayList<String>();
		int storagePermissionStatus = getPackageManager().checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, getPackageName());
		Log.e("TAG", "[Permission] Read external storage permission is " + (storagePermissionStatus == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
		int cameraPermissionStatus = getPackageManager().checkPermission(android.Manifest.permission.CAMERA, getPackageName());
		Log.e("TAG", "[Permission] Camera permission is " + (cameraPermissionStatus == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

		if (storagePermissionStatus != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
			Log.e("TAG", "[Permission] Asking for read external storage");
			needs.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if (cameraPermissionStatus != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA);
			Log.e("TAG", "[Permission] Asking for camera");
			needs.add(Manifest.permission.CAMERA);
		}

		if (needs.size() > 0) {
			ActivityCompat.requestPermissions(this, needs.toArray(new String[needs.size()]), 0);
		}
	}

	/**
	 * Requests a single permission only when it is not granted; the answer comes back through
	 * onRequestPermissionsResult with the given code.
	 */
	public void checkAndRequestPermission(String permission, int requestCode) {
		int permissionStatus = getPackageManager().checkPermission(permission, getPackageName());
		Log.e("TAG", "[Permission] " + permission + " is " + (permissionStatus == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
			Log.e("TAG", "[Permission] Asking for " + permission);
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
		}
	}

	/**
	 * An empty permissions array, as when a request is interrupted, is ignored. Results are
	 * dispatched by request code using the first grant. The READ_CONTACTS grant is then looked up
	 * by name in any request, so a combined request still reaches ContactsManager.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (permissions.length <= 0) return;

		int indexContactsPermission = -1;
		for (int i = 0; i < permissions.length; i++) {
			Log.e("TAG", "[Permission] " + permissions[i] + " is " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
			if (permissions[i].compareTo(Manifest.permission.READ_CONTACTS) == 0) {
				indexContactsPermission = i;
			}
		}

		switch (requestCode) {
			case 207:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					ContactsManager.getInstance().onContactsPermissionGranted(getApplicationContext(), getContentResolver());
				} else {
					// Permission denied
					ContactsManager.getInstance().onContactsPermissionDenied(getApplicationContext(), getContentResolver());
				}
				break;
			case 209:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					((SettingsFragment) displayedFragment).onRecordAudioPermissionGranted();
				} else {
					// Permission denied
					((SettingsFragment) displayedFragment).onRecordAudioPermissionDenied();
				}
				break;
			case 210:
				// Request 210 also covers onStart's combined request; the ringtone result is
				// applied only when storage is first in the list, which onStart ensures by adding
				// it first.
				if (permissions[0].compareTo(Manifest.permission.READ_EXTERNAL_STORAGE) == 0) {
					// Note permission to access external storage for ring tone
					boolean permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					linphonePreferences.setRingtonePermissionGranted(permissionGranted);
					LinphoneManager.getInstance().onRingtonePermissionResult(permissionGranted);
				}
				break;
			case 211:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					((SettingsFragment) displayedFragment).onHeadsetPermissionGranted();
				}
				break;
		}

		if (indexContactsPermission >= 0 && grantResults[indexContactsPermission] == PackageManager.PERMISSION_GRANTED) {
			ContactsManager.getInstance().onContactsPermissionGranted(getApplicationContext(), getContentResolver());
		}
	}

	/**
	 * Checks storage, phone state and contacts, and asks again only on the first request or while
	 * the system still allows a rationale, so a permanent denial is not asked again. Example: with
	 * all three missing on first run, the request is [READ_EXTERNAL_STORAGE, READ_PHONE_STATE,
	 * READ_CONTACTS] under code 210; index 0 drives the ringtone case, and index 2 the contacts
	 * check.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ArrayList<String> needs = new ArrayList<String>();
		int contactsPermissionStatus = getPackageManager().checkPermission(android.Manifest.permission.READ_CONTACTS, getPackageName());
		Log.e("TAG", "[Permission] Contacts permission is " + (contactsPermissionStatus == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
		int phoneStatePermissionStatus = getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, getPackageName());
		Log.e("TAG", "[Permission] Read phone state permission is " + (phoneStatePermissionStatus == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
		int ringtonePermissionStatus = getPackageManager().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getPackageName());
		Log.e("TAG", "[Permission] Read external storage for ring tone permission is " + (ringtonePermissionStatus == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

		if (ringtonePermissionStatus != PackageManager.PERMISSION_GRANTED &&
				(linphonePreferences.isFirstPermissionRequest(Manifest.permission.READ_EXTERNAL_STORAGE) ||
						ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE))) {
			Log.e("TAG", "[Permission] Asking for read external storage for ring tone");
			needs.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if (phoneStatePermissionStatus != PackageManager.PERMISSION_GRANTED &&
				(linphonePreferences.isFirstPermissionRequest(Manifest.permission.READ_PHONE_STATE) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE))) {
			Log.e("TAG", "[Permission] Asking for read phone state");
			needs.add(Manifest.permission.READ_PHONE_STATE);
		}

		if (contactsPermissionStatus != PackageManager.PERMISSION_GRANTED &&
				(linphonePreferences.isFirstPermissionRequest(Manifest.permission.READ_CONTACTS) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS))) {
			Log.e("TAG", "[Permission] Asking for contacts");
			needs.add(Manifest.permission.READ_CONTACTS);
		}

		if (needs.size() > 0) {
			ActivityCompat.requestPermissions(this, needs.toArray(new String[needs.size()]), 210);
		}
	}

	/**
	 * The screen type survives recreation and is read back in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("currentFragment", currentFragment);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Makes sure the service runs, attaches the core listener, and refreshes accounts, counts and
	 * credentials. It then reopens a running call, unless the previous activity was the call
	 * screen or a notification intent asked not to. Shared text in the launch intent opens a chat
	 * with it as a draft.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!LinphoneService.isReady()) {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		}
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (core != null) {
			core.addListener(coreListener);
		}

		// On tablets, screens without a detail keep the details pane hidden after resuming.
		if (isTablet()) {
			LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.details);
			if (currentFragment == FragmentsAvailable.DIALER || currentFragment == FragmentsAvailable.ABOUT || currentFragment == FragmentsAvailable.SETTINGS || currentFragment == FragmentsAvailable.ACCOUNT_SETTINGS) {
				detailsLayout.setVisibility(View.GONE);
			}
		}

		refreshAccounts();

		if (getResources().getBoolean(R.bool.activate_account_linking_as_default)) {
			checkAccountLinking();
		}

		updateMissedChatCount();

		displayMissedCalls(LinphoneManager.getCore().getMissedCallsCount());

		LinphoneManager.getInstance().refreshAuthInfos();

		LinphoneHelper.log("CALL",
				"PreviousActivity @ onResume :" + getIntent().getIntExtra("PreviousActivity", 0) +
						" doNotGoToCallActivity:" + doNotGoToCall);

		// Only the first call is checked: ringing in opens the incoming screen, an outgoing call
		// still being set up opens the outgoing screen, and any other state opens the call screen.
		if (getIntent().getIntExtra("PreviousActivity", 0) != 19 && !doNotGoToCall) {
			if (LinphoneManager.getCore().getCalls().length > 0) {
				LinphoneCall currentCall = LinphoneManager.getCore().getCalls()[0];
				LinphoneCall.State callState = currentCall.getState();
				if (callState == LinphoneCall.State.IncomingReceived) {
					startActivity(new Intent(this, CallIncomingActivity.class));
				} else if (callState == LinphoneCall.State.OutgoingInit || callState == LinphoneCall.State.OutgoingProgress || callState == LinphoneCall.State.OutgoingRinging) {
					startActivity(new Intent(this, CallOutgoingActivity.class));
				} else {
					LinphoneHelper.log("CALL", "callState:" + callState);
					startCallActivity(currentCall);
				}
			}
		}

		// getIntent still returns the launching intent, because onNewIntent here does not call
		// setIntent.
		Intent sharedData = getIntent();
		if (sharedData.getStringExtra("msgShared") != null) {
			displayChat(null, sharedData.getStringExtra("msgShared"));
		}

		// The flags are reset last, so a notification's doNotGoToCall covers only this one resume.
		doNotGoToCall = false;
		isPausedFlag = false;
	}

	/**
	 * Returns the _ID of the first contact matching the number through the phone lookup filter, or
	 * -1 when nothing matches or the query fails; the cursor is always closed.
	 */
	private static long getContactIdFromNumber(ContentResolver cr, String phoneNumber) {
		long contactId = -1;
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

			String[] projection = {
					ContactsContract.Data._ID
			};

			cursor = cr.query(uri, projection, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {

				int idColumn = cursor.getColumnIndex(ContactsContract.Data._ID);
				contactId = cursor.getLong(idColumn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();

			}
		}
		return contactId;
	}

	/**
	 * Loads one row of the local History table by ID and opens the history detail with its values,
	 * plus the contact id of the dialled number, which is -1 when the number is not a saved
	 * contact. The row must exist, since the result of moveToFirst is not checked, and the
	 * database must have opened in onCreate.
	 */
	public void displayDialerHistoryDetail(String sipUri, String historyId) {

		LinphoneAddress lAddress;
		try {
			lAddress = LinphoneCoreFactory.instance().createLinphoneAddress(sipUri);
		} catch (LinphoneCoreException e) {
			Log.e("TAG", "Cannot display dialer_his details" + e);
			// Wrong SIP URI, don't display details view
			return;
		}

		Cursor c = database.rawQuery("SELECT * FROM History WHERE ID = ?", new String[]{historyId});

		c.moveToFirst();

		Log.e("ColumnIs", "==>>   " + c.getCount() + "-ID-" + c.getString(c.getColumnIndex("ID")) +
				"-DisplayName-" + c.getString(c.getColumnIndex("displayName")) + "-status-" + c.getString(c.getColumnIndex("status"))
				+ "-callTime-" + c.getString(c.getColumnIndex("callTime")) + "-callDate-" + c.getString(c.getColumnIndex("callDate")));

		String displayName = c.getString(c.getColumnIndex("displayName"));
		String status = c.getString(c.getColumnIndex("status"));
		String dialledNumber = c.getString(c.getColumnIndex("contactNo"));
		String callTime = c.getString(c.getColumnIndex("callTime"));
		String callDate = c.getString(c.getColumnIndex("callDate"));
		c.close();

		long contact_id = getContactIdFromNumber(getContentResolver(), dialledNumber);
		Log.e("Saved Number", "ContactID::"+contact_id);

		Bundle extras = new Bundle();
		extras.putString("SipUri", sipUri);
		if (displayName != null) {
			extras.putString("DisplayName", displayName);
			extras.putString("PictureUri", null);
		}
		extras.putString("CallStatus", status);
		extras.putString("CallTime", callTime);
		extras.putString("CallDate", callDate);
		extras.putString("CallNo", dialledNumber);
		extras.putLong("added", contact_id);
		Log.e("VoxlyCallLogs", "SipUri........" + sipUri + "  displayName  " + displayName + " pictureUri " + null + " status " + status + " callTime " + callTime + " callDate " + callDate);

		changeCurrentFragment(FragmentsAvailable.HISTORY_DETAIL, extras);

	}

	/**
	 * Disables the orientation sensor, closes the database and clears instance before the
	 * superclass teardown; after that, the view tree is unhooked from its background drawables.
	 */
	@Override
	protected void onDestroy() {
		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}
		if (database != null) {
			database.close();
		}
		instance = null;
		super.onDestroy();
		View view = findViewById(R.id.topLayout);
		unbindDrawables(view);
		System.gc();
	}

	/**
	 * Walks the tree depth first, cutting each background's callback and emptying every group; an
	 * AdapterView is skipped because it does not support removeAllViews.
	 */
	private void unbindDrawables(View view) {
		if (view != null && view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * onNewIntent runs before onResume, so setting doNotGoToCall here keeps the next resume from
	 * jumping into a call. The chat, history and in-app flags are tried in that order, and a
	 * Notification flag reopens the first call. Anything else goes to the dialer and then to a
	 * ringing call, through the call screen if it is already open.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle extras = intent.getExtras();

		if (extras != null) {
			LinphoneHelper.log("CALL", "onNewIntent Notification:" + extras.getBoolean("Notification", false));
		}

		if (extras != null && extras.getString("message") != null) {
			showAlertPopupFCM(extras.getString("message"));
		}

		if (extras != null && extras.getBoolean("GoToChat", false)) {
			LinphoneService.instance().resetMessageNotifCount();
			String remoteSipUri = extras.getString("ChatContactSipUri");
			doNotGoToCall = true;
			displayChat(remoteSipUri, null);
		} else if (extras != null && extras.getBoolean("GoToHistory", false)) {
			doNotGoToCall = true;
			changeCurrentFragment(FragmentsAvailable.HISTORY_LIST, null);
		} else if (extras != null && extras.getBoolean("GoToInapp", false)) {
			LinphoneService.instance().resetMessageNotifCount();
			doNotGoToCall = true;
			displayInapp();
		} else if (extras != null && extras.getBoolean("Notification", false)) {
			LinphoneHelper.log("CALL", "onNewIntent getCallsNb:" + LinphoneManager.getCore().getCallsNb());
			if (LinphoneManager.getCore().getCallsNb() > 0) {
				LinphoneCall call = LinphoneManager.getCore().getCalls()[0];
				LinphoneHelper.log("CALL", "onNewIntent starting CallActivity");
				startCallActivity(call);
			}
		} else {
			DialerFragment dialer = DialerFragment.getInstance();
			if (dialer != null) {
				// A number from an intercepted call is either shown or only typed in, depending on
				// automatically_start_intercepted_outgoing_gsm_call.
				if (extras != null && extras.containsKey("SipUriOrNumber")) {
					if (getResources().getBoolean(R.bool.automatically_start_intercepted_outgoing_gsm_call)) {
						dialer.showNumber(extras.getString("SipUriOrNumber"));
					} else {
						dialer.setDialedText(extras.getString("SipUriOrNumber"));
					}
				} else {
					dialer.handleIntent(intent);
				}
			}
			if (LinphoneManager.getCore().getCalls().length > 0) {
				ArrayList<LinphoneCall.State> filters = new ArrayList<LinphoneCall.State>();
				filters.add(LinphoneCall.State.IncomingReceived);

				// If there is a call receive, go directly to it
				List<LinphoneCall> calls = LinphoneUtils.getCallsInState(LinphoneManager.getCore(), filters);
				if (calls.size() > 0) {
					if (CallActivity.isInstantiated()) {
						CallActivity.getInstance().showIncomingCall();
					} else {
						startActivity(new Intent(this, CallIncomingActivity.class));
					}
				}
			}
		}
	}

	public boolean isPaused() {
		return isPausedFlag;
	}


	/**
	 * currentFragment is reset to DIALER after the covering screen is removed, so the next Back
	 * takes the top-level branch below. On a top-level screen with background mode off, Back stops
	 * the service and finishes; with it on, LinphoneUtils.handleBackKey decides whether the key is
	 * consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && findViewById(R.id.panes).getVisibility() == View.VISIBLE
				&& getSupportFragmentManager().getBackStackEntryCount() == 0) {
			// Back from a screen with nothing under it returns to the tabs
			getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.panes)).commitAllowingStateLoss();
			findViewById(R.id.panes).setVisibility(View.GONE);
			currentFragment = FragmentsAvailable.DIALER;
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (currentFragment == FragmentsAvailable.DIALER || currentFragment == FragmentsAvailable.CONTACTS_LIST || currentFragment == FragmentsAvailable.HISTORY_LIST || currentFragment == FragmentsAvailable.CHAT_LIST
		)) {
			// Even after finish, the key still goes on to the superclass.
			if (!linphonePreferences.isBackgroundModeEnabled()) {
				stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
				finish();
			} else if (LinphoneUtils.handleBackKey(this, keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void initSideMenu() {


	}

	/**
	 * Reacts only when no default proxy exists, marking no account and going offline;
	 * statusFragment must have been supplied through updateStatusFragment by then.
	 */
	private void refreshAccountStatus() {
		if (LinphoneManager.getCore().getDefaultProxyConfig() == null) {
			statusFragment.showNoAccount();
			LinphoneManager.getInstance().setOnlineStatus(false);
		}
	}

	/**
	 * Acts only when the core exists, because refreshAccountStatus then calls getCore.
	 */
	public void refreshAccounts() {
		if (LinphoneManager.getCoreIfAvailable() != null) {
			if (LinphoneManager.getCore().getProxyConfigList().length > 1) {
			}

			refreshAccountStatus();
		}

	}

	/**
	 * Fetches whether the default account is linked, stores the answer in accountLinked, then
	 * chains into checkAccountExpiration so the notification text can depend on it. Both steps
	 * need a default proxy and a stored expiration notification time, and errors are ignored.
	 */
	private void checkAccountLinking() {
		if (LinphoneManager.getCore().getDefaultProxyConfig() != null && linphonePreferences.getExpirationNotificationTime() != null) {
			new XmlRpcHelper().checkAccountLinkedAsync(new XmlRpcListenerBase() {
				@Override
				public void onAccountLinkedFetched(boolean active) {
					accountLinked = active;
					checkAccountExpiration();
				}


				@Override
				public void onError(String error) {
				}
			}, linphonePreferences.getAccountUsername(linphonePreferences.getDefaultAccountIndex()), linphonePreferences.getAccountPassword(linphonePreferences.getDefaultAccountIndex()));
		}
	}

	private void checkAccountExpiration() {
		if (LinphoneManager.getCore().getDefaultProxyConfig() != null && linphonePreferences.getExpirationNotificationTime() != null) {
			new XmlRpcHelper().getAccountExpireAsync(new XmlRpcListenerBase() {

				@Override
				public void onAccountExpireFetched(String expire) {
					// The expiry is read as epoch milliseconds. Example: an expiry on day 100 of
					// this year with today on day 95 gives 5, which notifies when
					// remind_linking_every_day is at least 5; a date in another year gives -1 and
					// is skipped.
					if (expire != null) {
						long newLongDate = Long.parseLong(expire);
						Calendar expirationCalendar = Calendar.getInstance();
						expirationCalendar.setTimeInMillis(newLongDate);
						int elapsedDays = getDiffDays(expirationCalendar, Calendar.getInstance());
						if (elapsedDays != -1 && elapsedDays <= getResources().getInteger(R.integer.remind_linking_every_day)) {
							displayExpirationNotification(timestampToHumanDate(expirationCalendar));
						}
					}
				}

				@Override
				public void onError(String error) {
				}
			}, linphonePreferences.getAccountUsername(linphonePreferences.getDefaultAccountIndex()), linphonePreferences.getAccountPassword(linphonePreferences.getDefaultAccountIndex()));
		}
	}

	/**
	 * Throttled through the stored next-allowed time. A call before that time returns; otherwise
	 * the next time becomes now plus delay_between_two_expiration_notification, and a notification
	 * is shown with the linked or unlinked text.
	 */
	public void displayExpirationNotification(String expirationDate) {
		Timestamp now = new Timestamp(new Date().getTime());
		if (linphonePreferences.getExpirationNotificationTime() != null) {
			if (Long.parseLong(linphonePreferences.getExpirationNotificationTime()) > now.getTime()) {
				return;
			}
		}

		long nextTime = now.getTime() + getResources().getInteger(R.integer.delay_between_two_expiration_notification);
		linphonePreferences.setExpirationNotificationTime(String.valueOf(nextTime));

		if (accountLinked) {
			LinphoneService.instance().showNotification(String.format(getString(R.string.expiration_notification_linked), expirationDate));
		} else {
			LinphoneService.instance().showNotification(String.format(getString(R.string.expiration_notification), expirationDate));
		}
	}

	private String timestampToHumanDate(Calendar ex) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.date_format));
		return dateFormat.format(ex.getTime());
	}

	/**
	 * Gives the day difference only within the same era and year, and -1 otherwise or on null
	 * input; a past date in the same year gives a negative value.
	 */
	private int getDiffDays(Calendar cal, Calendar now) {
		if (cal == null || now == null)
			return -1;

		if (cal.get(Calendar.ERA) == now.get(Calendar.ERA) &&
				cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			return (cal.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR));
		}

		return -1;
	}

	/**
	 * Takes the first account of the app's account type, where having none throws and is caught.
	 * It stores the sync key in the register file and asks for an immediate manual contact sync
	 * that carries the key and the reset flag, with automatic sync turned on for contacts.
	 */
	public void requestContactSync(final String syncKey, final Boolean reset) {
		try {

			syncAccount = AccountManager.get(this).getAccountsByType(getString(R.string.account_type))[0];
			Bundle settings = new Bundle();

			settings.putBoolean(
					ContentResolver.SYNC_EXTRAS_MANUAL, true);
			settings.putBoolean(
					ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			registerSettingsEditor.putString("unq_key", syncKey);
			registerSettingsEditor.commit();
			settings.putString("unq_key", syncKey);
			settings.putBoolean("reset", reset);

			ContentResolver.setSyncAutomatically(syncAccount, ContactsContract.AUTHORITY, true);
			ContentResolver.requestSync(syncAccount, ContactsContract.AUTHORITY, settings);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Runs the contact-sync POST off the main thread. syncContacts keeps the server's error_code,
	 * or -1 when no JSON came back, and reads error_msg only when the code is not "1"; the result
	 * string is always empty and reaches an empty onContactSyncResult hook.
	 */
	public class ContactSyncUpdate extends AsyncTask<String, String, String> {
		private String errorCode;
		private String errorMessage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return syncContacts(params);
		}

		protected String syncContacts(String... params) {
			try {
				String url = getResources().getString(R.string.syn_contact_update_end_point);
				JSONObject json = getContactSyncResponse(url);

				if (json != null) {
					Log.e("API", "Response ContactSyncUpdate:" + json.toString());

					errorCode = json.getString("error_code");
					if (!errorCode.equals("1")) {
						errorMessage = json.getString("error_msg");
					}
				} else {
					errorCode = "-1";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			onContactSyncResult(result);
		}

		protected void onContactSyncResult(String result) {
		}
	}

	/**
	 * Posts the account id, device id, push token, a random key, the sync key and a digest of them
	 * as a form, then parses the body as JSON. Every failure ends as null: if the request throws,
	 * the stream stays null, reading fails silently, result stays empty, and parsing the empty
	 * string throws JSONException.
	 */
	public JSONObject getContactSyncResponse(String url) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		InputStream is = null;
		String result = "";

		try {
			String userId = linphonePreferences.getAccountUsername(0) + "@" + linphonePreferences.getAccountDomain(0);
			final Random rand = new SecureRandom();
			int upperLimit = 999999;
			// The key lies in 0..999998, because nextInt excludes its bound.
			int key = rand.nextInt(upperLimit);
			String pushToken = linphonePreferences.getPushToken();
			// Falls back to the helper's token when no push token is stored.
			if (pushToken == null || pushToken.isEmpty()) {
				pushToken = LinphoneHelper.getGcmToken(getApplicationContext());
			}
			LinphoneHelper.log("TAG", "pushToken : " + pushToken);

			String syncKey = registerPrefs.getString("key_sync", null);
			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId needs READ_PHONE_STATE, which is why onCreate runs the sync only after
			// that grant on newer systems.
			String imei = telephonyManager.getDeviceId();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("AppId", "1"));
			nameValuePairs.add(new BasicNameValuePair("UserId", userId));
			nameValuePairs.add(new BasicNameValuePair("DeviceId", imei));
			nameValuePairs.add(new BasicNameValuePair("gcm_apnsToken", pushToken));
			nameValuePairs.add(new BasicNameValuePair("os", "Android"));
			nameValuePairs.add(new BasicNameValuePair("Key", key + ""));
			nameValuePairs.add(new BasicNameValuePair("unique_key", syncKey));
			// The digest input is "1*#" + userId + "*#" + key; for example, user a@b with key 42
			// gives "1*#a@b*#42".
			nameValuePairs.add(new BasicNameValuePair("MD5", LinphoneActivity.md5("1" + '*' + "#" + userId + "*" + "#" + key)));
			Log.e("API", "Request ContactSyncUpdate:" + url + nameValuePairs.toString());
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The body is read line by line as ISO-8859-1, with each line followed by a newline.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();

			result = sb.toString();
		} catch (Exception e) {
		}

		JSONObject json = null;
		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Hex MD5 of the string's bytes in the platform's default charset. Each byte becomes two
	 * lower-case digits, so 0x0A gives 0a and the result has 32 characters; an empty string is
	 * returned if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
		String result = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			result = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The network-type branch only logs. Connectivity depends only on whether any listed network
	 * is CONNECTED: the first one found sets internetConnectionStatus to 1 and returns.
	 */
	public void checkInternetConnection() {
		// The network type may only be read with the phone state permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			Log.i("NetworkType", "" + ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkType());

			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA) {
				Log.i("Type", "3g");
			} else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP) {
				Log.i("Type", "4g");
			} else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS) {
				Log.i("Type", "GPRS");
			} else if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
				Log.i("Type", "EDGE 2g");
			}
		}

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			NetworkInfo[] info = connManager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						Log.e("Connection", "   Available");
						internetConnectionStatus = 1;
						return;
					}
				}
			}
		}
		Log.e("Connection", "   Not Available");
	}

}
