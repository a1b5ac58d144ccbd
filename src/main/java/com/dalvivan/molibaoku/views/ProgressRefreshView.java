package com.dalvivan.molibaoku.views;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalvivan.molibaoku.R;

/**
 * The overlay a screen shows over its content while it loads (layout progress_refresh): a wait
 * spinner, a refresh button after a failure, or a no-data text. Showing any of them shows the
 * overlay.
 */
public class ProgressRefreshView {

	private View mRoot;
	private View mWait;
	private View mRefresh;
	private TextView mNoDataTv;

	/**
	 * The overlay of the activity's own content.
	 */
	public ProgressRefreshView(Activity activity, boolean visible) {
		this(activity, activity.getWindow().getDecorView());
		setRootViewVisibility(visible);
	}

	/**
	 * The overlay inside the given view.
	 */
	public ProgressRefreshView(Activity activity, View view) {
		mRoot = view.findViewById(R.id.progress_refresh_root);
		mWait = mRoot.findViewById(R.id.progress_refresh_wait);
		mRefresh = mRoot.findViewById(R.id.progress_refresh_btn);
		mNoDataTv = (TextView) mRoot.findViewById(R.id.progress_refresh_nodata);
	}

	public void setWaitVisibility(boolean visible) {
		show(mWait, visible);
	}

	public void setRefreshVisibility(boolean visible) {
		show(mRefresh, visible);
	}

	public void setNoDataTvVisibility(boolean visible) {
		show(mNoDataTv, visible);
	}

	public void setRootViewVisibility(boolean visible) {
		mRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setNoDataTvText(String text) {
		mNoDataTv.setText(text);
	}

	public void setRefreshOnClickListener(View.OnClickListener listener) {
		mRefresh.setOnClickListener(listener);
	}

	private void show(View view, boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			setRootViewVisibility(true);
		}
	}
}
