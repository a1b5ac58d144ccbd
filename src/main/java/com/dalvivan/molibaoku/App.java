package com.dalvivan.molibaoku;

import android.app.Application;
import android.content.Intent;

import com.dalvivan.molibaoku.beans.LoginBean;
import com.dalvivan.molibaoku.util.SPHelper;
import com.google.gson.Gson;
import com.loopj.android.http.PersistentCookieStore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.shenyuan.project.util.HttpUtil;

import org.json.JSONObject;

/**
 * The application: sets up the image loader and the HTTP client's cookie store once, and holds
 * the logged-in user.
 */
public class App extends Application {

	/** Broadcast after the user is fetched again; EXTRA_NOLOGIN true when the session is gone. */
	public static final String ACTION_UPDATEUSERINFO = "com.dalvivan.molibaoku.ACTION_UPDATEUSERINFO";
	public static final String EXTRA_NOLOGIN = "nologin";
	static final String KEY_LOGINBEAN = "login_bean";

	/** Set while a NotifyLoginDialog exists, so that the prompts do not stack. */
	public static boolean isShowLoginDialog;

	private static App mInst;

	LoginBean mLoginBean;

	public static App getInst() {
		return mInst;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInst = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		HttpUtil.getClient().setCookieStore(new PersistentCookieStore(this));
	}

	/**
	 * The saved user, or an empty one when nobody is logged in. The same instance is returned
	 * until the next save, so a change to it can be saved with LoginManager.saveUserInfo.
	 */
	public LoginBean getLoginBean() {
		if (mLoginBean == null) {
			mLoginBean = new Gson().fromJson(SPHelper.getInst().getString(KEY_LOGINBEAN), LoginBean.class);
			if (mLoginBean == null) {
				mLoginBean = new LoginBean();
			}
		}
		return mLoginBean;
	}

	/**
	 * Asks the backend for the user, saves it and broadcasts ACTION_UPDATEUSERINFO. A "not logged
	 * in" answer is broadcast with EXTRA_NOLOGIN.
	 */
	public void updateLoginBean() {
		HttpUtil.get(this, "http://app.example/api1.1/member.php?mod=userinfo", null, new MyJsonHttpResponseHandler() {
			@Override
			public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj) {
				LoginBean bean = new Gson().fromJson(data, LoginBean.class);
				if (bean != null) {
					LoginManager.getInst().saveUserInfo(bean);
					sendBroadcast(new Intent(ACTION_UPDATEUSERINFO));
				}
			}

			@Override
			public void onDataFailure(int status, String mod, String message, String data, JSONObject obj) {
				if (status == -99) {
					sendBroadcast(new Intent(ACTION_UPDATEUSERINFO).putExtra(EXTRA_NOLOGIN, true));
				}
			}
		});
	}
}
