/*
 * Wraps a two-label toggle bar whose highlight is a separate background view sized to the left
 * label and slid horizontally. On the first pre-draw after layout, the left label's measured size
 * is copied to the background and the stored position is applied. Later calls to
 * setSelectedBackgroundTranslationX move the highlight in units of that width. setSelected marks
 * the left label for index 0, the right for 1, and neither for any other value.
 */
package com.dalvivan.molibaoku.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dalvivan.molibaoku.R;

@SuppressLint("NewApi")
public class TopSelectButton {

	public final static int INDEX_LEFT = 0;
	public final static int INDEX_RIGHT = 1;

	private Activity mContext;
	private View mRootLayout, mRootView, mBackground;
	private TextView mLeftBtn, mRightBtn;

	private int offsetWidth;
	private float mXpos = 0;

	public TopSelectButton(Activity context, View view) {
		this.mContext = context;
		initView(view);
	}

	private void initView(View view) {

		mRootLayout = view.findViewById(R.id.top_select_button_root);
		mRootView = mRootLayout.findViewById(R.id.top_select_button_root);
		mBackground = mRootLayout
				.findViewById(R.id.top_select_button_background);
		mLeftBtn = (TextView) mRootLayout
				.findViewById(R.id.top_select_button_left);
		mRightBtn = (TextView) mRootLayout
				.findViewById(R.id.top_select_button_right);

		// Measured sizes exist only after layout, so sizing waits for the pre-draw pass.
		// hasMeasured limits it to one run while the listener stays registered, and returning true
		// lets the frame draw.
		mLeftBtn.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {

						if (!hasMeasured) {

							int height = mLeftBtn.getMeasuredHeight();
							int width = mLeftBtn.getMeasuredWidth();

							// 高度和宽度等于左侧label的高度和宽度
							setSelectedBackgroundParams(width, height, null);

							setSelectedBackgroundTranslationX(mXpos);

							hasMeasured = true;

						}

						return true;
					}
				});

	}

	/**
	 * width becomes offsetWidth, the unit used by translation. A null color leaves the current
	 * background as it is.
	 */
	public void setSelectedBackgroundParams(int width, int height, Object color) {
		ViewGroup.LayoutParams lp = mBackground.getLayoutParams();
		lp.height = height;
		lp.width = width;
		offsetWidth = width;

		mBackground.setLayoutParams(lp);

		if (color != null) {
			setSelectedBackgroundColor(color);
		}

	}

	/**
	 * Only Drawable and Integer values change the background; any other type is ignored.
	 */
	public void setSelectedBackgroundColor(Object color) {
		if (color instanceof Drawable) {
			mBackground.setBackgroundDrawable((Drawable) color);
		} else if (color instanceof Integer) {
			mBackground.setBackgroundColor((Integer) color);
		}
	}

	/**
	 * xTranslation is in label widths: with offsetWidth 120, a value of 1.0 moves 120 px, over the
	 * right label. Before measuring, offsetWidth is 0, so nothing moves, but mXpos is kept and
	 * reapplied at the first pre-draw.
	 */
	public void setSelectedBackgroundTranslationX(float xTranslation) {

		mXpos = xTranslation;
		mBackground.setTranslationX(offsetWidth * xTranslation);
	}

	/**
	 * Starts false and is set only by the pre-draw listener.
	 */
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
