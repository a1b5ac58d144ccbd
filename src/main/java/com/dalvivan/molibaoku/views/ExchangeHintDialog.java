/*
 * Shows a translucent full-screen hint dialog with the text given to the constructor and two
 * buttons. The left button only closes it; the right one is relabelled, and it closes the dialog
 * and opens IdVerificationActivity. onActivityCreated binds, fills and wires the views in that
 * order, and the dialog closes itself whenever the fragment pauses.
 */
package com.dalvivan.molibaoku.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.activity.IdVerificationActivity;

public class ExchangeHintDialog extends DialogFragment {


	private View mView;

	private View mEmpty;
	private TextView exchangeHint, exchangeNo, exchangeYes;
	private String mStrHint;

	/**
	 * The hint is kept only in this field; initData copies it into the hint view once the views
	 * are bound.
	 */
	public ExchangeHintDialog(String hint) {
		mStrHint = hint;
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
		mView = inflater.inflate(R.layout.dialog_exchange_hint, container);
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
		exchangeNo = (TextView) mView
				.findViewById(R.id.exchange_gift_bottom_layout).findViewById(
						R.id.left_no);
		exchangeYes = (TextView) mView
				.findViewById(R.id.exchange_gift_bottom_layout).findViewById(
						R.id.right_yes);
		exchangeHint = (TextView) mView.findViewById(R.id.exchange_text_hint);
	}

	private void initData() {
		exchangeHint.setText(mStrHint);
		exchangeYes.setText("去验证");
	}

	private void initListener() {
		// The empty listener consumes taps on the backdrop, so tapping outside the buttons leaves
		// the dialog open.
		mEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		exchangeNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExchangeHintDialog.this.dismissAllowingStateLoss();
			}
		});

		exchangeYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, and the new activity is then started through this
				// fragment.
				ExchangeHintDialog.this.dismissAllowingStateLoss();
				startActivity(new Intent(getActivity(),
						IdVerificationActivity.class));
			}
		});

	}

	/**
	 * Closes on every pause, allowing state loss because the dismiss may come after state has been
	 * saved.
	 */
	@Override
	public void onPause() {
		dismissAllowingStateLoss();
		super.onPause();
	}

}
