package com.dalvivan.molibaoku.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivan.molibaoku.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;

/**
 * A pull-to-refresh list with a footer that shows while the next page loads.
 */
public class PullToRefreshListView_FootLoad extends PullToRefreshListView {

	private TextView mFoot;

	public PullToRefreshListView_FootLoad(Context context, AttributeSet attrs) {
		super(context, attrs);
		FrameLayout footFrame = new FrameLayout(context);
		mFoot = new TextView(context);
		mFoot.setGravity(Gravity.CENTER);
		mFoot.setPadding(0, 20, 0, 20);
		mFoot.setText(R.string.foot_loading);
		footFrame.addView(mFoot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		getRefreshableView().addFooterView(footFrame, null, false);
		setFootLoadFull();
	}

	public void setFootLoading() {
		mFoot.setVisibility(View.VISIBLE);
	}

	public void setFootLoadFull() {
		mFoot.setVisibility(View.GONE);
	}

	/**
	 * The screens start their first load with setRefreshing() and expect it to fire their
	 * OnRefreshListener, as a pull does; the library release built here only shows the header on
	 * setRefreshing() and keeps the listener private.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void onRefreshing(boolean doScroll) {
		super.onRefreshing(doScroll);
		if (getState() != State.MANUAL_REFRESHING) {
			return;
		}
		try {
			Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
			field.setAccessible(true);
			OnRefreshListener<ListView> listener = (OnRefreshListener<ListView>) field.get(this);
			if (listener != null) {
				listener.onRefresh(this);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
