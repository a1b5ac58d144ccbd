/*
 * Shows a paged, pull-to-refresh list of the user's cash-withdrawal records loaded over HTTP.
 * onCreateView must run first, because initViews looks up views in mView, and initDatas in turn
 * uses the views initViews stored. initDatas wires a LoadStateManager that swaps between the list
 * and the wait, retry and no-data panels, then starts a first refresh. Pull-down loads the first
 * page, and reaching the last item loads the next page while PageHelper reports one. Every load
 * goes through getDataByHttp, which merges pages in PageHelper and copies them into the adapter's
 * list.
 */
package com.dalvivan.molibaoku.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivan.common.base.BaseFragment;
import com.dalvivan.common.base.BasePageListAdapter;
import com.dalvivan.common.base.BaseStateManager;
import com.dalvivan.common.base.BaseViewHolder;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoadStateManager;
import com.dalvivan.molibaoku.LoadStateManager.LoadState;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.WithDrawCashItemBean;
import com.dalvivan.molibaoku.beans.WithDrawCashListBean;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.PageHelper;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.dalvivan.molibaoku.views.ProgressRefreshView;
import com.dalvivan.molibaoku.views.PullToRefreshListView_FootLoad;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.shenyuan.project.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ExchangeRecordFragment extends BaseFragment {
	
	private static final String TAG = ExchangeRecordFragment.class.getSimpleName();

	private View mView;
	private ProgressRefreshView mProgressRefresh;

	private PullToRefreshListView_FootLoad pullListView;
	/**
	 * Holds the paging state: current and max page, data per page, the maxid and the URL of the
	 * request in flight.
	 */
	private PageHelper mPage;
	/**
	 * The adapter keeps this exact list instance, so it is refilled with clear and addAll, never
	 * replaced.
	 */
	private ArrayList<WithDrawCashItemBean> mDataList;
	private ExchangeRecordAdapter mAdapter;
	private LoadStateManager mLoadStateManager;
	
	@Override
	public void initViews() {
		mProgressRefresh = new ProgressRefreshView(this.getContext(), mView);
		mProgressRefresh.setNoDataTvText("您还没有兑换记录");
		pullListView = (PullToRefreshListView_FootLoad) mView.findViewById(R.id.list_record);
	}

	@Override
	public void initDatas() {
		mPage = new PageHelper();
		mLoadStateManager = new LoadStateManager();
		// Each state sets the visibility of the list and the ProgressRefreshView panels together,
		// so only one of list, spinner, retry button or no-data text dominates.
		mLoadStateManager.setOnStateChangeListener(new BaseStateManager.OnStateChangeListener<LoadStateManager.LoadState>() {
			@Override
			public void OnStateChange(LoadStateManager.LoadState state, Object args) {
				switch (state) {
					case Init: {
						pullListView.setVisibility(View.INVISIBLE);
						mProgressRefresh.setWaitVisibility(true);
						mProgressRefresh.setRefreshVisibility(false);
						mProgressRefresh.setNoDataTvVisibility(false);
					} break;
					// Success hides the whole overlay root rather than its individual parts.
					case Success: {
						pullListView.setVisibility(View.VISIBLE);
						mProgressRefresh.setRootViewVisibility(false);
					} break;
					// The retry button shown here is the one whose click handler is set in
					// installListeners.
					case Failure: {
						pullListView.setVisibility(View.INVISIBLE);
						mProgressRefresh.setWaitVisibility(false);
						mProgressRefresh.setRefreshVisibility(true);
						mProgressRefresh.setNoDataTvVisibility(false);
					} break;
					case NoData: {
						pullListView.setVisibility(View.VISIBLE);
						mProgressRefresh.setWaitVisibility(false);
						mProgressRefresh.setRefreshVisibility(false);
						mProgressRefresh.setNoDataTvVisibility(true);
					} break;
					default: break;
				}
			}
		});
		// Starting in Success hides the overlay, so the first load shows progress only through the
		// list's own refresh header.
		mLoadStateManager.setState(LoadState.Success);

		mDataList = new ArrayList<WithDrawCashItemBean>();
		mAdapter = new ExchangeRecordAdapter(getContext(), mDataList);
		pullListView.setAdapter(mAdapter);

		// Runs on the fragment handler after a short delay instead of inside initDatas.
		// setRefreshing starts the library's refresh, which reaches the onRefresh listener below.
		getHandler().postDelayed(new Runnable() {
			public void run() {
				pullListView.setRefreshing();
			}}, 10L);
	}

	@Override
	public void installListeners() {
		mProgressRefresh.setRefreshOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry clears the failure panel first, then reruns the same delayed refresh used
				// at startup.
				mLoadStateManager.setState(LoadState.Success);
				getHandler().postDelayed(new Runnable() {
					public void run() {
						pullListView.setRefreshing();
					}}, 10L);
			}
		});

		// Image loading continues while scrolling but pauses during flings.
		pullListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				mLoadStateManager.setState(LoadState.Success);
				
				getDataByHttp(true);
			}
		});
		pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Without a next page nothing is requested, so the footer never enters its loading
				// state.
				if (mPage.hasNextPage()) {
					pullListView.setFootLoading();
					getDataByHttp();
				}
			}
		});
	}

	@Override
	public void processHandlerMessage(Message msg) {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_exchange_record, null);
		return mView;
	}
	
	private void getDataByHttp() {
		getDataByHttp(false);
	}
	/**
	 * Both wrappers defer the request to the handler and pass false, so the in-flight guard below
	 * always applies to them.
	 */
	private void getDataByHttp(final boolean isFirstPage) {
		getHandler().postDelayed(new Runnable() {
			public void run() {
				getDataByHttp(false, isFirstPage);
			}}, 10L);
	}
	@Deprecated
	public void getDataByHttp(boolean isIgnoreRequestRunning, final boolean isFirstPage) {
		mPage.clearIfDataEmpty();
		
		String url = "http://fxapp.api.example/api1.1/revenue.php?mod=tixianlist";
		// Next-page URLs also carry the maxid, which is taken from the first record of the last
		// successful load.
		if (isFirstPage) {
			url = mPage.appendFirstPage(url);
		}
		else {
			url = mPage.appendNextPageAndMaxid(url);
		}
		// A request is already running: finish the loading indicators unless it is the same request
		if (!isIgnoreRequestRunning && mPage.isRequestRunning()) {
			if (!mPage.equalsRunningUrl(url)) {
				if (isFirstPage) {
					pullListView.onRefreshComplete();
				}
				else {
					pullListView.setFootLoadFull();
				}
			}
		}
		else if (!Common.hasNet()) {
			Common.showHttpFailureToast(getContext());

			pullListView.setFootLoadFull();
			pullListView.onRefreshComplete();
			if (mPage.isCurrentPageFirst()) {
				mLoadStateManager.setState(LoadState.Failure);
			}
		}
		else {
			// Until setRequestEnd, equal URLs count as duplicates and other loads are turned away.
			mPage.setRequestStart(url);
			
			HttpUtil.getClient().get(url, null, new MyJsonHttpResponseHandler() {
				@Override
				public void onDataSuccess(int code, String mod, String msg, String data, JSONObject response) {
					Log.d(TAG, "HttpUtil onDataSuccess");
					Gson gson = new Gson();
					WithDrawCashListBean bean = gson.fromJson(data, WithDrawCashListBean.class);
					// A first-page load drops the earlier pages so that refresh replaces the list.
					// The counter then moves from n to n+1, and the response list is stored under
					// page n+1.
					if (isFirstPage) {
						mPage.clear();
					}
					int currentPage = mPage.getCurrentPage();
					currentPage++;
					mPage.setCurrentPage(currentPage);
					mPage.setPageData(currentPage, bean.getList());
					mPage.setMaxPage(bean.getMaxpage());
					
					// The display list is rebuilt from all pages held by PageHelper, not just the
					// new one.
					mDataList.clear();
					mDataList.addAll(mPage.getDataList());
					// An empty result switches to NoData. Otherwise the first record's id becomes
					// the maxid for later next-page requests.
					if (Common.isListEmpty(mDataList)) {
						mLoadStateManager.setState(LoadState.NoData);
					}
					else {
						mPage.setMaxid(mDataList.get(0).getId());
					}
					mAdapter.notifyDataSetChanged();
					
					pullListView.setFootLoadFull();
					pullListView.onRefreshComplete();
					
					// All three callbacks must end the request. Otherwise isRequestRunning stays
					// true and the guard above drops every later load.
					mPage.setRequestEnd();
				}
				@Override
				public void onDataFailure(int code, String mod, String msg, String data, JSONObject response) {
					// Code -99 opens the login dialog unless App.isShowLoginDialog is set; any
					// other code shows the server message as a toast. The load state is left
					// unchanged here.
					if (code == -99) {
						if (!App.isShowLoginDialog) {
							NotifyLoginDialog loginDlg = new NotifyLoginDialog();
							loginDlg.show(getChildFragmentManager(), NotifyLoginDialog.class.getSimpleName());
						}
					}
					else {
						UIHelper.showToast(getContext(), msg);
					}
					
					pullListView.setFootLoadFull();
					pullListView.onRefreshComplete();
	
					mPage.setRequestEnd();
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Common.handleHttpFailure(ExchangeRecordFragment.this.getContext(), throwable);
					
					pullListView.setFootLoadFull();
					pullListView.onRefreshComplete();
					if (mPage.isCurrentPageFirst()) {
						mLoadStateManager.setState(LoadState.Failure);
					}
	
					mPage.setRequestEnd();
				}
			});
		}
	}
	
	/**
	 * Rows use item_exchange_record, and BaseViewHolder.get fetches child views from the row view
	 * it is given.
	 */
	private class ExchangeRecordAdapter extends BasePageListAdapter {
		
		public ExchangeRecordAdapter(Activity context, List data) {
			super(context, data);
		}
		@Override
		public int buildLayoutId() {
			return R.layout.item_exchange_record;
		}
		@Override
		public void handleLayout(View connertView, int position, Object item) {
			TextView exchange_record_des = BaseViewHolder.get(connertView, R.id.exchange_record_des);
			TextView exchange_date = BaseViewHolder.get(connertView, R.id.exchange_date);
			TextView exchange_sum = BaseViewHolder.get(connertView, R.id.exchange_sum);
			TextView exchange_result = BaseViewHolder.get(connertView, R.id.exchange_result);
			
			WithDrawCashItemBean beans = (WithDrawCashItemBean) item;
			
			// Rows with a null bean or status are left as they are, as are statuses other than "0"
			// and "1". Status "0" gets the failure colour and label and "1" the success ones; in
			// both the amount is negated, so money "5" shows as "-5元".
			if (beans != null && beans.getStatus() != null) {
				if (beans.getStatus().equals("0")) {
					exchange_record_des.setText("提现到微信" + beans.getMoney() + "元");
					exchange_date.setText(beans.getCreatetime());
					exchange_result.setTextColor(getResources().getColor(R.color.exchange_cash_faild_text));
					exchange_result.setText("提现失败");
					exchange_sum.setText("-"+beans.getMoney()+"元");
				}
				else if (beans.getStatus().equals("1")) {
					exchange_record_des.setText("提现到微信" + beans.getMoney() + "元");
					exchange_date.setText(beans.getCreatetime());
					exchange_result.setTextColor(getResources().getColor(R.color.exchange_cash_success_text));
					exchange_result.setText("提现成功");
					exchange_sum.setText("-"+beans.getMoney()+"元");
				}
				
			}
		}
		
	}
}
