/*
 * Supplies the two fragments for ClubActivity's ViewPager: club home at position 0 and the user's
 * own page at position 1.
 */
package com.lanlaren.wisecity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ClubAdapter extends FragmentPagerAdapter {
	
	/**
	 * Must match the cases in getItem, which returns null for any other position.
	 */
	public static final int TAB_COUNT = 2;
	
	public ClubAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0: {
			fragment = new ClubHomeActivity();
			break;
		}
		case 1: {
			ClubMyActivity myFragment = new ClubMyActivity();
			fragment = myFragment;
			break;
		}
		default:
			break;
		}
		return fragment;
	}
	
	@Override
	public int getCount() {
		return TAB_COUNT;
	}
}
