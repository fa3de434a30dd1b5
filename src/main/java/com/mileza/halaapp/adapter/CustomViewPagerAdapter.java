/*
 * Supplies the fragments for a swipeable pager: position 0 is the contact list, 1 the dialer, 2
 * top-up, and any other position an empty fragment. The page count comes from the constructor, so
 * with a count of 5, positions 3 and 4 both show EmptyFragment.
 */
package com.mileza.halaapp.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mileza.halaapp.ContactList;
import com.mileza.halaapp.DialerFragment;
import com.mileza.halaapp.EmptyFragment;
import com.mileza.halaapp.TopUpFragment;

/**
 * Provides all sliding pages
 */

public class CustomViewPagerAdapter extends FragmentStatePagerAdapter {

    protected Context context;
    int pageCount;

    public CustomViewPagerAdapter(FragmentManager fragmentManager, int pageCount, Context context) {
        super(fragmentManager);
        this.context = context;
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls this when it needs a fragment for a position and then
        // restores any state it saved for that page, so a new instance on each call is expected.
        switch (position) {

            case 0:
                return new ContactList();
            case 1:
                return new DialerFragment();
            case 2:
                return new TopUpFragment();
            default:
                return new EmptyFragment();
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

}
