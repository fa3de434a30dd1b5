/*
 * Builds the contacts page as a tab strip over a swipeable pager of two child fragments: position
 * 0 lists every phone contact, position 1 the app-using ones. The adapter's page count and tab
 * labels both come from the titles array. setupWithViewPager reads those labels to build the tabs,
 * so the adapter must be set before it is called.
 */
package com.mileza.halaapp;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mileza.halaapp.contacts.allContactFragment;
import com.mileza.halaapp.contacts.freeContactFragment;

/**
 * The main pager's contacts page: two tabs, all phone contacts and the contacts using the app.
 */
public class ContactList extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_list, container, false);
		final int[] titles = {R.string.contacts_tab_all, R.string.contacts_tab_hala};

		ViewPager pager = (ViewPager) view.findViewById(R.id.contacts_pager);
		// The child fragment manager is used because these pages are fragments nested inside this
		// one.
		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Any position other than 0 gives the second fragment, which with two titles means
				// only position 1.
				return position == 0 ? new allContactFragment() : new freeContactFragment();
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(titles[position]);
			}
		});
		((TabLayout) view.findViewById(R.id.contacts_tabs)).setupWithViewPager(pager);
		return view;
	}
}
