/*
 * Shows the apprentice earnings as a paged pull-to-refresh list loaded over HTTP. Pulling down
 * asks for page one, and reaching the last row asks for the next page when PageHelper reports one.
 * Each request waits 10 ms, builds its URL from PageHelper and checks the network and any request
 * already running. A successful response stores the page in PageHelper and copies PageHelper's
 * combined rows into mDataList, which the adapter reads. LoadStateManager switches between the
 * list, a waiting spinner and a retry button, and UpdateUserInfoReceiver listens only between
 * onResume and onPause.
 */
package com.dalvivan.molibaoku.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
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
import com.dalvivan.molibaoku.beans.EarnBeanApprentice;
import com.dalvivan.molibaoku.beans.EarnBeanApprentice.EarnItemBeanApprentice;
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

@SuppressLint("InflateParams")
public class ApprenticeEarnListActivity extends BaseFragmentActivity {

	private UpdateUserInfoReceiver uReceiver;
	private TitleBar mTitleBar;
	
	private PullToRefreshListView_FootLoad mPullListView;
	private PageHelper mPage;
	private ArrayList<EarnItemBeanApprentice> mDataList;

	private MyAdapter mAdapter;
	
	private ProgressRefreshView mProgressRefresh;
	private LoadStateManager mLoadStateManager;
	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mView is kept because initViews builds the ProgressRefreshView overlay on this same root
		// view.
		mView = getLayoutInflater().inflate(R.layout.activity_apprentice_earnlist, null);
		setContentView(mView);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void initViews() {
		mTitleBar = new TitleBar(this, true);
		mTitleBar.setTitle("徒弟收益");
		mTitleBar.showDefaultBack();
		
		mPullListView = (PullToRefreshListView_FootLoad) findViewById(R.id.ce_listview);
		mProgressRefresh = new ProgressRefreshView(getActivity(),mView);
	}

