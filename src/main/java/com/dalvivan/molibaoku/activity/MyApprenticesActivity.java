/*
 * Shows the signed-in user's apprentices in a pull-to-refresh list, loaded page by page from the
 * server. The first page is requested by a pull, by the retry button, or on start when the login
 * bean's next_count is above zero. Scrolling to the last item asks for the next page while
 * PageHelper reports one. Each reply is stored in PageHelper under a new page number, and the
 * merged list of all pages is copied into mDataList, which the adapter draws. LoadStateManager
 * switches between the spinner, list, retry and empty views, and a receiver that lives between
 * onResume and onPause keeps the title count current and prompts for login.
 */
package com.dalvivan.molibaoku.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivan.common.base.BaseFragmentActivity;
import com.dalvivan.common.base.BasePageListAdapter;
import com.dalvivan.common.base.BaseStateManager;
import com.dalvivan.common.base.BaseViewHolder;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoadStateManager;
import com.dalvivan.molibaoku.LoadStateManager.LoadState;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.ApprenticeItemBean;
import com.dalvivan.molibaoku.beans.ApprenticePageBean;
import com.dalvivan.molibaoku.fragment.ShareEarningFragment;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.shenyuan.project.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyApprenticesActivity extends BaseFragmentActivity {
	protected static final String TAG = ShareEarningFragment.class.getSimpleName();
	
	// views
	private TitleBar mTitleBar;
	private PullToRefreshListView_FootLoad mPullListView;
	private ProgressRefreshView mProgressRefresh;
	
	// class
	private PageHelper mPage;
	/**
	 * Decides which of the list, spinner, retry button and empty text are visible; the mapping is
	 * set up in initDatas.
	 */
	private LoadStateManager mLoadStateManager;
	private MyApprenticesAdapter mAdapter;
	
	// variable
	private ArrayList mDataList;
	/**
	 * Created once in initDatas, registered on every resume and removed on every pause.
	 */
	private UpdateUserInfoReceiver uReceiver;
	
	public static void launch(Activity from) {
		from.startActivity(new Intent(from, MyApprenticesActivity.class));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_apprentices);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void initViews() {
		// titleBar
		mTitleBar = new TitleBar(getActivity(), true);
		mTitleBar.setBackText("");
		mTitleBar.showBack();
		mTitleBar.setTitle("我的徒弟");
		
		// progress refresh
		mProgressRefresh = new ProgressRefreshView(getActivity(), true);
		mProgressRefresh.setNoDataTvText("您还没有徒弟");
		
		// list
		mPullListView = (PullToRefreshListView_FootLoad) findViewById(R.id.list);
	}

	@Override
	public void initDatas() {
		uReceiver = new UpdateUserInfoReceiver(){
			@Override
			public void updateUserinfo() {
				// Updates only the title count; the list itself is not reloaded by this broadcast.
				if(getActivity() != null) {
					updateView();
				}
			}
			@Override
			public void noLogin() {
				// App.isShowLoginDialog keeps a second login dialog from stacking on top of one
				// already shown.
				if(!App.isShowLoginDialog) {
					NotifyLoginDialog loginDialog = new NotifyLoginDialog();
					loginDialog.show(getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
				}
			}
		};
		
		mPage = new PageHelper();
		mLoadStateManager = new LoadStateManager();
		mLoadStateManager.setOnStateChangeListener(new BaseStateManager.OnStateChangeListener<LoadState>() {
			public void OnStateChange(LoadState state, Object param) {
				switch (state) {
				// Init shows only the waiting spinner, with the list hidden.
				case Init:
					mPullListView.setVisibility(View.INVISIBLE);
					mProgressRefresh.setWaitVisibility(true);
					mProgressRefresh.setRefreshVisibility(false);
					mProgressRefresh.setNoDataTvVisibility(false);
					break;
				// Success hides the whole progress overlay, so the spinner, retry button and empty
				// text all go away at once.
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
				// NoData keeps the list visible under the empty-text message.
				case NoData:
					mPullListView.setVisibility(View.VISIBLE);
					mProgressRefresh.setWaitVisibility(false);
					mProgressRefresh.setRefreshVisibility(false);
					mProgressRefresh.setNoDataTvVisibility(true);
					break;
				}
			}
		});
		
		// The adapter holds this same list object, so later loads clear and refill it in place
		// rather than replacing it.
		mDataList = new ArrayList();
		mAdapter = new MyApprenticesAdapter(getActivity(), mDataList);
		mPullListView.setAdapter(mAdapter);
		
		// The cached next_count decides whether to fetch at all. With zero, the screen goes
		// straight to the empty state and no request is made. Otherwise setRefreshing is posted 10
		// ms later, which runs the refresh listener and so the first-page request.
		if(App.getInst().getLoginBean().getNext_count() > 0) {
			// 有数据直接去请求数据
			mLoadStateManager.setState(LoadState.Success);
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullListView.setRefreshing();
				}
			}, 10L);
		} else {
			mLoadStateManager.setState(LoadState.NoData);
		}
	}

	@Override
	public void installListeners() {
		mProgressRefresh.setRefreshOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry first switches back to Success so the list is visible, then starts the
				// pull indicator; the refresh listener does the actual fetch.
				mLoadStateManager.setState(LoadState.Success);
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mPullListView.setRefreshing();
					}
				}, 10L);
			}
		});
		// Image loading continues during normal scrolling and pauses only during a fling.
		mPullListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
				false, true));
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh(PullToRefreshBase refreshView) {
				App.getInst().updateLoginBean();     //更新用户信息
				mLoadStateManager.setState(LoadState.Success);
				getDataByHttp(true);
			}
		});
		mPullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			public void onLastItemVisible() {
				// More rows load only when PageHelper knows a later page exists; the footer
				// spinner shows until the reply is handled.
				if(mPage.hasNextPage()) {
					mPullListView.setFootLoading();
					getDataByHttp();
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
		// Registered here and removed in onPause, so title updates and login prompts arrive only
		// while this screen is in front.
		IntentFilter intentFileter = new IntentFilter();
		intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
		getActivity().registerReceiver(uReceiver, intentFileter);
		App.getInst().updateLoginBean();
	}
	
	@Override
	public void onPause() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that exception is swallowed here.
		try{
			unregisterReceiver(uReceiver);
		}catch(Exception e){
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private class MyApprenticesAdapter extends BasePageListAdapter {
		/**
		 * Built once per adapter from the localized follow-time label plus ": ", and put in front
		 * of each item's createtime.
		 */
		private String mFollowTimeStr;
		
		public MyApprenticesAdapter(Activity from, List data) {
			super(from, data);
			mFollowTimeStr = getString(R.string.my_apprentice_follow_time);
			mFollowTimeStr += ": ";
		}
		
		@Override
		public int buildLayoutId() {
			return R.layout.item_my_apprentices;
		}
		
		@Override
		public void handleLayout(View layoutView, int position, Object itemObject) {
			ImageView image;
			TextView title;
			TextView desc;
			
			image = BaseViewHolder.get(layoutView, R.id.item_my_apprentices_image);
			title = BaseViewHolder.get(layoutView, R.id.item_my_apprentices_title);
			desc = BaseViewHolder.get(layoutView, R.id.item_my_apprentices_desc);
			
			ApprenticeItemBean apprenticeBean = (ApprenticeItemBean) itemObject;
			title.setText(apprenticeBean.getUsername());
			desc.setText(mFollowTimeStr + apprenticeBean.getCreatetime());
			
			// 是否出徒
			if (Common.isTrue(apprenticeBean.getIs_chutu())) {
				// The image's selected state mirrors the apprentice's is_chutu flag as read by
				// Common.isTrue.
				image.setSelected(true);
			} else {
				image.setSelected(false);
			}
		}
	}

	private void updateView() {
		// The count comes from the cached login bean, e.g. a next_count of 3 gives the title
		// 我的徒弟(3).
		mTitleBar.setTitle("我的徒弟(" + App.getInst().getLoginBean().getNext_count() + ")");
	}

	private void getDataByHttp() {
		this.getDataByHttp(false);
	}	
	
	private void getDataByHttp(boolean isFirstPage) {
		// Both short forms defer the request by 10 ms on the handler and always pass false, so
		// they never bypass the running-request guard.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getDataByHttp(false, isFirstPage);
			}
		}, 10L);
	}
	
	@Deprecated
	private void getDataByHttp(boolean isIgnoreRequestRunning, boolean isFirstPage) {
		mPage.clearIfDataEmpty();

		String url = "http://app.example/api1.1/revenue.php?mod=tudilist";
		// A first-page URL carries only the page parameter; later pages also carry the maxid taken
		// from the newest item in onDataSuccess.
		if(isFirstPage) {
			url = mPage.appendFirstPage(url);
		} else {
			url = mPage.appendNextPageAndMaxid(url);
		}
		
		// A request starts only when none is running. If one is running for a different URL, only
		// the pull or footer indicator is reset. A repeat of the running URL is dropped without
		// any UI change.
		if(isIgnoreRequestRunning || !mPage.isRequestRunning()) {
			// Without a network, both indicators are reset; only a failed first page switches to
			// the retry view, so rows already loaded stay on screen.
			if (!Common.hasNet()) {
				// 无网络
				Common.showHttpFailureToast(getActivity());
				mPullListView.setFootLoadFull();
				mPullListView.onRefreshComplete();
				if(mPage.isCurrentPageFirst()) {
					mLoadStateManager.setState(LoadState.Failure);
				}
				return;
			}

			// Marks the request as running under this URL; each of the three callbacks below ends
			// with setRequestEnd to release it.
			mPage.setRequestStart(url);
			HttpUtil.getClient().get(url, new MyJsonHttpResponseHandler(){
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Common.handleHttpFailure(getActivity(), throwable);
					mPullListView.setFootLoadFull();
					mPullListView.onRefreshComplete();
					if(mPage.isCurrentPageFirst()) {
						mLoadStateManager.setState(LoadState.Failure);
					}
					mPage.setRequestEnd();
				}
				
				public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj) {
					Log.d(TAG, "HttpUtil onDataSuccess");
					Gson gson = new Gson();
					ApprenticePageBean apprPageObj = (ApprenticePageBean) gson.fromJson(data, ApprenticePageBean.class);

					// A first-page reply drops all earlier pages before this one is stored.
					if(isFirstPage) {
						mPage.clear();
					}
					
					// The reply becomes the page after the current one: if getCurrentPage returns
					// 2, it is stored as page 3. The merged list of all pages then replaces
					// mDataList's contents.
					int currentPage = mPage.getCurrentPage();
					currentPage += 1;
					mPage.setCurrentPage(currentPage);
					mPage.setPageData(currentPage, apprPageObj.getList());
					mPage.setMaxPage(apprPageObj.getMaxpage());
					mDataList.clear();
					mDataList.addAll(mPage.getDataList());

					// The first item of the merged list supplies the maxid for later next-page
					// URLs; an empty result switches to the empty-text state.
					if(!Common.isListEmpty(mDataList)) {
						ApprenticeItemBean latestItemBean = (ApprenticeItemBean) mDataList.get(0);
						mPage.setMaxid(latestItemBean.getId());
					}
					else {
						mLoadStateManager.setState(LoadState.NoData);
					}

					mAdapter.notifyDataSetChanged();
					mPullListView.setFootLoadFull();
					mPullListView.onRefreshComplete();
					mPage.setRequestEnd();
				}

				@Override
				public void onDataFailure(int status, String mod, String message, String data, 
						JSONObject obj) {
					// Status -99 means not logged in: a login dialog is shown unless
					// App.isShowLoginDialog says one is already up. Any other status shows the
					// server's message. In both cases the load state is left unchanged.
					if(status == -99) {
						// 未登录
						if(!App.isShowLoginDialog) {
							NotifyLoginDialog loginDialog = new NotifyLoginDialog();
							loginDialog.show(getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
						}
					} else {
						UIHelper.showToast(getActivity(), message);
					}
					mPullListView.setFootLoadFull();
					mPullListView.onRefreshComplete();
					mPage.setRequestEnd();
				}
			});
		} else if (!mPage.equalsRunningUrl(url)){
			// 发送的新的请求与正在发送的请求不相同
			// just update UI
			if(isFirstPage){
				mPullListView.onRefreshComplete();
			}else{
				mPullListView.setFootLoadFull();
			}
		}
	}
}
