/*
 * Shows the apprentice screen around a touch view with three circles: releasing a touch in circle
 * A opens the earnings list, B fetches an invite link and shares it, and C opens the apprentice
 * list. The apprentice count label comes from App's login data, refreshed on resume and on the
 * user-info broadcast. AcceptApprenticeShare requests the link behind a progress dialog, and its
 * isCanceled flag makes the response handlers do nothing after the user cancels or destroy runs.
 * The sharing library is initialised in onStart and receives each activity result.
 */
package com.dalvivan.molibaoku.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.dalvivan.common.base.BaseFragmentActivity;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.AcceptApprenticeShareUrlBean;
import com.dalvivan.molibaoku.receiver.UpdateUserInfoReceiver;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.util.UmengShare;
import com.dalvivan.molibaoku.views.AcceptApprenticeRelationView;
import com.dalvivan.molibaoku.views.ApprenticeAcceptApprenticeDialog;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.dalvivan.molibaoku.widget.TitleBar;
import com.google.gson.Gson;
import com.shenyuan.project.util.HttpUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class ApprenticeEarningActivity extends BaseFragmentActivity {

	private static final String TAG = ApprenticeEarningActivity.class.getSimpleName();
	
	public static final int INIT_WAIT_TIME = 1000;

	private UpdateUserInfoReceiver uReceiver;
	
	private TitleBar mTitleBar;
	private AcceptApprenticeRelationView mAARView;

	private AcceptApprenticeShare mAcceptApprenticeShare;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_apprentice_earning);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Activity getActivity() {
		return ApprenticeEarningActivity.this;
	}

	@Override
	public void initViews() {
		mAARView = (AcceptApprenticeRelationView) findViewById(R.id.apprentice_earning_top_aarv);
		mTitleBar = new TitleBar(getActivity(), true);
		mTitleBar.setTitle("收徒赚钱");
		mTitleBar.showDefaultBack();
	}

	@Override
	public void initDatas() {
		// Same pattern as the list screen: registered only between onResume and onPause,
		// refreshing the count or asking for login.
		uReceiver = new UpdateUserInfoReceiver() {

			@Override
			public void updateUserinfo() {
				if (getActivity() != null) {
					updateView();
				}
			}

			@Override
			public void noLogin() {
				
				if(!App.isShowLoginDialog){
					//如果未登录
					NotifyLoginDialog dialog = new NotifyLoginDialog();
					dialog.show(getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
				}
				
			}
		};

		// These labels are fixed, except the apprentice text, which updateView replaces with the
		// current count.
		mAARView.setContactsImageResource(R.drawable.shoutu_icon);
		mAARView.setAcceptApprenticeText("立刻收徒");
		mAARView.setApprenticesText("徒弟");
		mAARView.setCheckEarnText("查收益");
		mAARView.setClickable(true);
	}

	@Override
	public void installListeners() {
		mAARView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only the release is tested, using view-local coordinates checked against circles
				// A, B and C in that order, so with overlap the first match wins.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					if (AcceptApprenticeRelationView.isInCircle(x, y, mAARView.getCircleA())) {
						startActivity(new Intent(getActivity(), ApprenticeEarnListActivity.class));
						// Circle A returns false, leaving the event unconsumed, while B and C
						// return true.
						return false;
					} else if (AcceptApprenticeRelationView.isInCircle(x, y, mAARView.getCircleB())) {
						// 分享
						if (mAcceptApprenticeShare != null) {
							// The previous helper is destroyed first so its dialog closes and its
							// late response is ignored.
							mAcceptApprenticeShare.destroy();
						}
						mAcceptApprenticeShare = new AcceptApprenticeShare();
						mAcceptApprenticeShare.share(getActivity());
						return true;
					} else if (AcceptApprenticeRelationView.isInCircle(x, y, mAARView.getCircleC())) {

						// 跳转到我的徒弟
						MyApprenticesActivity.launch(getActivity());
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		updateView();

		IntentFilter intentFileter = new IntentFilter();
		intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
		getActivity().registerReceiver(uReceiver, intentFileter);
		App.getInst().updateLoginBean();
	}
	
	@Override
	public void onStart() {
		// The sharing library's init check runs before the base onStart.
		UmengShare.getInstance().checkInit();
		super.onStart();
	}

	@Override
	public void onPause() {
		try {
			getActivity().unregisterReceiver(uReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// Leaving the screen closes any pending share dialog and marks it cancelled so a late
		// response does nothing.
		if (mAcceptApprenticeShare != null) {
			mAcceptApprenticeShare.destroy();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void updateView() {
		// A next_count of 3 gives "3" followed by the apprentice label.
		mAARView.setApprenticesText(String.valueOf(App.getInst().getLoginBean().getNext_count()) + "徒弟");
	}

	@Override
	public void processHandlerMessage(Message msg) {

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed on to UmengShare so it can finish share flows that return through
		// onActivityResult.
		UmengShare.getInstance().onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * The dialog shares the link from the server together with a fixed logo image, the title
	 * string and the app name followed by the content string.
	 */
	private void acceptApprentice(AcceptApprenticeShareUrlBean bean) {
		// 分享图片用logo
		String imgUrl = "http://cdn.example/logo.png";
		String shareTitle = getString(R.string.apprentice_share_title);
		String shareContent = getString(R.string.app_name) + getString(R.string.apprentice_earning_content);

		ApprenticeAcceptApprenticeDialog dialog = new ApprenticeAcceptApprenticeDialog();

		dialog.setData(bean.getUrl(), imgUrl, shareTitle, shareContent);

		dialog.show(getSupportFragmentManager(), ApprenticeAcceptApprenticeDialog.class.getSimpleName());

	}
	
	private class AcceptApprenticeShare {
		/**
		 * A new helper is made on each tap of circle B, so isCanceled starts false for every
		 * request.
		 */
		private ProgressDialog pd;
	    private boolean isCanceled = false;


		public void share(final Activity activity) {

			String url = "http://api.example/api1.1/revenue.php?mod=shoutu";

			// Without a network only a toast appears and no request is sent.
			if (Common.hasNet()) {
				pd = new ProgressDialog(activity);
				pd.setMessage("正在获取收徒链接...");
				pd.show();
				// Cancelling the dialog with back sets the flag, after which every callback skips
				// all work, including dismissing and showing errors.
				pd.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						isCanceled = true;
					}
				});
				HttpUtil.getClient().get(url, new MyJsonHttpResponseHandler() {
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errResponse) {
						 if (!isCanceled) {
							 pd.dismiss();
							 Common.handleHttpFailure(activity,throwable);
						 }
					}
					@Override
					public void onDataSuccess(int state, String mod, String message, String data,
							JSONObject response) {
						Log.d(TAG, "HttpUtil onDataSuccess");
						if (!isCanceled) {
							pd.dismiss();
							Gson gson = new Gson();
							AcceptApprenticeShareUrlBean bean = gson.fromJson(data,
									AcceptApprenticeShareUrlBean.class);
							// A missing bean or an empty URL is reported as an HTTP failure with
							// no throwable.
							if (bean == null || TextUtils.isEmpty(bean.getUrl())) {
								Common.handleHttpFailure(activity,null);
							} else {
								acceptApprentice(bean);
							}
						}
					}
					
					@Override
					public void onDataFailure(int status_code, String mod, String message,
							String data, JSONObject response) {
						if (!isCanceled) {
							pd.dismiss();
							if (status_code == -99) {
								// 请先登录
								if(!App.isShowLoginDialog){
									//如果未登录
									NotifyLoginDialog dialog = new NotifyLoginDialog();
									dialog.show(getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
								}
							} else {
								UIHelper.showToast(activity, message);
							}
						}
					}
				});
			} else {
				UIHelper.showToast(activity, "网络异常，不能分享");
			}
		}
		
		/**
		 * isCanceled is set only when the dialog is still showing; once a response has dismissed
		 * it, destroy changes nothing.
		 */
		public void destroy() {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				isCanceled = true;
			}
		}
	}

}
