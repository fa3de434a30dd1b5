/*
 * Placeholder fragment that inflates the empty layout without attaching it to the container and
 * keeps no state.
 */
package com.mileza.halaapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EmptyFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.empty, container, false);
	}

	
}
