/*
 * Wraps the title bar views included in an activity's layout. The constructor finds the bar, shows
 * or hides it, looks up the back text, title and right image, and wires the back button. A back
 * click first runs the listener given to setBackOnClickListener, if any, then finishes the
 * activity. The other methods only set texts, the right image and its click listener.
 */
package com.dalvivan.molibaoku.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivan.molibaoku.R;

/**
 * The title bar that each screen includes (layout title_bar): back button, title and an optional
 * right-hand image button. The back button finishes the screen, after telling the back listener.
 */
public class TitleBar {

	/**
	 * Called on a back click just before the activity finishes; it cannot stop the finish.
	 */
	public interface BackOnClickListener {
		void onClick();
	}

	private Activity mActivity;
	private TextView mBack;
	private TextView mTitle;
	private ImageView mRight;
	/**
	 * Null until setBackOnClickListener; read at click time, so a listener set after construction
	 * still runs.
	 */
	private BackOnClickListener mBackListener;

	public TitleBar(Activity activity, boolean visible) {
		mActivity = activity;
		View layout = activity.findViewById(R.id.title_bar_layout);
		// The child views are looked up even when the bar is hidden, so the setters still work.
		layout.setVisibility(visible ? View.VISIBLE : View.GONE);
		mBack = (TextView) layout.findViewById(R.id.title_bar_back);
		mTitle = (TextView) layout.findViewById(R.id.title_bar_title);
		mRight = (ImageView) layout.findViewById(R.id.title_bar_right);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBackListener != null) {
					mBackListener.onClick();
				}
				// Runs whether or not a listener is set.
				mActivity.finish();
			}
		});
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setBackText(String text) {
		mBack.setText(text);
	}

	public void showBack() {
		mBack.setVisibility(View.VISIBLE);
	}

	public void showDefaultBack() {
		// Uses the app's default back text, then makes the button visible.
		setBackText(mActivity.getString(R.string.title_bar_back));
		showBack();
	}

	public void setRightButton(int drawable) {
		// Setting an image also shows the button; no method here hides it again.
		mRight.setImageResource(drawable);
		mRight.setVisibility(View.VISIBLE);
	}

	public void setRightButtonOnClickListener(View.OnClickListener listener) {
		mRight.setOnClickListener(listener);
	}

	public void setBackOnClickListener(BackOnClickListener listener) {
		mBackListener = listener;
	}
}
