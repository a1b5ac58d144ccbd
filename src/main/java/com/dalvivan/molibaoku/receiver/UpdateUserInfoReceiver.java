package com.dalvivan.molibaoku.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvivan.molibaoku.App;

/**
 * Receives App.ACTION_UPDATEUSERINFO: updateUserinfo when the user was fetched again, noLogin
 * when the backend said the session is gone.
 */
public abstract class UpdateUserInfoReceiver extends BroadcastReceiver {

	public abstract void updateUserinfo();

	public abstract void noLogin();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra(App.EXTRA_NOLOGIN, false)) {
			noLogin();
		} else {
			updateUserinfo();
		}
	}
}
