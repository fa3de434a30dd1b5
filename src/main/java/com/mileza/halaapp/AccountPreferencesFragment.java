/*
 * Reads the account at the index argument from LinphonePreferences into three text views and two
 * checkboxes, and writes each checkbox change straight back. The default checkbox can only be
 * ticked: once this account is the default the box is disabled. Making it the default also
 * refreshes the main activity's account list.
 */
package com.mileza.halaapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * The settings of one SIP account ("Account": its index): user name, domain and proxy, whether it
 * registers and whether it is the default one.
 */
public class AccountPreferencesFragment extends Fragment {
	/**
	 * Set from the arguments before the listeners exist, and read by them when clicked. A missing
	 * "Account" key gives 0.
	 */
	private int accountIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_account_preferences, container, false);
		final LinphonePreferences prefs = LinphonePreferences.instance();
		accountIndex = getArguments().getInt("Account", 0);

		((TextView) view.findViewById(R.id.account_username)).setText(prefs.getAccountUsername(accountIndex));
		((TextView) view.findViewById(R.id.account_domain)).setText(prefs.getAccountDomain(accountIndex));
		((TextView) view.findViewById(R.id.account_proxy)).setText(prefs.getAccountProxy(accountIndex));

		CheckBox enabled = (CheckBox) view.findViewById(R.id.account_enabled);
		// The state is set before the listener is attached, so the initial value is not written
		// back to the preferences.
		enabled.setChecked(prefs.isAccountEnabled(accountIndex));
		enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setAccountEnabled(accountIndex, isChecked);
			}
		});

		final CheckBox isDefault = (CheckBox) view.findViewById(R.id.account_default);
		isDefault.setChecked(prefs.getDefaultAccountIndex() == accountIndex);
		// The box is disabled when this account is already the default, so the listener below only
		// ever sees an untick-to-tick change and ignores isChecked.
		isDefault.setEnabled(!isDefault.isChecked());
		isDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Another account becomes the default by being chosen, so this one cannot be unticked
				prefs.setDefaultAccount(accountIndex);
				isDefault.setEnabled(false);
				if (LinphoneActivity.isInstantiated()) {
					LinphoneActivity.getInstance().refreshAccounts();
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().selectMenu(FragmentsAvailable.ACCOUNT_SETTINGS);
		}
	}
}
