/*
 * Builds the settings screen from layout main_settings and refills the account list and the
 * microphone line each time the fragment resumes, so changes made elsewhere show on return. Taps
 * are passed to LinphoneActivity: an account row opens that account's settings, and the two
 * buttons start a permission request. The answer comes later through the three public callbacks.
 * They overwrite the same status text that onResume set, so the view must have been created before
 * any of them runs.
 */
package com.mileza.halaapp;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP accounts (each opens its settings) and the microphone permission, asked through
 * LinphoneActivity, which reports the answer back here.
 */
public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Row i holds account i, because onResume adds the accounts in index order; onItemClick relies
	 * on that to pass the row position as the account index.
	 */
	private ListView accountsList;
	private TextView microphoneStatus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_settings, container, false);
		accountsList = (ListView) view.findViewById(R.id.settings_accounts);
		accountsList.setOnItemClickListener(this);
		microphoneStatus = (TextView) view.findViewById(R.id.settings_microphone_status);
		view.findViewById(R.id.settings_microphone).setOnClickListener(this);
		view.findViewById(R.id.settings_headset).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The Settings menu entry is marked only when LinphoneActivity reports an instance.
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().selectMenu(FragmentsAvailable.SETTINGS);
		}
		LinphonePreferences prefs = LinphonePreferences.instance();
		List<String> accounts = new ArrayList<String>();
		for (int i = 0; i < prefs.getAccountCount(); i++) {
			accounts.add(prefs.getAccountUsername(i) + "@" + prefs.getAccountDomain(i));
		}
		accountsList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, accounts));
		microphoneStatus.setText(LinphoneHelper.isPermissionGranted(Manifest.permission.RECORD_AUDIO, getActivity())
				? R.string.main_microphone_granted : R.string.main_microphone_not_granted);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LinphoneActivity.getInstance().displayAccountSettings(position);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.settings_microphone) {
			LinphoneActivity.getInstance().checkAndRequestRecordAudioPermission();
		} else {
			LinphoneActivity.getInstance().checkAndRequestRecordAudioPermissionForHeadset();
		}
	}

	public void onRecordAudioPermissionGranted() {
		microphoneStatus.setText(R.string.main_microphone_granted);
	}

	public void onRecordAudioPermissionDenied() {
		microphoneStatus.setText(R.string.main_microphone_denied);
	}

	public void onHeadsetPermissionGranted() {
		microphoneStatus.setText(R.string.main_headset_granted);
	}
}
