/*
 * Shows the signed-in user's total earnings and a pull-to-refresh, paged list of earning records
 * fetched over HTTP. A pull gesture or the retry button starts a first-page load, and reaching the
 * last item loads the next page while PageHelper reports one. Both paths go through getDataByHttp,
 * which posts to the handler and then either drops the call, fails fast without network, or sends
 * the request. Replies are stored per page in PageHelper and copied into mDataList, which the
 * adapter reads by position. LoadStateManager switches among the list, a waiting view and a retry
 * view, and a receiver registered from onResume to onPause refreshes the total.
 */
package com.dalvivan.molibaoku.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.dalvivan.common.base.BaseFragmentActivity;
import com.dalvivan.common.base.BasePageListAdapter;
import com.dalvivan.common.base.BaseStateManager.OnStateChangeListener;
import com.dalvivan.common.base.BaseViewHolder;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoadStateManager;
import com.dalvivan.molibaoku.LoadStateManager.LoadState;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.EarnBean;
import com.dalvivan.molibaoku.beans.EarnBean.EarnItemBean;
import com.dalvivan.molibaoku.beans.LoginBean;
import com.dalvivan.molibaoku.receiver.UpdateUserInfoReceiver;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.PageHelper;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.dalvivan.molibaoku.views.ProgressRefreshView;
import com.dalvivan.molibaoku.views.PullToRefreshListView_FootLoad;
import com.dalvivan.molibaoku.widget.TitleBar;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.shenyuan.project.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for inflating the layout with a null parent in onCreate.
 */
@SuppressLint("InflateParams")
public class CheckEarnActivity extends BaseFragmentActivity {
	private TitleBar mTitleBar;
	private TextView mNum;
	private PullToRefreshListView_FootLoad mPullListView;
	private ProgressRefreshView mProgressRefresh;

	private LoginBean mLoginBean;
	private UpdateUserInfoReceiver uReceiver;
	/**
	 * Holds the current and maximum page, the data of each page, the maxid cursor and the URL of
	 * the request in flight.
	 */
	private PageHelper mPage;

