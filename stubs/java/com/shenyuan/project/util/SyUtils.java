/*
 * Stand-in for com.shenyuan.project.util.SyUtils, an outside library that no registry serves: its
 * network check.
 */
package com.shenyuan.project.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SyUtils {

	/**
	 * 0 when there is no connected network, 1 when there is one.
	 */
	public static int IsHaveInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected() ? 1 : 0;
	}
}