	@Override
	public void initDatas() {
		
		// Registered in onResume and unregistered in onPause, so these callbacks arrive only while
		// the screen is resumed.
		uReceiver = new UpdateUserInfoReceiver() {

			@Override
			public void updateUserinfo() {
				if (getActivity() != null) {
					updateView();
				}
			}

			@Override
			public void noLogin() {
				// The login dialog is skipped while App.isShowLoginDialog is set.
				if(!App.isShowLoginDialog){
					//如果未登录
					NotifyLoginDialog dialog = new NotifyLoginDialog();
					dialog.show(getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
				}
			}
		};
		
		mPage = new PageHelper();
		mDataList = new ArrayList<EarnItemBeanApprentice>();
		// The adapter and the response handler share this one list object; it is refilled in
		// place, never replaced, so the adapter's reference stays valid.
		mAdapter = new MyAdapter(getActivity(), mDataList);
		mPullListView.setAdapter(mAdapter);
		
		mLoadStateManager = new LoadStateManager();
		// Init shows only the spinner, Success hides the whole overlay and shows the list, and
		// Failure shows only the retry button; any other state changes nothing.
		mLoadStateManager.setOnStateChangeListener(new OnStateChangeListener<LoadState>() {

			@Override
			public void OnStateChange(LoadState state, Object obj) {
				switch (state) {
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
		// The screen starts in Success so the list header shows its own refresh indicator;
		// setRefreshing then fires onRefresh, which loads page one.
		mLoadStateManager.setState(LoadState.Success);
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 刷新数据
				mPullListView.setRefreshing();
			}
		}, 10);
	}

	@Override
	public void installListeners() {
		// The retry button repeats the startup sequence: show the list, then start a pull refresh
		// 10 ms later.
		mProgressRefresh.setRefreshOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mLoadStateManager.setState(LoadState.Success);
				getHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// 刷新数据
						mPullListView.setRefreshing();
					}
				}, 10);
			}
		});
		
		mPullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Every pull-down returns to the list view before loading page one and also asks
				// App to reload the login data.
				mLoadStateManager.setState(LoadState.Success);
				getDataByHttp(true);
				App.getInst().updateLoginBean();
			}
		});

		mPullListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// 判断是否有下一页
				if (mPage.hasNextPage()) {
					// 分页加载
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
		// Unregistering a receiver that is not registered throws, so the exception is swallowed
		// and onPause still reaches super.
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
	
	private void updateView() {

	}

	class MyAdapter extends BasePageListAdapter {

		public MyAdapter(Activity activity, List<?> list) {
			super(activity, list);
		}

		@Override
		public int buildLayoutId() {
			return R.layout.item_checkearn_list;
		}

		@Override
		public void handleLayout(View view, int position, Object obj) {
			// The row is filled from mDataList by position; the obj argument is not used.
			TextView tv_title = BaseViewHolder.get(view, R.id.item_title);
			TextView tv_content = BaseViewHolder.get(view, R.id.item_benefit_num);
			TextView tv_time = BaseViewHolder.get(view, R.id.item_time);
			EarnItemBeanApprentice mItemBean = mDataList.get(position);
			tv_title.setText(mItemBean.getUsername());
			// A today_money of 1.5 is shown as " + 1.5".
			tv_content.setText(" + " + mItemBean.getToday_money());
			tv_time.setText(mItemBean.getToday_time());
		}

	}
	
	
	/**
	 * Always passes isIgnoreRequestRunning as false, so a call made while a request is running
	 * goes to the else branch below instead of sending again.
	 */
	private void getDataByHttp(final boolean isFirstPage) {

		// 延迟一会再请求
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getDataByHttp(false, isFirstPage);
			}
		}, 10);
	}

	private void getDataByHttp(boolean isIgnoreRequestRunning, final boolean isFirstPage) {
		// 没有数据，则清空页数
		mPage.clearIfDataEmpty();

		String url = "http://api.example/api1.1/revenue.php?mod=disciplelist";
		// Page one always takes the first-page URL; later pages add the next page number and
		// maxid, the id of the first row from the last success.
		if (isFirstPage) {
			url = mPage.appendFirstPage(url);
		} else {
			url = mPage.appendNextPageAndMaxid(url);
		}

		// Only one request runs at a time unless the caller forces it; PageHelper's running flag
		// is set by setRequestStart and cleared by setRequestEnd.
		if (isIgnoreRequestRunning || !mPage.isRequestRunning()) {
			// 判断是否有网络
			if (!Common.hasNet()) {
				Common.showHttpFailureToast(getActivity());
				mPullListView.setFootLoadFull();
				mPullListView.onRefreshComplete();

				// 首页为0时，加载失败后才显示“刷新”按钮
				if (mPage.getCurrentPage() == 0) {
					mLoadStateManager.setState(LoadState.Failure);
				}
				return;
			}
			
			// The URL is recorded so a later call can tell whether it asked for this same request.
			mPage.setRequestStart(url);
			HttpUtil.get(url, new MyJsonHttpResponseHandler() {
				
				@Override
				public void onDataSuccess(int stats_code, String mod, String message,
						String data, JSONObject obj) {
					UIHelper.removePD();
					Gson gson = new Gson();
					EarnBeanApprentice bean = gson.fromJson(data, EarnBeanApprentice.class);
					// Clearing on page one makes a refresh replace the stored pages instead of
					// appending to them.
					if (isFirstPage) {
						mPage.clear();
					}
					// 分页加入数据
					int currentPage = mPage.getCurrentPage() + 1;
					mPage.setCurrentPage(currentPage);
					mPage.setPageData(currentPage, bean.getList());
					// 判断是否有下一页
					mPage.setMaxPage(bean.getMaxpage());
					
					// The list is rebuilt from all stored pages, not just appended with this page.
					mDataList.clear();
					mDataList.addAll(mPage.getDataList());
					if (!Common.isListEmpty(mDataList)) {
						mPage.setMaxid(mDataList.get(0).getId());
					}
					mAdapter.notifyDataSetChanged();
					mPullListView.setFootLoadFull();
					mPullListView.onRefreshComplete();
					mPage.setRequestEnd();
				}
				
				@Override
				public void onDataFailure(int status_code, String mod, String message,
						String data, JSONObject obj) {
					// Status -99 opens the login dialog; any other data failure shows the server
					// message as a toast.
					if (status_code == -99) {
						// 请先登录
						if(!App.isShowLoginDialog){
							//如果未登录
							NotifyLoginDialog dialog = new NotifyLoginDialog();
							dialog.show(getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
						}
					} else {
						UIHelper.showToast(getActivity(), message);
					}
					mPullListView.setFootLoadFull();
					mPullListView.onRefreshComplete();
					mPage.setRequestEnd();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
						JSONObject errorResponse) {
					Common.showHttpFailureToast(getActivity());
					
					// 刷新失败后，把“加载中”去掉
					mPullListView.setFootLoadFull();
					mPullListView.onRefreshComplete();

					// Only a failure while on the first page falls back to the full-screen retry
					// button.
					if (mPage.isCurrentPageFirst()) {
						mLoadStateManager.setState(LoadState.Failure);
					}
					mPage.setRequestEnd();
				}
			});
		} else {
			// If a different URL was refused, this call closes the indicator it triggered: the
			// pull header for page one, the footer for a next page; for the same URL the running
			// request closes it itself.
			if (!mPage.equalsRunningUrl(url)) {
				if (isFirstPage) {
					mPullListView.onRefreshComplete();
				} else {
					mPullListView.setFootLoadFull();
				}
			}
		}

	}
	
}
