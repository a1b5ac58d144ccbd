/*
 * Hosts a ViewPager with two child pages, cash exchange and gift exchange, kept in sync with a
 * two-button top switch. A top-right image opens the exchange record screen. Page changes update
 * mCachedIndex, which onPause and onResume use to forward the lifecycle call only to the current
 * page when it is added.
 */
package com.dalvivan.molibaoku.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvivan.common.base.BaseFragment;
import com.dalvivan.common.base.SimpleFragmentPagerAdapter;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.activity.ExchangeRecordActivity;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.views.TopSwitchButton;

import java.util.ArrayList;

/**
 * 兑换现金 中心Fragment,存放2个兑换Fragment。
 * 
 */
public class ExchangeCashCenterFragment extends BaseFragment {
	private View mView;
	private TopSwitchButton mSelectButton;
	private ViewPager mViewPager;
	private ArrayList<String> strs = null;
	private ArrayList<Fragment> fragments = null;
	/**
	 * Index of the selected page, matching the order of fragments and of the switch buttons.
	 */
	private int mCachedIndex = 0;// 默认都是0
	private ImageView mRecord;

	@Override
	public void onPause()
	{
		super.onPause();
		// The forward is skipped before initFragments has filled the list.
		if (!Common.isListEmpty(fragments))
		{
			if (fragments.get(mCachedIndex).isAdded())
			{
				fragments.get(mCachedIndex).onPause();
			}
		}
	}
	@Override
	public void onResume()
	{

		super.onResume();
		if (!Common.isListEmpty(fragments))
		{
			if (fragments.get(mCachedIndex).isAdded())
			{
				fragments.get(mCachedIndex).onResume();
			}
		}
	}
	@Override
	public void initViews() {
		mSelectButton = new TopSwitchButton(getContext(), mView);
		mViewPager = (ViewPager) mView.findViewById(R.id.exchange_center_viewpager);
		mRecord = (ImageView)mView.findViewById(R.id.top_right_img);
	}

	@Override
	public void initDatas() {
		mSelectButton.setLeftButtonText(getString(R.string.exchange_cash_tab));
		mSelectButton.setRightButtonText(getString(R.string.exchange_gift_tab));
		initFragments();
	}

	 /**
	  * Selects by mCachedIndex rather than its argument; both callers pass that same value.
	  */
	 private void initTopSelectBtnData(int index)
	  {
	    mSelectButton.setSelected(mCachedIndex);
	  }
	  
	@Override
	public void installListeners() {
		// The left button shows page 0 (cash) and the right button shows page 1 (gift).
		mSelectButton.setLeftButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0);

			}
		});
		mSelectButton.setRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1);

			}
		});
		mRecord.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			  {
				ExchangeRecordActivity.launch(getActivity());
				
			}});

	}

	@Override
	public void processHandlerMessage(Message msg) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)

	{
		mView = inflater.inflate(R.layout.fragment_exchange_cash_center, null);
		return mView;
	}

	// SimpleFragmentPagerAdapter 需要List作为参数。
	private SimpleFragmentPagerAdapter adapter = null;

	public void initFragments() {
		// The list order must match strs and the button indices, because the adapter and the
		// switch both use positions.
		fragments = new ArrayList<Fragment>();
		fragments.add(new ExchangeCash2Fragment());
		fragments.add(new ExchangeGiftFragment());
		strs = new ArrayList<String>();
		strs.add(getString(R.string.exchange_cash_tab));
		strs.add(getString(R.string.exchange_gift_tab));

		adapter = new SimpleFragmentPagerAdapter(getChildFragmentManager(),fragments, strs);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Stores the position before syncing the top buttons, since initTopSelectBtnData
				// reads the field.
				mCachedIndex = position;
				initTopSelectBtnData(position);
				

			}
		});
		mViewPager.setAdapter(adapter);
		// Opens on the cached page and highlights its button without waiting for a page-change
		// event.
		mViewPager.setCurrentItem(mCachedIndex);
		initTopSelectBtnData(mCachedIndex);
	}

}
