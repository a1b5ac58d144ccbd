package com.dalvivan.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

/**
 * Base of the fragments. Once the subclass's view exists and the fragment is attached, it runs
 * initViews, initDatas and installListeners in that order. getHandler() is null until then.
 */
public abstract class BaseFragment extends Fragment {

	private Handler mHandler;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				processHandlerMessage(msg);
			}
		};
		initViews();
		initDatas();
		installListeners();
	}

	/**
	 * The hosting activity.
	 */
	@Override
	public Activity getContext() {
		return getActivity();
	}

	public Handler getHandler() {
		return mHandler;
	}

	public abstract void initViews();

	public abstract void initDatas();

	public abstract void installListeners();

	public abstract void processHandlerMessage(Message msg);
}
