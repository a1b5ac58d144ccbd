/*
 * Serves fragments to a view pager by position from the given list. Page titles are read from a
 * second list at the same index, so the titles list must be at least as long as the fragments
 * list.
 */
package com.dalvivan.common.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed list of fragments and their titles.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> mFragments;
	private ArrayList<String> mTitles;

	public SimpleFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles) {
		super(fm);
		mFragments = fragments;
		mTitles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		// A null fragments list gives zero pages.
		return mFragments == null ? 0 : mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles.get(position);
	}
}
