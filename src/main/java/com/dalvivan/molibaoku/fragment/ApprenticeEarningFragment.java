/*
 * Shows the logged-in user's apprentice count on a circular AcceptApprenticeRelationView and turns
 * taps on its circles into either a share flow or the apprentices screen. updateView reads the
 * count from App's login bean on resume, one second after the fragment becomes visible, and
 * whenever uReceiver gets an App.ACTION_UPDATEUSERINFO broadcast. uReceiver is registered on those
 * two load paths and unregistered on pause. The inner AcceptApprenticeShare fetches a share link
 * behind a cancelable progress dialog and passes a non-empty URL to acceptApprentice, which opens
 * the share dialog.
 */
package com.dalvivan.molibaoku.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalvivan.common.base.BaseFragment;
import com.dalvivan.common.base.BaseFragmentActivity;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.activity.MyApprenticesActivity;
import com.dalvivan.molibaoku.beans.AcceptApprenticeShareUrlBean;
import com.dalvivan.molibaoku.receiver.UpdateUserInfoReceiver;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.util.UmengShare;
import com.dalvivan.molibaoku.views.AcceptApprenticeRelationView;
import com.dalvivan.molibaoku.views.ApprenticeAcceptApprenticeDialog;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.google.gson.Gson;
import com.shenyuan.project.util.HttpUtil;

import org.apache.http.Header;
import org.json.JSONObject;

// 学徒赚钱
public class ApprenticeEarningFragment extends BaseFragment {

	/**
	 * Delay in milliseconds between becoming visible and LOAD_DATA running.
	 */
	public static final int INIT_WAIT_TIME = 1000;
	private static final String TAG = ApprenticeEarningFragment.class
			.getSimpleName();
	private View mView;
	private AcceptApprenticeRelationView mAARView;
	private AcceptApprenticeShare mAcceptApprenticeShare;

	// 接收更新登录后的广播
	private UpdateUserInfoReceiver uReceiver;
	/**
	 * Runs the same refresh, registration and login-bean update as onResume, but is only posted
	 * from setUserVisibleHint.
	 */
	private Runnable LOAD_DATA = new Runnable() {
		@Override
		public void run() {
			updateView();
			IntentFilter intentFileter = new IntentFilter();
			intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
			getContext().registerReceiver(uReceiver, intentFileter);
			App.getInst().updateLoginBean();
		}
	};

	@Override
	public void initViews() {
		mAARView = (AcceptApprenticeRelationView) mView
				.findViewById(R.id.apprentice_earning_top_aarv);
	}

	@Override
	public void initDatas() {
		// updateUserinfo refreshes only while the fragment has an activity. noLogin shows the
		// login prompt only when App.isShowLoginDialog is false, so it does not open a second
		// copy.
		uReceiver = new UpdateUserInfoReceiver() {

			@Override
			public void updateUserinfo() {
				if (getActivity() != null) {
					updateView();
				}
			}

			@Override
			public void noLogin() {
				if (!App.isShowLoginDialog) {
					NotifyLoginDialog dialog = new NotifyLoginDialog();
					dialog.show(getActivity().getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
				}
			}
		};
		mAARView.setContactsImageResource(R.drawable.shoutu_icon);
		mAARView.setAcceptApprenticeText("立刻收徒");
		mAARView.setApprenticesText("徒弟");
		mAARView.setClickable(true);
	}

	@Override
	public void installListeners() {
		mAARView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only an ACTION_UP inside circle B or C returns true. A tap in circle A, outside
				// every circle, or any other action returns false and leaves the event unconsumed.
				boolean isInRange = false;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					if (AcceptApprenticeRelationView
							.isInCircle(x, y, mAARView.getCircleA())) {

					} else if (AcceptApprenticeRelationView.isInCircle(x, y,
							mAARView.getCircleB())) {
						//收徒
						if (mAcceptApprenticeShare != null) {
							// Dismisses the previous request's dialog and marks it canceled, so
							// its late response is ignored rather than opening a share dialog.
							mAcceptApprenticeShare.destroy();
						}
						mAcceptApprenticeShare = new AcceptApprenticeShare();
						mAcceptApprenticeShare
								.share((BaseFragmentActivity) getContext());
						isInRange = true;
					} else if (AcceptApprenticeRelationView.isInCircle(x, y,
							mAARView.getCircleC())) {
						MyApprenticesActivity.launch(getContext());
						isInRange = true;
					}
				}
				return isInRange;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		updateView();
		IntentFilter intentFileter = new IntentFilter();
		intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
		getContext().registerReceiver(uReceiver, intentFileter);
		App.getInst().updateLoginBean();
	}

