/*
 * Shows the app name followed by the installed version name under a title bar. The layout is set
 * before super.onCreate because BaseActivity calls initViews at once, and findViewById there needs
 * the content view.
 */
package com.dalvivan.molibaoku.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.dalvivan.common.base.BaseActivity;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.widget.TitleBar;

/**
 * 关于我们：应用名称和版本
 */
public class AboutActivity extends BaseActivity {

	private TitleBar mTitleBar;
	private TextView mVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_about);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		mTitleBar = new TitleBar(getActivity(), true);
		mTitleBar.setTitle(getResources().getString(R.string.about_us));
		mTitleBar.showDefaultBack();
		mVersion = (TextView) findViewById(R.id.about_version);
	}

	@Override
	public void initDatas() {
		// If the package lookup fails, version stays empty and the label shows the app name
		// followed by a lone space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mVersion.setText(getResources().getString(R.string.app_name) + " " + version);
	}

	@Override
	public void installListeners() {
	}

	@Override
	public void processHandlerMessage(Message msg) {
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
