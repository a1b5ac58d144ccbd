/*
 * Plain stand-in for com.umeng.fb.FeedbackAgent, the feedback service's SDK, which is not
 * rebuilt: the user's feedback goes out through Android's send-text chooser.
 */
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {

	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	public void startFeedbackActivity() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		Intent chooser = Intent.createChooser(send, "意见反馈");
		if (!(mContext instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(chooser);
	}
}
