/*
 * Supplies the main tab ViewPager with one new fragment per tab position, mapping
 * MainTabActivity's Tab_0 to Tab_3 constants to the home, supermarket, forum and personal screens.
 * A position outside 0 to 3 yields null.
 */
package com.lanlaren.wisecity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainTabAdapter extends FragmentPagerAdapter {
	public MainTabAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Must equal the number of cases in getItem, or the pager would ask for a position that yields
	 * null.
	 */
	public static final int TAB_COUNT = 4;
	@Override
	public Fragment getItem(int position) {
		Fragment myFragment = null;
		switch (position) {
		case MainTabActivity.Tab_0:
			myFragment = new MainTabHomeActivity();
			break;
		case MainTabActivity.Tab_1:
			myFragment = new MainTabSupermarketActivity();
			break;
		case MainTabActivity.Tab_2:
			myFragment = new ForumHomeActivity();
			break;
		case MainTabActivity.Tab_3:
			myFragment = new MainTabMyActivity();
			break;
		}
		return myFragment;
	}

	@Override
	public int getCount() {
		return TAB_COUNT;
	}

}
