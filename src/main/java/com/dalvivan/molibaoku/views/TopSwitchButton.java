/*
 * Wraps two text labels in a layout as a left/right switch. Callers set their texts and click
 * listeners and pick the active one with setSelected, which drives each label's selected state.
 * There is no sliding background: index 0 selects left, 1 selects right, and any other value
 * clears both.
 */
package com.dalvivan.molibaoku.views;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalvivan.molibaoku.R;

public class TopSwitchButton {

	public final static int INDEX_LEFT = 0;
	public final static int INDEX_RIGHT = 1;

	private Activity mContext;
	private View mRootLayout, mRootView;
	private TextView mLeftBtn, mRightBtn;

	public TopSwitchButton(Activity context, View view) {
		this.mContext = context;
		initView(view);
	}

	/**
	 * The root layout must exist in the given view, since both labels are looked up inside it.
	 */
	private void initView(View view) {
		mRootLayout = view.findViewById(R.id.top_switch_button_layout);
		mRootView = mRootLayout.findViewById(R.id.top_switch_button_root);
		mLeftBtn = (TextView) mRootLayout
				.findViewById(R.id.top_switch_button_left);
		mRightBtn = (TextView) mRootLayout
				.findViewById(R.id.top_switch_button_right);
	}

	protected boolean hasMeasured;

	public void setSelected(int index) {
		mLeftBtn.setSelected(index == INDEX_LEFT);
		mRightBtn.setSelected(index == INDEX_RIGHT);

	}

	public void setLeftButtonListener(View.OnClickListener listener) {
		mLeftBtn.setOnClickListener(listener);
	}

	public void setLeftButtonText(CharSequence text) {
		mLeftBtn.setText(text);
	}

	public void setRightButtonListener(View.OnClickListener listener) {
		mRightBtn.setOnClickListener(listener);
	}

	public void setRightButtonText(CharSequence text) {
		mRightBtn.setText(text);
	}

}
