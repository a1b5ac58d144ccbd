package com.dalvivan.common.base;

/**
 * Holds a state and tells its listener of every state set.
 */
public class BaseStateManager<T> {

	public interface OnStateChangeListener<T> {
		void OnStateChange(T state, Object obj);
	}

	private OnStateChangeListener<T> mListener;

	public void setOnStateChangeListener(OnStateChangeListener<T> listener) {
		mListener = listener;
	}

	public void setState(T state) {
		if (mListener != null) {
			mListener.OnStateChange(state, null);
		}
	}
}
