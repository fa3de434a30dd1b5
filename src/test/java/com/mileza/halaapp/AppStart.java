/*
 * Test harness that drives Robolectric the way the system would. It builds activities through
 * their lifecycle, picks up the intents the app records as started and opens them in turn, and
 * keeps a single LinphoneService controller in a static field. Tests call startWebService,
 * optionally storeRegistration, then launch or open, and must end with stopAll. The start test
 * prints the screen the launcher settles on.
 */
package com.mileza.halaapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import webservice.WebService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the web-service stand-in on loopback, then the launcher activity,
 * following every activity and service it starts until a screen stays. Prints that screen and its texts.
 * Run: mvn -q test -Dtest=AppStart   (-Dregistered=true stores a registration first)
 * The static methods are the tests' way to start and drive the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * The one service controller; null when the service was not built here or has been destroyed.
	 */
	private static ServiceController<LinphoneService> service;

	@Test
	public void start() throws Exception {
		startWebService();
		try {
			if (Boolean.getBoolean("registered")) {
				// Stored before launch, so the launcher's first run already finds a registration.
				storeRegistration("97333001122", "secret");
			}
			Activity screen = launch(new Intent());
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			for (String text : visibleTexts(screen.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
		} finally {
			// Runs even when launching fails, so a broken run does not leave the web service or
			// the app's service running for the next test.
			stopAll();
		}
	}

	/** Starts the web-service stand-in on the port the app's URL strings name. */
	static void startWebService() throws Exception {
		// The port is read from the verification URL resource, so the server listens where the app
		// will connect.
		WebService.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.verification_url)).getPort());
	}

	/** Stops the web service and the app's service, so the next test starts clean. */
	static void stopAll() {
		WebService.stop();
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** Stores what a finished registration leaves: registerPref's pin and a SIP account. */
	static void storeRegistration(String number, String password) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("registerPref", 0).edit()
				.putString("pin_no", "123456").putString("mob_no", number).putString("sipacc", number).apply();
		// The service is started first because the account builder is given LinphoneManager's
		// core.
		startService();
		new LinphonePreferences.AccountBuilder(LinphoneManager.getCore())
				.setUsername(number).setPassword(password).setDomain("localhost").saveNewAccount();
	}

	/** Stops the app's service and starts it again, as when the app is closed and opened again. */
	static void restartService() {
		// Requires an earlier startService that built the controller; with a null controller this
		// line throws.
		service.destroy();
		service = null;
		startService();
	}

	static void startService() {
		// Does not build a second service when one is already ready, so repeated calls keep a
		// single instance.
		if (!LinphoneService.isReady()) {
			service = Robolectric.buildService(LinphoneService.class).create();
		}
	}

	/** Starts the launcher with the given extras and follows the activities it opens; returns the last one. */
	static Activity launch(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), LinphoneLauncherActivity.class);
		// run takes the launcher through create to visible, then follow chases whatever it
		// started.
		return follow(run(Robolectric.buildActivity(LinphoneLauncherActivity.class, intent)).get());
	}

	/** Runs the main looper and opens each activity or service the app starts, as Android would. */
	static Activity follow(Activity current) {
		// At most 20 hops, so an app that keeps opening screens cannot loop forever. Each round
		// first drains the main looper, so posted starts get recorded.
		for (int step = 0; step < 20; step++) {
			idle();
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// Started services are handled before activities. startService ignores the intent and
			// builds LinphoneService, the only service this harness builds.
			if (service != null && service.getComponent() != null) {
				startService();
				continue;
			}
			Intent next = nextStartedActivity();
			if (next == null) {
				return current;
			}
			ActivityController<? extends Activity> controller = open(next);
			// The new activity becomes current unless it finished at once while the old one stays,
			// as with a screen that only forwards elsewhere. A finishing current activity is
			// always replaced.
			if (current.isFinishing() || !controller.get().isFinishing()) {
				current = controller.get();
			}
		}
		return current;
	}

	/** The next activity of the app's own that was started, skipping the system's screens. */
	static Intent nextStartedActivity() {
		Intent next;
		do {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (next != null && (next.getComponent() == null
				|| !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())));
		return next;
	}

	/** Creates, starts and resumes the activity the intent names. */
	static ActivityController<? extends Activity> open(Intent intent) {
		try {
			// The class is loaded from the intent's component name, so only explicit intents can
			// be opened.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return run(Robolectric.buildActivity(type, intent));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** As Android does: an activity that finishes in onCreate is neither started nor resumed. */
	static <T extends Activity> ActivityController<T> run(ActivityController<T> controller) {
		controller.create();
		// A finishing activity is returned just created. Otherwise it goes through start,
		// postCreate, resume and visible, which also attaches its window so its views can be
		// clicked.
		return controller.get().isFinishing() ? controller : controller.start().postCreate(null).resume().visible();
	}

	/** Runs what is due on the main looper. */
	static void idle() {
		// Runs the tasks due within the next 2 seconds of looper time, so short delayed posts fire
		// as well.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 seconds of real sleeping between idles. Background
		// threads finish in real time and only then post to the looper.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached");
		}
	}

	/** Clicks the button and returns the dialog that follows its progress dialog, once shown. */
	static Dialog dialogAfter(View button) throws InterruptedException {
		Dialog before = ShadowDialog.getLatestDialog();
		button.performClick();
		// Waits for a new dialog that is not a ProgressDialog, skipping the spinner shown while
		// the request runs.
		waitFor(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of every shown TextView (buttons and fields too) under the view. */
	static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		// Hidden views and their children are left out. A TextView with no text reports its hint
		// in brackets, so an empty field with hint Number gives [Number].
		if (!view.isShown()) {
			return texts;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			} else if (hint != null && hint.length() > 0) {
				texts.add("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children are visited in order, so the texts come out in the tree's order.
				texts.addAll(visibleTexts(group.getChildAt(i)));
			}
		}
		return texts;
	}
}
