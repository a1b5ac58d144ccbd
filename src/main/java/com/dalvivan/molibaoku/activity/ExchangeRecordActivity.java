/*
 * Shows the signed-in user's withdrawal and exchange records as a paged list loaded over HTTP.
 * initDatas attaches a LoadStateManager listener that switches between the list, a wait spinner, a
 * retry view and an empty-text view. It then binds an adapter to mDataList and posts a
 * pull-to-refresh. The refresh listener loads the first page, and reaching the last row loads the
 * next page while PageHelper reports one. Each response is merged into PageHelper and its
 * accumulated rows are copied into mDataList. PageHelper also remembers the URL of the running
 * request so that overlapping calls are dropped.
 */
package com.dalvivan.molibaoku.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalvivan.common.base.BaseFragmentActivity;
import com.dalvivan.common.base.BasePageListAdapter;
import com.dalvivan.common.base.BaseStateManager;
import com.dalvivan.common.base.BaseViewHolder;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoadStateManager;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.WithDrawCashItemBean;
import com.dalvivan.molibaoku.beans.WithDrawCashListBean;
import com.dalvivan.molibaoku.fragment.ExchangeRecordFragment;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.PageHelper;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.dalvivan.molibaoku.views.ProgressRefreshView;
import com.dalvivan.molibaoku.views.PullToRefreshListView_FootLoad;
import com.dalvivan.molibaoku.widget.TitleBar;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.shenyuan.project.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ExchangeRecordActivity extends BaseFragmentActivity
{
	private static final String TAG = ExchangeRecordFragment.class.getSimpleName();
	
	private TitleBar mTitleBar;
	private View mView;
	private ProgressRefreshView mProgressRefresh;
	private PullToRefreshListView_FootLoad mPullListView;
	private ExchangeRecordAdapter mAdapter;
	private ArrayList<WithDrawCashItemBean> mDataList;
	private PageHelper mPage;
	private LoadStateManager mLoadStateManager;
	
	public static void launch(Activity from)
	{
		Intent intent = new Intent(from, ExchangeRecordActivity.class);
		from.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The inflated root is kept in mView because initViews builds the ProgressRefreshView on
		// it and looks up the list inside it.
		mView = getLayoutInflater().inflate(R.layout.fragment_exchange_record, null);
		setContentView(mView);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews()
	{
		mTitleBar = new TitleBar(this, true);
		mTitleBar.setTitle("兑换记录");
		mTitleBar.showDefaultBack();
		
		mProgressRefresh = new ProgressRefreshView(this, mView);
		mProgressRefresh.setNoDataTvText("您还没有兑换记录");
		
		mPullListView = (PullToRefreshListView_FootLoad) mView.findViewById(R.id.list_record);
	}

	@Override
	public void initDatas()
	{
		mPage = new PageHelper();
		
		mLoadStateManager = new LoadStateManager();
		// Success hides the whole ProgressRefreshView root. Each other state keeps that root and
		// shows exactly one of its wait, retry or no-data children.
		mLoadStateManager.setOnStateChangeListener(new BaseStateManager.OnStateChangeListener<LoadStateManager.LoadState>()
		{
			@Override
			public void OnStateChange(LoadStateManager.LoadState state, Object args)
			{
				switch (state)
				{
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

				// NoData leaves the list visible, so the empty text appears together with an empty
				// list rather than replacing it.
				case NoData:
					mPullListView.setVisibility(View.VISIBLE);
					mProgressRefresh.setWaitVisibility(false);
					mProgressRefresh.setRefreshVisibility(false);
					mProgressRefresh.setNoDataTvVisibility(true);
					break;
				}
			}
		});
		
		// Starting in Success shows the list at once. Only a later failure or empty result
		// switches to another state.
		mLoadStateManager.setState(LoadStateManager.LoadState.Success);
		
		mDataList = new ArrayList<WithDrawCashItemBean>();
		mAdapter = new ExchangeRecordAdapter(this, mDataList);
		mPullListView.setAdapter(mAdapter);
		
		// The 10 ms post starts the refresh on a later pass of the message loop. The page load
		// itself is done by the OnRefreshListener installed in installListeners.
		getHandler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mPullListView.setRefreshing();
			}
		}, 10L);
	}

	@Override
	public void installListeners()
	{
		mProgressRefresh.setRefreshOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Retry resets the state to Success and then reuses the same delayed-refresh path
				// as the first load.
				mLoadStateManager.setState(LoadStateManager.LoadState.Success);
				getHandler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mPullListView.setRefreshing();
					}
				}, 10L);
			}
		});
		
		// With these arguments ImageLoader pauses loading only while the list is flinging, not
		// during an ordinary scroll.
		mPullListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
		{
			@Override
			public void onRefresh(PullToRefreshBase refreshView)
			{
				mLoadStateManager.setState(LoadStateManager.LoadState.Success);
				getDataByHttp(true);
			}
		});
		
		mPullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{
			@Override
			public void onLastItemVisible()
			{
				// Nothing is requested once PageHelper reports no further page, so the footer is
				// not shown again.
				if(mPage.hasNextPage()) // 加载更多
				{
					mPullListView.setFootLoading();
					getDataByHttp();
				}
			}
		});
	}

	@Override
	public void processHandlerMessage(Message msg)
	{
		
	}
	
	private void getDataByHttp()
	{
		getDataByHttp(false);
	}

	/**
	 * Every load is deferred by 10 ms and passes isIgnoreRequestRunning as false, so the
	 * duplicate-request guard below always applies.
	 */
	private void getDataByHttp(final boolean isFirstPage)
	{
		getHandler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				getDataByHttp(false, isFirstPage);
			}
		}, 10);
	}
	
	@Deprecated
	public void getDataByHttp(final boolean isIgnoreRequestRunning, final boolean isFirstPage)
	{
		mPage.clearIfDataEmpty();
		
		String url = "http://api.example/api1.1/revenue.php?mod=tixianlist";
		
		// A first-page URL carries no maxid. A next-page URL carries the next page number and the
		// maxid recorded from the first row of the last successful response.
		if(isFirstPage)
			url = mPage.appendFirstPage(url);
		else
			url = mPage.appendNextPageAndMaxid(url);
		
		// While a request runs, this call is dropped. If its URL differs from the running one, no
		// response will ever close this call's indicator, so it is closed here: the refresh header
		// for a first page, the footer otherwise. If the URL matches, the running request closes
		// the indicator itself.
		if(!isIgnoreRequestRunning && mPage.isRequestRunning())
		{
			if (!mPage.equalsRunningUrl(url))
			{
				if (isFirstPage)
					mPullListView.onRefreshComplete();
				else
					mPullListView.setFootLoadFull();
			}
			
			return; // 防重复请求判断，须在url得到以后进行
		}
		
		// Both indicators are closed. Failure is set only when the current page is the first, so a
		// failed load-more keeps the rows already shown.
		if(!Common.hasNet()) // 没网络
		{
			Common.showHttpFailureToast(this);
			
			mPullListView.setFootLoadFull();
			mPullListView.onRefreshComplete();
			if(mPage.isCurrentPageFirst())
				mLoadStateManager.setState(LoadStateManager.LoadState.Failure);
			
			return;
		}
		
		// Marks the request as running under this URL. All three callbacks call setRequestEnd, so
		// a later call can get past the guard whatever the outcome.
		mPage.setRequestStart(url);
		
		HttpUtil.getClient().get(url, null, new MyJsonHttpResponseHandler() {
            @Override
            public void onDataSuccess(int statusCode, String mod, String message, String data, JSONObject response) {
            	Log.d(TAG, "HttpUtil onDataSuccess");
            	
            	Gson gson = new Gson();
    			WithDrawCashListBean bean = gson.fromJson(data, WithDrawCashListBean.class);
    			
    			// A first-page response drops the stored pages, so a refresh replaces the list
    			// instead of appending to it.
    			if (isFirstPage)
    				mPage.clear();
    			
    			// The page counter advances by one per success. If getCurrentPage returns 2, the
    			// rows are stored as page 3 and the counter becomes 3.
    			int currentPage = mPage.getCurrentPage() + 1;
    			mPage.setCurrentPage(currentPage);
    			mPage.setPageData(currentPage, bean.getList());
    			mPage.setMaxPage(bean.getMaxpage());
    			
    			// The list is emptied and refilled in place because the adapter holds this same
    			// list object, which notifyDataSetChanged then redraws.
    			mDataList.clear();
    			mDataList.addAll(mPage.getDataList());
    			
    			// The first row's id becomes the maxid for later next-page URLs. An empty result
    			// switches to NoData instead.
    			if(mDataList != null && mDataList.size() > 0)
    				mPage.setMaxid(mDataList.get(0).getId());
    			else
    				mLoadStateManager.setState(LoadStateManager.LoadState.NoData);
    			
    			mAdapter.notifyDataSetChanged();
    			mPullListView.setFootLoadFull();
    			mPullListView.onRefreshComplete();
    			
    			mPage.setRequestEnd();
            }
            
            @Override
            public void onDataFailure(int statusCode, String mod, String message, String data, JSONObject response)
            {
            	// Status -99 opens the login dialog unless App already flags one as shown. Any
            	// other status toasts the server message. Unlike onFailure, this path never sets
            	// the Failure state.
            	if (statusCode == -99) // 用户未登录
            	{
            		if (!App.isShowLoginDialog)
            		{
            			NotifyLoginDialog dialog = new NotifyLoginDialog();
    					dialog.show(getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
            		}
            	}
            	else
            	{
            		UIHelper.showToast(getActivity(), message);
            	}
            	
            	mPullListView.setFootLoadFull();
    			mPullListView.onRefreshComplete();
            	mPage.setRequestEnd();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse)
            {
            	// This path handles transport-level failures. Failure is again set only when the
            	// first page is current.
            	Common.handleHttpFailure(getActivity(), e);
            	
            	mPullListView.setFootLoadFull();
    			mPullListView.onRefreshComplete();
            	if(mPage.isCurrentPageFirst())
    				mLoadStateManager.setState(LoadStateManager.LoadState.Failure);
            	
            	mPage.setRequestEnd();
            }
        });
	}
	
	@Override
	public Activity getActivity()
	{
		return this;
	}
	
	/**
	 * Supplies the row layout and fills one row from a WithDrawCashItemBean; paging itself is left
	 * to the activity.
	 */
	private class ExchangeRecordAdapter extends BasePageListAdapter {

		public ExchangeRecordAdapter(Activity context, List<?> data)
		{
			super(context, data);
		}

		@Override
		public int buildLayoutId()
		{
			return R.layout.item_exchange_record;
		}

		@Override
		public void handleLayout(View view, int position, Object item)
		{
			TextView des = BaseViewHolder.get(view, R.id.exchange_record_des);
			TextView date = BaseViewHolder.get(view, R.id.exchange_date);
			TextView sum = BaseViewHolder.get(view, R.id.exchange_sum);
			TextView result = BaseViewHolder.get(view, R.id.exchange_result);
			
			WithDrawCashItemBean doItem = (WithDrawCashItemBean)item;
			// Rows with a null status, or a status other than "0" or "1", are not bound here.
			if(doItem != null && doItem.getStatus() != null)
			{
				// Status "0" is drawn with the failure colour and "1" with the success colour.
				// Type 0 shows the bare type name with the withdrawal wording, and any other type
				// gets an exchange prefix. In both cases the amount is shown with a leading minus
				// sign.
				if (doItem.getStatus().equals("0"))
				{ // 兑换失败
					date.setText(doItem.getCreatetime());
					result.setTextColor(ExchangeRecordActivity.this.getResources().getColor(R.color.exchange_cash_faild_text));
					if(doItem.getType() == 0)
					{
						des.setText(doItem.getType_name());
						result.setText("提现失败");
					}
					else
					{
						des.setText("兑换:" + doItem.getType_name());
						result.setText("兑换失败");
					}
					
					sum.setText("-" + doItem.getMoney() + "元");
				}
				else if(doItem.getStatus().equals("1"))
				{ // 兑换成功
					date.setText(doItem.getCreatetime());
					result.setTextColor(ExchangeRecordActivity.this.getResources().getColor(R.color.exchange_cash_success_text));
					if(doItem.getType() == 0)
					{
						des.setText(doItem.getType_name());
						result.setText("提现成功");
					}
					else
					{
						des.setText("兑换:" + doItem.getType_name());
						result.setText("兑换成功");
					}
					
					sum.setText("-" + doItem.getMoney() + "元");
				}
			}
		}
		
	}
}
