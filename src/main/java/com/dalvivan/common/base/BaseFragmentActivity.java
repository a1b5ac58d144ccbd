package com.dalvivan.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the activities that hold support fragments or dialogs. A subclass sets its content
 * view and then calls super.onCreate, which runs initViews, initDatas and installListeners in that
 * order. Messages sent to getHandler() reach processHandlerMessage.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			processHandlerMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initDatas();
		installListeners();
	}

	public Handler getHandler() {
		return mHandler;
	}

	public abstract void initViews();

	public abstract void initDatas();

	public abstract void installListeners();

	public abstract Activity getActivity();

	public abstract void processHandlerMessage(Message msg);
}