	/**
	 * Shared with the adapter by reference; it is cleared and refilled on each success but never
	 * reassigned.
	 */
	private ArrayList<EarnItemBean> mDataList;
	private MyAdapter mAdapter;
	private LoadStateManager mLoadStateManager;
	/**
	 * Root view inflated in onCreate; ProgressRefreshView is built over it.
	 */
	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mView = getLayoutInflater().inflate(R.layout.activity_checkearn, null);
		setContentView(mView);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		mTitleBar = new TitleBar(this, true);
		mTitleBar.setTitle("查看收益");
		mTitleBar.showDefaultBack();
		mNum = (TextView) findViewById(R.id.ce_num_tv);
		mPullListView = (PullToRefreshListView_FootLoad) findViewById(R.id.ce_listview);
		mProgressRefresh = new ProgressRefreshView(getActivity(), mView);
	}

	@Override
	public void initDatas() {
		uReceiver = new UpdateUserInfoReceiver() {

			@Override
			public void updateUserinfo() {
				if (getActivity() != null) {
					updateView();
				}
			}

			@Override
			public void noLogin() {
				// The login dialog is shown only while App.isShowLoginDialog is false.
				if (!App.isShowLoginDialog) {
					NotifyLoginDialog dialog = new NotifyLoginDialog();
					dialog.show(getSupportFragmentManager(),NotifyLoginDialog.class.getSimpleName());
				}
			}
		};
		mPage = new PageHelper();
		mDataList = new ArrayList<EarnItemBean>();
		mAdapter = new MyAdapter(getActivity(), mDataList);
		mPullListView.setAdapter(mAdapter);
		mLoadStateManager = new LoadStateManager();
		mLoadStateManager.setOnStateChangeListener(new OnStateChangeListener<LoadState>() {

			@Override
			public void OnStateChange(LoadState state, Object msg) {
				switch (state) {
				// Init shows only the waiting indicator, Failure shows only the refresh button,
				// and Success hides the whole progress overlay.
				case Init:
					mPullListView.setVisibility(View.INVISIBLE);
					mProgressRefresh.setWaitVisibility(true);
					mProgressRefresh.setRefreshVisibility(false);
					mProgressRefresh.setNoDataTvVisibility(false);
					break;

				case Success:
					mPullListView.setVisibility(View.VISIBLE);
					mProgressRefresh.setRootViewVisibility(false);
					break;

				case Failure:
					mPullListView.setVisibility(View.INVISIBLE);
					mProgressRefresh.setWaitVisibility(false);
					mProgressRefresh.setRefreshVisibility(true);
					mProgressRefresh.setNoDataTvVisibility(false);
					break;

				default:
					break;
				}
			}
		});
		// Starts in Success so the list stays visible and its pull header shows progress;
		// setRefreshing is posted through the handler, so it runs after initDatas returns and
		// leads into onRefresh and the first-page load.
		mLoadStateManager.setState(LoadState.Success);
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullListView.setRefreshing();
			}
		}, 10);
	}

	@Override
	public void installListeners() {
		mProgressRefresh.setRefreshOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry switches back to Success to hide the retry view, then runs the same
				// refresh path as the initial load.
				mLoadStateManager.setState(LoadState.Success);
				getHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						mPullListView.setRefreshing();
					}
				}, 10);
			}
		});
		mPullListView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				mLoadStateManager.setState(LoadState.Success);
				getDataByHttp(true);
				App.getInst().updateLoginBean();
			}
		});
		mPullListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// The footer spinner stays on until a response or a dropped call sets it full.
				if (mPage.hasNextPage()) {
					mPullListView.setFootLoading();
					getDataByHttp(false);
				}
			}
		});
	}

	@Override
	public void processHandlerMessage(Message msg) {
	}

	@Override
	public void onResume() {
		super.onResume();
		updateView();
		IntentFilter intentFileter = new IntentFilter();
		intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
		registerReceiver(uReceiver, intentFileter);
		App.getInst().updateLoginBean();
	}

	@Override
	public void onPause() {
		// unregisterReceiver throws if the receiver is not registered; the exception is ignored so
		// onPause still reaches super.
		try {
			unregisterReceiver(uReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Needs App to hold a login bean; the total money string is shown as is.
	 */
	private void updateView() {
		mLoginBean = App.getInst().getLoginBean();
		mNum.setText(mLoginBean.getTotal_money());
	}

	// Defers the request slightly so it runs after the current UI event
	private void getDataByHttp(final boolean isFirstPage) {
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				getDataByHttp(false, isFirstPage);
			}
		}, 10);
	}

	/**
	 * Builds the first-page or next-page URL, then takes one of three paths: drop the call, fail
	 * without network, or send the request.
	 */
	private void getDataByHttp(boolean isIgnoreRequestRunning, final boolean isFirstPage) {
		mPage.clearIfDataEmpty();
		String url = "http://api.example/api1.1/revenue.php?mod=revenuelist";
		if (isFirstPage) {
			url = mPage.appendFirstPage(url);
		} else {
			url = mPage.appendNextPageAndMaxid(url);
		}
		// 如果正在请求
		if (!isIgnoreRequestRunning && mPage.isRequestRunning()) {
			if (!mPage.equalsRunningUrl(url)) {
				if (isFirstPage) {
					mPullListView.onRefreshComplete();
				} else {
					mPullListView.setFootLoadFull();
				}
			}
		}
		// 如果无网络
		else if (!Common.hasNet()) {
			Common.showHttpFailureToast(getActivity());
			mPullListView.setFootLoadFull();
			mPullListView.onRefreshComplete();
			// Only when no page has loaded yet (current page 0) does the retry view appear;
			// otherwise the shown list stays.
			if (mPage.getCurrentPage() == 0) {
				mLoadStateManager.setState(LoadState.Failure);
			}
		}
		// 如果可以请求
		else {
			// Marks the URL as running so the check above catches repeat calls until
			// setRequestEnd.
			mPage.setRequestStart(url);
			HttpUtil.get(url, new MyJsonHttpResponseHandler() {

				@Override
				public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj) {
					UIHelper.removePD();
					Gson gson = new Gson();
					EarnBean bean = gson.fromJson(data, EarnBean.class);
					// A first-page reply clears old pages before the counter advances, so after
					// pages 1 and 2 a refresh gives 0 + 1 = 1 and stores the reply as page 1.
					if (isFirstPage) {
						mPage.clear();
					}
					int currentPage = mPage.getCurrentPage() + 1;
					mPage.setCurrentPage(currentPage);
					mPage.setPageData(currentPage, bean.getList());
					mPage.setMaxPage(bean.getMaxpage());
					mDataList.clear();
					// The visible list is rebuilt from every stored page, not only the new one.
					mDataList.addAll(mPage.getDataList());
					if (!Common.isListEmpty(mDataList)) {
						// The first item's rid becomes the maxid that appendNextPageAndMaxid adds
						// to next-page URLs.
						mPage.setMaxid(mDataList.get(0).getRid());
					}
					mAdapter.notifyDataSetChanged();
					mPullListView.setFootLoadFull();
					mPullListView.onRefreshComplete();
					mPage.setRequestEnd();
				}

				@Override
				public void onDataFailure(int status, String mod, String message, String data, JSONObject obj) {
					// -99: not logged in
					if (status == -99) {
						if (!App.isShowLoginDialog) {
							NotifyLoginDialog dialog = new NotifyLoginDialog();
							dialog.show(getSupportFragmentManager(),NotifyLoginDialog.class.getSimpleName());
						}
					} else {
						UIHelper.showToast(getActivity(), message);
					}
					mPullListView.setFootLoadFull();
					mPullListView.onRefreshComplete();
					// setRequestEnd runs on each outcome so later calls are not treated as already
					// running.
					mPage.setRequestEnd();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Common.showHttpFailureToast(getActivity());
					mPullListView.setFootLoadFull();
					mPullListView.onRefreshComplete();
					// A failed load keeps the list already shown; only a failure while no page
					// has loaded switches to the retry view.
					if (mPage.isCurrentPageFirst()) {
						mLoadStateManager.setState(LoadState.Failure);
					}
					mPage.setRequestEnd();
				}
			});
		}
	}

	class MyAdapter extends BasePageListAdapter {

		public MyAdapter(Activity act, List<?> list) {
			super(act, list);
		}

		@Override
		public int buildLayoutId() {
			return R.layout.item_checkearn_list;
		}

		@Override
		public void handleLayout(View view, int position, final Object obj) {
			TextView tv_title = BaseViewHolder.get(view, R.id.item_title);
			TextView tv_content = BaseViewHolder.get(view, R.id.item_benefit_num);
			TextView tv_time = BaseViewHolder.get(view, R.id.item_time);
			// The row is read from mDataList at position; the obj argument is not used.
			EarnItemBean mItemBean = mDataList.get(position);
			tv_title.setText(mItemBean.getTypename());
			// Revenue gets a leading plus sign, so 5.00 is shown as " + 5.00".
			tv_content.setText(" + " + mItemBean.getRevenue());
			tv_time.setText(mItemBean.getCreatetime());
		}
	}

	/**
	 * Returns this activity; the adapter, dialogs and toasts in this class get it through this
	 * method.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}
}
