/*
 * Saves and reads strings in one private preferences file, opened again from the app context on
 * each call, through a single lazily made instance.
 */
package com.dalvivan.molibaoku.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvivan.molibaoku.App;

/**
 * The app's key-value settings store.
 */
public class SPHelper {

	private static SPHelper mInst;

	public static SPHelper getInst() {
		if (mInst == null) {
			mInst = new SPHelper();
		}
		return mInst;
	}

	private SharedPreferences prefs() {
		return App.getInst().getSharedPreferences("molibaoku", Context.MODE_PRIVATE);
	}

	/**
	 * The saved text, or "" when there is none.
	 */
	public String getString(String key) {
		// An absent key reads as the empty default.
		return prefs().getString(key, "");
	}

	public void saveString(String key, String value) {
		// commit writes before it returns, so a read right after sees the value.
		prefs().edit().putString(key, value).commit();
	}
}
