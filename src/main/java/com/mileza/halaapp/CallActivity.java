/*
 * Keeps a static reference to the live instance, and registers a core listener from onCreate to
 * onDestroy. Each resume and every released call re-read the core's current call. A new tracked
 * call resets the chronometer from that call's duration, and no current call ends the screen.
 * Ending goes through leave, which sets result 1 with Transfer false; the transfer button sets
 * Transfer true instead.
 */
package com.mileza.halaapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * The in-call screen: who is on the line, the talk time, a transfer and a hang-up button. It follows the
 * core's calls and closes (result 1, which LinphoneActivity expects for request 19) when none is
 * left.
 */
public class CallActivity extends LinphoneGenericActivity {
	/**
	 * Set in onCreate, and cleared in onDestroy only while it still points here, so a newer
	 * instance created before the old one is destroyed keeps its reference.
	 */
	private static CallActivity instance;

	private LinphoneCall call;
	private TextView nameView, addressView;
	private Chronometer timer;
	private LinphoneCoreListenerBase listener;

	public static boolean isInstantiated() {
		return instance != null;
	}

	public static CallActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_activity);
		nameView = (TextView) findViewById(R.id.call_remote_name);
		addressView = (TextView) findViewById(R.id.call_remote_address);
		timer = (Chronometer) findViewById(R.id.call_timer);
		Button hangUp = (Button) findViewById(R.id.call_hang_up);
		hangUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Terminating does not close the screen directly. The listener sees CallReleased,
				// finds no current call and leaves.
				if (call != null) {
					LinphoneManager.getCore().terminateCall(call);
				} else {
					leave();
				}
			}
		});

		findViewById(R.id.call_transfer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back to the dialer, whose call button then transfers this call to the typed address
				setResult(1, new Intent().putExtra("Transfer", true));
				finish();
			}
		});

		listener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall changed, LinphoneCall.State state, String message) {
				// A newly ringing call opens the answer screen on top of this one. Other state
				// changes redraw only when they concern the tracked call.
				if (state == LinphoneCall.State.IncomingReceived) {
					showIncomingCall();
				} else if (state == LinphoneCall.State.CallReleased) {
					showCurrentCall();
				} else if (changed == call) {
					showCall(changed);
				}
			}
		};
		instance = this;
		// instance is already set when this early leave runs, and onDestroy clears it again; the
		// listener is not added in that case.
		if (!LinphoneManager.isInstantiated()) {
			leave();
			return;
		}
		LinphoneManager.getCore().addListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (LinphoneManager.isInstantiated()) {
			showCurrentCall();
		}
	}

	@Override
	protected void onDestroy() {
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (core != null) {
			core.removeListener(listener);
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** Shows the core's current call, or leaves when there is none (a call still ringing has its own screen). */
	private void showCurrentCall() {
		LinphoneCall current = LinphoneManager.getCore().getCurrentCall();
		if (current == null) {
			leave();
			return;
		}
		showCall(current);
	}

	private void showCall(LinphoneCall shown) {
		// The timer restarts only when a different call is shown, so repeated redraws of the same
		// call keep the count running.
		if (shown != call) {
			call = shown;
			// Chronometer counts from elapsedRealtime, so the base is moved back by the call's
			// age. For example, a call 90 s old gives base = now − 90000 ms and the timer shows
			// 01:30.
			timer.setBase(SystemClock.elapsedRealtime() - shown.getDuration() * 1000L);
			timer.start();
		}
		nameView.setText(LinphoneUtils.getAddressDisplayName(shown.getRemoteAddress().asString()));
		addressView.setText(shown.getRemoteAddress().asStringUriOnly());
	}

	/** The answered call goes to the in-call screen, through the main screen when it runs; the caller closes. */
	static void openFrom(Activity from, LinphoneCall answered) {
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().startCallActivity(answered);
		} else {
			from.startActivity(new Intent(from, CallActivity.class));
		}
		// The caller finishes in both branches, after the start request.
		from.finish();
	}

	/** Another call is ringing: its answer/decline screen goes on top of this one. */
	public void showIncomingCall() {
		startActivity(new Intent(this, CallIncomingActivity.class));
	}

	private void leave() {
		if (timer != null) {
			timer.stop();
		}
		setResult(1, new Intent().putExtra("Transfer", false));
		finish();
	}
}
