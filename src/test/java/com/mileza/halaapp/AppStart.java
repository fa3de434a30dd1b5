package com.mileza.halaapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import webservice.WebService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the web-service stand-in on loopback, then the launcher activity,
 * following every activity and service it starts until a screen stays. Prints that screen and its texts.
 * Run: mvn -q test -Dtest=AppStart   (-Dregistered=true stores a registration first)
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		WebService.start(18080);
		try {
			if (Boolean.getBoolean("registered")) {
				storeRegistration("97333001122", "secret");
			}
			Activity screen = launch(new Intent());
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			for (String text : visibleTexts(screen.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
		} finally {
			WebService.stop();
		}
	}

	/** Stores what a finished registration leaves: registerPref's pin and a SIP account. */
	static void storeRegistration(String number, String password) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("registerPref", 0).edit()
				.putString("pin_no", "123456").putString("mob_no", number).putString("sipacc", number).apply();
		startService();
		new LinphonePreferences.AccountBuilder(LinphoneManager.getCore())
				.setUsername(number).setPassword(password).setDomain("localhost").saveNewAccount();
	}

	static void startService() {
		if (!LinphoneService.isReady()) {
			Robolectric.buildService(LinphoneService.class).create();
		}
	}

	/** Starts the launcher with the given extras and follows the activities it opens; returns the last one. */
	static Activity launch(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), LinphoneLauncherActivity.class);
		return follow(Robolectric.buildActivity(LinphoneLauncherActivity.class, intent).setup().get());
	}

	/** Runs the main looper and opens each activity or service the current one starts, as Android would. */
	static Activity follow(Activity current) {
		for (int step = 0; step < 20; step++) {
			ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null && service.getComponent() != null) {
				startService();
				continue;
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(current.getPackageName()))) {
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the system's own screens
			}
			if (next == null) {
				return current;
			}
			try {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
				if (current.isFinishing() || !controller.get().isFinishing()) {
					current = controller.get();
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return current;
	}

	/** The texts of every shown TextView (buttons and fields too) under the view. */
	static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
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
				texts.addAll(visibleTexts(group.getChildAt(i)));
			}
		}
		return texts;
	}
}
