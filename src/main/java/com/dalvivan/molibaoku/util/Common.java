package com.dalvivan.molibaoku.util;

import android.app.Activity;

import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.R;
import com.shenyuan.project.util.SyUtils;

import java.io.File;
import java.util.List;

/**
 * Small helpers the screens share: the network check, the failure notices, list and flag tests,
 * and the cache folder clean-up.
 */
public class Common {

	public static boolean hasNet() {
		return SyUtils.IsHaveInternet(App.getInst()) != 0;
	}

	/**
	 * Tells the user a request failed: the network is off, or the server could not be reached or
	 * sent nothing usable (throwable may be null).
	 */
	public static void handleHttpFailure(Activity activity, Throwable throwable) {
		if (!hasNet()) {
			UIHelper.showToast(activity, R.string.notice_internet_fail);
		} else {
			showHttpFailureToast(activity);
		}
	}

	public static void showHttpFailureToast(Activity activity) {
		UIHelper.showToast(activity, R.string.notice_http_fail);
	}

	public static boolean isListEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean isTrue(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * Deletes what the folder holds that was last changed at or before the given time, the folder
	 * itself kept.
	 */
	public static void deleteFolder(File folder, long time) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFolder(file, time);
			}
			if (file.lastModified() <= time) {
				file.delete();
			}
		}
	}
}
