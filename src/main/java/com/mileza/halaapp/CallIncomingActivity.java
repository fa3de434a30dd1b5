/*
 * Registers a core listener for its whole life, but picks the call to show again on every resume:
 * the first call in IncomingReceived. If none is ringing, the screen finishes. The listener
 * ignores other calls. Connected hands over to CallActivity.openFrom, which also finishes this
 * screen; an ended, failed or released call closes it.
 */
package com.mileza.halaapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * A call is ringing: shows the caller with Answer and Decline. Answering opens the in-call screen;
 * the screen closes when the call stops ringing.
 */
public class CallIncomingActivity extends LinphoneGenericActivity {
	/**
	 * Reset to null at each resume before the lookup, so a call that stopped ringing while the
	 * screen was paused is not shown again.
	 */
	private LinphoneCall call;
	private LinphoneCoreListenerBase listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_incoming);

		Button answer = (Button) findViewById(R.id.call_incoming_answer);
		Button decline = (Button) findViewById(R.id.call_incoming_decline);
		answer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A successful accept does not close the screen here; the Connected state in
					// the listener does. A failed accept closes it at once.
					LinphoneManager.getCore().acceptCall(call);
				} catch (LinphoneCoreException e) {
					finish();
				}
			}
		});
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining also relies on the listener: the call's end state is what finishes the
				// screen.
				LinphoneManager.getCore().declineCall(call, Reason.Declined);
			}
		});

		listener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall changed, LinphoneCall.State state, String message) {
				// Until onResume has picked a call, call is null and every call's change is
				// ignored.
				if (changed != call) {
					return;
				}
				if (state == LinphoneCall.State.Connected) {
					CallActivity.openFrom(CallIncomingActivity.this, changed);
				} else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error
						|| state == LinphoneCall.State.CallReleased) {
					finish();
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
			List<LinphoneCall.State> ringing = new ArrayList<LinphoneCall.State>();
			ringing.add(LinphoneCall.State.IncomingReceived);
			List<LinphoneCall> calls = LinphoneUtils.getCallsInState(LinphoneManager.getCore(), ringing);
			if (!calls.isEmpty()) {
				call = calls.get(0);
			}
		}
		if (call == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.call_incoming_name))
				.setText(LinphoneUtils.getAddressDisplayName(call.getRemoteAddress().asString()));
		((TextView) findViewById(R.id.call_incoming_address)).setText(call.getRemoteAddress().asStringUriOnly());
	}

	@Override
	protected void onDestroy() {
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (core != null) {
			core.removeListener(listener);
		}
		super.onDestroy();
	}
}
