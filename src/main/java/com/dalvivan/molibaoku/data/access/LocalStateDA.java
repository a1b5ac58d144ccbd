package com.dalvivan.molibaoku.data.access;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Local marks of the app's own, such as which articles were read, kept across starts.
 */
public class LocalStateDA {

	private final SharedPreferences mPrefs;

	private LocalStateDA(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences("local_state", Context.MODE_PRIVATE);
	}

	public static LocalStateDA getInst(Context context) {
		return new LocalStateDA(context);
	}

	public void setReadStateRead(String prefix, String id) {
		mPrefs.edit().putBoolean(prefix + id, true).commit();
	}

	public boolean isRead(String prefix, String id) {
		return mPrefs.getBoolean(prefix + id, false);
	}

	public void deleteAll() {
		mPrefs.edit().clear().commit();
	}
}
