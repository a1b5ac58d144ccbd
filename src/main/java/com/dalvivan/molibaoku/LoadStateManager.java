package com.dalvivan.molibaoku;

import com.dalvivan.common.base.BaseStateManager;

/**
 * The load state of a screen: waiting, shown, failed (retry) or empty.
 */
public class LoadStateManager extends BaseStateManager<LoadStateManager.LoadState> {

	public enum LoadState {
		Init, Success, Failure, NoData
	}
}
