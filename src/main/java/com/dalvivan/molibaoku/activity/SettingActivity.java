/*
 * Settings screen with two actions. Change password opens PwdModifyActivity in its modify mode.
 * Logout sets MyWeiJuFragment.RESULTCODE_OK as this screen's result, clears the saved user and
 * cookies through LoginManager, opens LoginActivity and finishes.
 */
package com.dalvivan.molibaoku.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.dalvivan.common.base.BaseActivity;
import com.dalvivan.molibaoku.LoginManager;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.fragment.MyWeiJuFragment;
import com.dalvivan.molibaoku.widget.TitleBar;

/**
 * 设置：修改密码、退出登录
 */
public class SettingActivity extends BaseActivity {

	private TitleBar mTitleBar;
	private View mModifyPwd;
	private View mLogout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_setting);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		mTitleBar = new TitleBar(getActivity(), true);
		mTitleBar.setTitle(getResources().getString(R.string.setting));
		mTitleBar.showDefaultBack();
		mModifyPwd = findViewById(R.id.setting_modify_pwd);
		mLogout = findViewById(R.id.setting_logout_btn);
	}

	@Override
	public void initDatas() {
	}

	@Override
	public void installListeners() {
		mModifyPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PwdModifyActivity.class);
				// BOOTTYPE tells PwdModifyActivity which mode to run; MODIFYPWD picks changing the
				// password.
				intent.putExtra(PwdModifyActivity.BOOTTYPE, PwdModifyActivity.MODIFYPWD);
				startActivity(intent);
			}
		});
		mLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Home closes on this result (MyWeiJuFragment); forget the user, open the login screen.
				setResult(MyWeiJuFragment.RESULTCODE_OK);
				// Logout runs before LoginActivity starts, so nothing started afterward finds the
				// old user still saved.
				LoginManager.getInst().logout();
				startActivity(new Intent(getActivity(), LoginActivity.class));
				// finish delivers the result set above to the screen that started this one.
				finish();
			}
		});
	}

	@Override
	public void processHandlerMessage(Message msg) {
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