	/**
	 * 显示fragment
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// With no handler nothing is scheduled, and the count is loaded on the next onResume
		// instead.
		if(null == getHandler()) {
			return;
		}
		if (isVisibleToUser) {
			// Each time the fragment is shown, the load waits 1000 ms. If the fragment is hidden
			// before then, removeCallbacks drops the pending load.
			getHandler().postDelayed(LOAD_DATA, INIT_WAIT_TIME);
		} else {
			getHandler().removeCallbacks(LOAD_DATA);
		}
	}

	@Override
	public void onStart() {
		UmengShare.getInstance().checkInit();
		super.onStart();
	}

	@Override
	public void onPause() {
		// A load still waiting would register the receiver after this; onResume loads again.
		getHandler().removeCallbacks(LOAD_DATA);
		// unregisterReceiver throws when the receiver is not registered, for example if neither
		// load path ran. The exception is swallowed so onPause still completes.
		try {
			getContext().unregisterReceiver(uReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// Cancels any in-flight share request so its callbacks skip the dismissed dialog once the
		// fragment is stopped.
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
		// For a next_count of 3, the text becomes "3徒弟".
		mAARView.setApprenticesText(String.valueOf(App.getInst()
				.getLoginBean().getNext_count())
				+ "徒弟");
	}

	@Override
	public void processHandlerMessage(Message msg) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initViews looks its view up in mView, so it depends on this inflation having run first.
		mView = inflater.inflate(R.layout.fragment_apprentice_earning, null);
		return mView;
	}

	/**
	 * Each instance serves a single request. Every response callback checks isCanceled before
	 * touching pd, and isCanceled is set either by the user cancelling the dialog or by destroy.
	 */
	private class AcceptApprenticeShare {
		/**
		 * 等待对话框
		 */
		private ProgressDialog pd;
		/**
		 * 用户是否取消对话框
		 */
		private boolean isCanceled = false;

		/**
		 * 网络请求获取收徒链接
		 */
		public void share(final BaseFragmentActivity activity) {
			String url = "http://api.example/api/revenue.php?mod=shoutu";
			// Offline, no request is made; only a toast is shown.
			if (Common.hasNet()) {
				pd = new ProgressDialog(activity);
				pd.setMessage("正在获取收徒链接...");
				pd.show();
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isCanceled = true;
					}
				});
				HttpUtil.getClient().get(url,
						new MyJsonHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								if (!isCanceled) {
									pd.dismiss();
									Common.handleHttpFailure(activity,
											throwable);
								}
							}

							@Override
							public void onDataSuccess(int status, String mod,
									String message, String data,
									JSONObject obj) {
								Log.d(TAG, "HttpUtil onDataSuccess");
								if (!isCanceled) {
									pd.dismiss();
									Gson gson = new Gson();
									AcceptApprenticeShareUrlBean bean = gson
											.fromJson(
													data,
													AcceptApprenticeShareUrlBean.class);
									// A null bean or an empty URL is reported through
									// handleHttpFailure with a null throwable, the same path as a
									// transport failure.
									if (bean != null
											&& !TextUtils.isEmpty(bean.getUrl())) {
										acceptApprentice(bean);
									} else {
										Common.handleHttpFailure(activity,
												null);
									}
								}
							}

							@Override
							public void onDataFailure(int status, String mod,
									String message, String data,
									JSONObject obj) {
								if (!isCanceled) {
									pd.dismiss();
									// Status -99 is handled as "not logged in" and opens the login
									// prompt unless one is already showing. Any other status shows
									// the server's message.
									if (status == -99) {
										if (!App.isShowLoginDialog) {
											NotifyLoginDialog dialog = new NotifyLoginDialog();
											dialog.show(
													activity.getSupportFragmentManager(),
													NotifyLoginDialog.class
															.getSimpleName());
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

		public void destroy() {
			// Sets isCanceled only when the dialog is still showing. Once the dialog is dismissed
			// the response has already been handled, or the user cancel already set it.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				isCanceled = true;
			}
		}
	};

	/**
	 * 分享收徒链接
	 */
	private void acceptApprentice(AcceptApprenticeShareUrlBean bean) {
		// Fills the dialog with the fetched link, a fixed logo URL, a title, and content made of
		// the app name followed by the earning text. It is shown on the child fragment manager.
		ApprenticeAcceptApprenticeDialog dialog = new ApprenticeAcceptApprenticeDialog();
		dialog.setData(bean.getUrl(), "http://static.example/logo.png",
				getString(R.string.apprentice_share_title),
				getString(R.string.app_name)
						+ getString(R.string.apprentice_earning_content));
		dialog.show(getChildFragmentManager(),
				ApprenticeAcceptApprenticeDialog.class.getSimpleName());
	}
}
