/*
 * Inflates the about layout and fills its version line with this app's versionName from the
 * package manager. On every resume it marks the about entry in the main activity's menu, but only
 * when that activity exists.
 */
package com.mileza.halaapp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class AboutFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_about, container, false);
		String version;
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package manager cannot find the app's own package, the formatted version text
			// gets an empty version instead of a crash.
			version = "";
		}
		((TextView) view.findViewById(R.id.about_version)).setText(getString(R.string.main_about_version, version));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.getInstance().selectMenu(FragmentsAvailable.ABOUT);
		}
	}
}
