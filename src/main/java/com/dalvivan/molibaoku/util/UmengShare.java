package com.dalvivan.molibaoku.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a link to the social apps. No share SDK is set up: each channel starts Android's send
 * intent with the title, text and link, aimed at that app, and tells the user when it is not
 * installed.
 */
public class UmengShare {

	private static UmengShare mInstance;

	public static UmengShare getInstance() {
		if (mInstance == null) {
			mInstance = new UmengShare();
		}
		return mInstance;
	}

	/**
	 * Nothing to set up: the send intent needs no initialisation.
	 */
	public void checkInit() {
	}

	/**
	 * The send intent reports no result to handle.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void shareToWeixin(Activity activity, String url, String imgUrl, String title, String content) {
		share(activity, "com.tencent.mm", "微信", url, title, content);
	}

	public void shareToCircle(Activity activity, String url, String imgUrl, String title, String content) {
		share(activity, "com.tencent.mm", "微信", url, title, content);
	}

	public void shareToWeibo(Activity activity, String url, String imgUrl, String title, String content) {
		share(activity, "com.sina.weibo", "微博", url, title, content);
	}

	public void shareToQzone(Activity activity, String url, String imgUrl, String title, String content) {
		share(activity, "com.qzone", "QQ空间", url, title, content);
	}

	public void shareToQQ(Activity activity, String url, String imgUrl, String title, String content) {
		share(activity, "com.tencent.mobileqq", "QQ", url, title, content);
	}

	private void share(Activity activity, String packageName, String appName, String url, String title,
			String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(packageName);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + content + "\n" + url);
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			UIHelper.showToast(activity, "您还没有安装" + appName);
		} else {
			activity.startActivity(intent);
		}
	}
}
