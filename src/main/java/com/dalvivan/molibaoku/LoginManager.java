/*
 * Stores the user as Gson JSON under App.KEY_LOGINBEAN and also sets App's cached field, so
 * App.getLoginBean returns that same instance without reading preferences again. Being logged in
 * means the stored text is non-empty. logout overwrites it and installs a cleared cookie store on
 * the HTTP client.
 */
package com.dalvivan.molibaoku;

import android.text.TextUtils;

import com.dalvivan.molibaoku.beans.LoginBean;
import com.dalvivan.molibaoku.util.SPHelper;
import com.google.gson.Gson;
import com.loopj.android.http.PersistentCookieStore;
import com.shenyuan.project.util.HttpUtil;

/**
 * Keeps the logged-in user across starts, in the shared preferences.
 */
public class LoginManager {

	private static LoginManager mInst;

	public static LoginManager getInst() {
		if (mInst == null) {
			mInst = new LoginManager();
		}
		return mInst;
	}

	public boolean isLogin() {
		return !TextUtils.isEmpty(SPHelper.getInst().getString(App.KEY_LOGINBEAN));
	}

	public void saveUserInfo(LoginBean bean) {
		SPHelper.getInst().saveString(App.KEY_LOGINBEAN, new Gson().toJson(bean));
		// Sets the cache to the instance just saved, so later edits to it can be saved again with
		// this method.
		App.getInst().mLoginBean = bean;
	}

	/**
	 * Forgets the user and the session cookie.
	 */
	public void logout() {
		SPHelper.getInst().saveString(App.KEY_LOGINBEAN, "");
		// Clearing the cache makes the next App.getLoginBean call read preferences again instead
		// of returning the old user.
		App.getInst().mLoginBean = null;
		// The stored cookies are cleared and this store is installed, so the HTTP client drops the
		// session as well.
		PersistentCookieStore cookieStore = new PersistentCookieStore(App.getInst());
		cookieStore.clear();
		HttpUtil.getClient().setCookieStore(cookieStore);
	}
}
