/*
 * Hosts the four tabs as fragments in one container. Each fragment is added the first time its tab
 * is picked and is only hidden and shown after that, so a tab keeps its views when the user leaves
 * it. mCurrentIndex tracks the visible tab. A receiver registered in initDatas and unregistered in
 * onDestroy finishes the screen on ACTION_FINISHHOME.
 */
package com.dalvivan.molibaoku.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dalvivan.common.base.BaseFragmentActivity;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.fragment.ExchangeCashCenterFragment;
import com.dalvivan.molibaoku.fragment.HomeFragment;
import com.dalvivan.molibaoku.fragment.ImmediatelyEarningFragment;
import com.dalvivan.molibaoku.fragment.MyWeiJuFragment;

/**
 * 主页：首页、立即赚钱、兑换、我的 四个标签
 */
public class HomeActivity extends BaseFragmentActivity {

	/** Broadcast that closes the home screen, e.g. before the login screen opens again. */
	public static final String ACTION_FINISHHOME = "com.dalvivan.molibaoku.ACTION_FINISHHOME";

	/**
	 * Position i here must match mFragments[i] in initDatas. A new tab needs an entry at the same
	 * index in both arrays.
	 */
	private static final int[] TAB_IDS = { R.id.home_tab_home, R.id.home_tab_earn, R.id.home_tab_exchange,
			R.id.home_tab_my };

	private View[] mTabs = new View[TAB_IDS.length];
	private Fragment[] mFragments;
	/**
	 * Starts at -1 so the first setChangeView(0) has nothing to hide.
	 */
	private int mCurrentIndex = -1;

	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_home);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		for (int i = 0; i < TAB_IDS.length; i++) {
			mTabs[i] = findViewById(TAB_IDS[i]);
		}
	}

	@Override
	public void initDatas() {
		// The tabs are added when first shown; setChangeView(1) is "earn now".
		mFragments = new Fragment[] { new HomeFragment(), new ImmediatelyEarningFragment(),
				new ExchangeCashCenterFragment(), new MyWeiJuFragment() };
		registerReceiver(mFinishReceiver, new IntentFilter(ACTION_FINISHHOME));
		// Runs before installListeners, but setChangeView needs only mTabs and mFragments, and
		// both are filled by now.
		setChangeView(0);
	}

	@Override
	public void installListeners() {
		for (int i = 0; i < mTabs.length; i++) {
			final int index = i;
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setChangeView(index);
				}
			});
		}
	}

	/**
	 * Shows the tab at index and hides the one shown before.
	 */
	public void setChangeView(int index) {
		// Choosing the tab already shown does nothing and builds no transaction.
		if (index == mCurrentIndex) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (mCurrentIndex >= 0) {
			transaction.hide(mFragments[mCurrentIndex]);
		}
		if (mFragments[index].isAdded()) {
			transaction.show(mFragments[index]);
		} else {
			transaction.add(R.id.home_content, mFragments[index]);
		}
		// commitAllowingStateLoss lets the switch go through even after the activity's state has
		// been saved; the change may then be missing from that saved state.
		transaction.commitAllowingStateLoss();
		// Runs the transaction at once, so isAdded is already true on the next call and a quick
		// second tap cannot add the same fragment again.
		getSupportFragmentManager().executePendingTransactions();
		for (int i = 0; i < mTabs.length; i++) {
			// Exactly one tab view is marked selected: the one whose index matches.
			mTabs[i].setSelected(i == index);
		}
		mCurrentIndex = index;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}

	@Override
	public void processHandlerMessage(Message msg) {
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
