/*
 * Shows short toasts and keeps at most one progress dialog in a static field: addPD closes any
 * earlier dialog before opening a new one, and removePD closes and forgets it.
 */
package com.dalvivan.molibaoku.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Toasts and the one progress dialog that a request shows while it runs.
 */
public class UIHelper {

	private static ProgressDialog mProgressDialog;

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void addPD(Activity activity, String message) {
		removePD();
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage(message);
		// The back key cannot close it, so the screen that opened it must call removePD when the
		// request ends.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	public static void removePD() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so the next addPD starts fresh.
		mProgressDialog = null;
	}
}
