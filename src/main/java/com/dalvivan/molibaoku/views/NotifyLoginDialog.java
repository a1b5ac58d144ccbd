/*
 * Asks a user who is not logged in to log in. The static App.isShowLoginDialog is set to true when
 * the fragment is constructed and is cleared by either button and by cancelling. Login starts
 * HomeActivity, broadcasts ACTION_FINISHHOME, logs out and opens LoginActivity.
 */
package com.dalvivan.molibaoku.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoginManager;
import com.dalvivan.molibaoku.activity.HomeActivity;
import com.dalvivan.molibaoku.activity.LoginActivity;

public class NotifyLoginDialog extends DialogFragment {

	/**
	 * The flag is raised in the constructor, so merely creating the fragment, even without showing
	 * it, sets it.
	 */
	public NotifyLoginDialog() {
		App.isShowLoginDialog = true;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("注意").setMessage("您还没有登录！请先登录")
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// If the fragment is no longer attached, navigation is skipped, but the
						// flag is still cleared and the dialog dismissed.
						if (getActivity() != null) {
							startActivity(new Intent(getActivity(),
									HomeActivity.class));

							// Runs after HomeActivity is started, and logout runs before
							// LoginActivity opens.
							Intent intent = new Intent(
									HomeActivity.ACTION_FINISHHOME);
							getActivity().sendBroadcast(intent);
							LoginManager.getInst().logout();
							startActivity(new Intent(getActivity(),
									LoginActivity.class));
						}
						App.isShowLoginDialog = false;
						NotifyLoginDialog.this.dismissAllowingStateLoss();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						App.isShowLoginDialog = false;
						NotifyLoginDialog.this.dismissAllowingStateLoss();
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Covers back-press and outside-touch cancellation, which bypass the button handlers.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		App.isShowLoginDialog = false;
	}
}
