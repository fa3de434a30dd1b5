/*
 * Keeps a core listener from onCreate to onDestroy and picks its call again on each resume: the
 * last call in an outgoing init, progress or ringing state. Changes to that call do one of three
 * things. Connected opens the in-call screen, an end, error or release closes this one, and any
 * other state updates the calling/ringing label.
 */
package com.mileza.halaapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

import java.util.Arrays;
import java.util.List;

/**
 * An outgoing call waits for the callee: shows whom we call, whether it rings, and a hang-up
 * button. When the callee answers the in-call screen opens; when the call ends this screen closes.
 */
public class CallOutgoingActivity extends LinphoneGenericActivity {
	/**
	 * Null until onResume finds an outgoing call; onResume finishes the screen if it stays null.
	 */
	private LinphoneCall call;
	private TextView stateView;
	private LinphoneCoreListenerBase listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_outgoing);
		stateView = (TextView) findViewById(R.id.call_outgoing_state);

		Button hangUp = (Button) findViewById(R.id.call_outgoing_hang_up);
		hangUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen closes when the core reports the end of this call, not on the click
				// itself.
				LinphoneManager.getCore().terminateCall(call);
			}
		});

		listener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall changed, LinphoneCall.State state, String message) {
				if (changed != call) {
					return;
				}
				if (state == LinphoneCall.State.Connected) {
					CallActivity.openFrom(CallOutgoingActivity.this, changed);
				} else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error
						|| state == LinphoneCall.State.CallReleased) {
					finish();
				} else {
					showState(state);
				}
			}
		};
		if (LinphoneManager.isInstantiated()) {
			LinphoneManager.getCore().addListener(listener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		call = null;
		if (LinphoneManager.isInstantiated()) {
			List<LinphoneCall> calls = LinphoneUtils.getCallsInState(LinphoneManager.getCore(), Arrays.asList(
					LinphoneCall.State.OutgoingInit, LinphoneCall.State.OutgoingProgress, LinphoneCall.State.OutgoingRinging));
			if (!calls.isEmpty()) {
				// Takes the last matching call, where the incoming screen takes the first; with a
				// single outgoing call the two agree.
				call = calls.get(calls.size() - 1);
			}
		}
		if (call == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.call_outgoing_name))
				.setText(LinphoneUtils.getAddressDisplayName(call.getRemoteAddress().asString()));
		((TextView) findViewById(R.id.call_outgoing_address)).setText(call.getRemoteAddress().asStringUriOnly());
		showState(call.getState());
	}

	@Override
	protected void onDestroy() {
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (core != null) {
			core.removeListener(listener);
		}
		super.onDestroy();
	}

	private void showState(LinphoneCall.State state) {
		// Only OutgoingRinging reads as ringing. Init, Progress and any other state passed in from
		// the listener read as calling.
		stateView.setText(state == LinphoneCall.State.OutgoingRinging ? R.string.call_outgoing_ringing : R.string.call_outgoing_calling);
	}
}
