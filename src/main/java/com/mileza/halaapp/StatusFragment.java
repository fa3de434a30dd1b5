/*
 * Shows the default account's SIP registration state in the top bar. A core listener is built with
 * the view, added on resume and removed on pause, so updates arrive only while the fragment is in
 * front. onResume also reads the current state once, because the listener only reports changes.
 * LinphoneActivity gets a reference on attach and can call showNoAccount.
 */
package com.mileza.halaapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The top bar's registration status: the default account's state, kept up to date by a core
 * listener while shown. It hands itself to LinphoneActivity when attached.
 */
public class StatusFragment extends Fragment {
	private TextView statusText;
	private LinphoneCoreListenerBase listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof LinphoneActivity) {
			((LinphoneActivity) context).updateStatusFragment(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.status, container, false);
		statusText = (TextView) view.findViewById(R.id.status_text);
		listener = new LinphoneCoreListenerBase() {
			@Override
			public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String smessage) {
				// This is a reference comparison, so events from accounts other than the default
				// one are ignored.
				if (proxy == lc.getDefaultProxyConfig()) {
					showState(state);
				}
			}
		};
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (core == null) {
			// Without a core there is no listener to add and no account to ask, so the bar shows
			// the not-connected text through the default branch.
			showState(LinphoneCore.RegistrationState.RegistrationNone);
			return;
		}
		core.addListener(listener);
		LinphoneProxyConfig proxy = core.getDefaultProxyConfig();
		if (proxy == null) {
			showNoAccount();
		} else {
			showState(proxy.getState());
		}
	}

	@Override
	public void onPause() {
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		if (core != null) {
			core.removeListener(listener);
		}
		super.onPause();
	}

	public void showNoAccount() {
		statusText.setText(R.string.status_no_account);
	}

	private void showState(LinphoneCore.RegistrationState state) {
		// States other than Ok, Progress and Failed, such as None or Cleared, all read as not
		// connected.
		switch (state) {
			case RegistrationOk:
				statusText.setText(R.string.status_connected);
				break;
			case RegistrationProgress:
				statusText.setText(R.string.status_in_progress);
				break;
			case RegistrationFailed:
				statusText.setText(R.string.status_error);
				break;
			default:
				statusText.setText(R.string.status_not_connected);
				break;
		}
	}
}
