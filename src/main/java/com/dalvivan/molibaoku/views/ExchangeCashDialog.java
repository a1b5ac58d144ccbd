/*
 * Shows an exchange-for-cash notice that carries no data of its own. The blank area and the OK
 * button both simply dismiss it, and any pause of the host dismisses it too.
 */
package com.dalvivan.molibaoku.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvivan.molibaoku.R;

/**
 * 兑换现金提示对话框
 * 
 */
public class ExchangeCashDialog extends DialogFragment {
	private Activity mContext;
	private View mEmpty;// 取消
	private View mView;// 整体布局
	private TextView exchangeYes,exchangeNo;

	@Override
	public void onAttach(Activity activity) {
		this.mContext = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent theme shows the host behind the layout.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate( R.layout.dialog_exchange_cash, container);// 加载布局
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 以下是初始化
		initView();
		// This relies on initView having run first, since it attaches listeners to mEmpty and
		// exchangeYes, which initView sets.
		initListener();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		mEmpty = mView.findViewById(R.id.dialog_exchange_gift_empty);
		// The cast assumes button_ok is a TextView in this layout. It is the only button looked up
		// here.
		exchangeYes = (TextView) mView.findViewById(R.id.button_ok);
	}

	/**
	 * 初始化监听
	 */
	private void initListener() {
		mEmpty.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		exchangeYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirming only dismisses the dialog, the same effect as tapping the blank area.
				dismissAllowingStateLoss();
			}
		});
	}

	@Override
	public void onPause() {
		// Any pause closes the dialog. The state-loss variant avoids an exception once the state
		// has been saved.
		dismissAllowingStateLoss();
		super.onPause();
	}

}
