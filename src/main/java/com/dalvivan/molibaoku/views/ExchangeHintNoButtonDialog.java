/*
 * Shows a translucent hint dialog without buttons; tapping the backdrop area is the only way it
 * closes itself besides pausing. The text comes from the arguments: plain text from setData, or
 * HTML from setHtml, which is rendered with Html.fromHtml.
 */
package com.dalvivan.molibaoku.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvivan.molibaoku.R;

public class ExchangeHintNoButtonDialog extends DialogFragment {

	private View mView;

	private View mEmpty;
	private TextView exchangeHint;
	private String mStrHint, mStrHtml;

	/**
	 * Each setter replaces the whole arguments bundle, so if both are called only the last one's
	 * value remains.
	 */
	public void setData(String mStr) {
		Bundle arg = new Bundle();
		arg.putString("bundle_str", mStr);
		setArguments(arg);
	}

	/**
	 * Stored under a separate key; initData uses it only when no plain string is present.
	 */
	public void setHtml(String mStr) {
		Bundle arg = new Bundle();
		arg.putString("bundle_html", mStr);
		setArguments(arg);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.dialog_exchange_hint_nobutton,
				container);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
		initListener();

	}

	private void initView() {
		mEmpty = mView.findViewById(R.id.dialog_exchange_hint_empty);
		exchangeHint = (TextView) mView.findViewById(R.id.exchange_text_hint);
	}

	private void initData() {
		mStrHint = getArguments().getString("bundle_str");
		// A missing plain string selects the HTML branch; for example, after setHtml("<b>x</b>")
		// the hint is shown in bold.
		if (mStrHint == null) {
			mStrHtml = getArguments().getString("bundle_html");
			exchangeHint.setText(Html.fromHtml(mStrHtml));
		} else {
			exchangeHint.setText(mStrHint);
		}
	}

	private void initListener() {
		// Unlike the button dialogs, a backdrop tap here dismisses.
		mEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExchangeHintNoButtonDialog.this.dismissAllowingStateLoss();
			}
		});

	}

	@Override
	public void onPause() {
		dismissAllowingStateLoss();
		super.onPause();
	}

}
