/*
 * Hosts two swipeable child pages, share earning and task earning, in a ViewPager kept in step
 * with a two-button top switch: button clicks move the pager, and page changes update the button
 * selection. mCachedIndex records the chosen page, so setSelected can be called through the static
 * instance before the views exist, and initDatas then opens that page. Pause and resume are passed
 * on to the child page at the cached index.
 */
package com.dalvivan.molibaoku.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.dalvivan.common.base.BaseFragment;
import com.dalvivan.common.base.SimpleFragmentPagerAdapter;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.views.TopSwitchButton;

import java.util.ArrayList;

/**
 * 立即赚钱
 * 
 */
public class ImmediatelyEarningFragment extends BaseFragment {
    /**
     * 界面
     */
    private View mView;
    /**
     * 标签
     */
    private TopSwitchButton mSelectButton;
    /**
     * 左右滑动
     */
    private ViewPager mViewPager;

    /**
     * Fragments
     */
    private ArrayList<Fragment> mFragments;

    /**
     * Selected page index, 0 for share and 1 for task. Page changes and setSelected set it; it
     * restores the page and picks which child receives lifecycle calls.
     */
    private int mCachedIndex;

    private static ImmediatelyEarningFragment mInst;

    public static ImmediatelyEarningFragment getInst() {
        if (mInst == null) {
            mInst = new ImmediatelyEarningFragment();
        }
        return mInst;
    }

    /**
     * Each construction replaces the shared instance, so getInst returns the most recently built
     * fragment and creates one only when none has been built.
     */
    public ImmediatelyEarningFragment() {
        mInst = this;
    }

    @Override
    public void initViews() {
        mSelectButton = new TopSwitchButton(getContext(), mView);
        mViewPager = (ViewPager) mView.findViewById(R.id.immediately_earning_viewpager);
    }

    @Override
    public void initDatas() {
        mSelectButton.setLeftButtonText(getString(R.string.share_earning_tab));
        mSelectButton.setRightButtonText(getString(R.string.task_earning_tab));

        // This order fixes the indexes used elsewhere: 0 is the share page and 1 the task page,
        // matching the tab titles below and the left and right buttons.
        mFragments = new ArrayList<Fragment>();
        mFragments.add(new BaseShareEerningFragment());
        mFragments.add(new TaskEarningFragment());

        ArrayList<String> strs = new ArrayList<String>();
        strs.add(getString(R.string.share_earning_tab));
        strs.add(getString(R.string.task_earning_tab));
        SimpleFragmentPagerAdapter adapter = new SimpleFragmentPagerAdapter(getChildFragmentManager(), mFragments, strs);
        mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCachedIndex = position;
                initTopSelectBtnData(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The adapter is set before setCurrentItem so the cached index can be applied, e.g. 1
        // after a task-earning click on the home screen; the top button is then updated directly
        // with the same index.
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(mCachedIndex);
        initTopSelectBtnData(mCachedIndex);
    }

    private void initTopSelectBtnData(int index) {
        mSelectButton.setSelected(index);
    }

    @Override
    public void installListeners() {
        mSelectButton.setLeftButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });
        mSelectButton.setRightButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });
    }

    @Override
    public void processHandlerMessage(Message msg) {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_immediately_earning, null);
        return mView;
    }

    /**
     * Always caches the index, and applies it to the button and the pager only once initViews has
     * created them.
     */
    public void setSelected(int index) {
        this.mCachedIndex = index;
        if (mSelectButton != null && mViewPager != null) {
            initTopSelectBtnData(index);
            mViewPager.setCurrentItem(index);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the call on to the current child only when the list exists and that child is
        // attached, so nothing is passed on before initDatas has built the list.
        if (!Common.isListEmpty(mFragments) && mFragments.get(mCachedIndex).isAdded()) {
            mFragments.get(mCachedIndex).onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!Common.isListEmpty(mFragments) && mFragments.get(mCachedIndex).isAdded()) {
            mFragments.get(mCachedIndex).onResume();
        }
    }
}
