/*
 * Shows a paged, pull-to-refresh list of task articles loaded over HTTP, with a load-state manager
 * that switches between the list, a wait spinner, a retry control and a no-data text. onCreateView
 * inflates mView, which initViews needs. initDatas builds the page helper, state listener and
 * adapter, then starts the first load. installListeners wires pull-refresh, retry, item clicks and
 * last-item paging to getDataByHttp, which builds the page URL through PageHelper, refuses to
 * overlap requests and copies the helper's accumulated pages into the list the adapter shares.
 */
package com.dalvivan.molibaoku.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivan.common.base.BaseFragment;
import com.dalvivan.common.base.BasePageListAdapter;
import com.dalvivan.common.base.BaseStateManager;
import com.dalvivan.common.base.BaseViewHolder;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoadStateManager;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.activity.ArticleActivity;
import com.dalvivan.molibaoku.beans.ArticleItemBean;
import com.dalvivan.molibaoku.beans.ArticlePageBean;
import com.dalvivan.molibaoku.data.access.LocalStateDA;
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

public class TaskEarningFragment extends BaseFragment{

    protected final static String TAG = ShareEarningFragment.class.getSimpleName();

    private View mView;
    private PullToRefreshListView_FootLoad mPullListView;
    private ProgressRefreshView mProgressRefresh;

    private PageHelper mPage;
    /**
     * Raw list shared with mAdapter; it is cleared and refilled in place on each success, so the
     * adapter always holds this same instance.
     */
    private ArrayList mDataList;
    private TaskEarningAdapter mAdapter;

    private LoadStateManager mLoadStateManager;


    @Override
    public void initViews() {
        // Built over the inflated mView, so onCreateView must have run before this method.
        mProgressRefresh = new ProgressRefreshView(getContext(), mView);
        mPullListView = (PullToRefreshListView_FootLoad) mView.findViewById(R.id.list);
    }

    @Override
    public void initDatas() {
        mPage = new PageHelper();
        mLoadStateManager = new LoadStateManager();
        mLoadStateManager.setOnStateChangeListener(new BaseStateManager.OnStateChangeListener<LoadStateManager.LoadState>() {
            @Override
            public void OnStateChange(LoadStateManager.LoadState state, Object bindObj) {
                // Init shows only the spinner, Failure only the retry control, NoData keeps the
                // list visible with the no-data text, and Success hides the whole overlay.
                switch (state){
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
                    case NoData:
                        mPullListView.setVisibility(View.VISIBLE);
                        mProgressRefresh.setWaitVisibility(false);
                        mProgressRefresh.setRefreshVisibility(false);
                        mProgressRefresh.setNoDataTvVisibility(true);
                        break;
                }
            }
        });
        // Starting in Success hides the overlay, so the first load's progress is shown by the
        // list's own pull-to-refresh header.
        mLoadStateManager.setState(LoadStateManager.LoadState.Success);

        mDataList = new ArrayList();
        mAdapter = new TaskEarningAdapter(getContext(), mDataList);
        mPullListView.setAdapter(mAdapter);

        // The first load is started by posting setRefreshing after 10 ms; it reaches
        // getDataByHttp(true) only through the refresh listener set in installListeners.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullListView.setRefreshing();
            }
        }, 10);
    }

    @Override
    public void installListeners() {
        mProgressRefresh.setRefreshOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the overlay and restarts through the same delayed setRefreshing path
                // as the first load.
                mLoadStateManager.setState(LoadStateManager.LoadState.Success);

                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullListView.setRefreshing();
                    }
                }, 10);
            }
        });
        mPullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bean comes from the title view's tag, set in handleLayout, not from
                // position. Marking it read and selecting the title shows the read style before
                // ArticleActivity opens.
                View viewTitle = view.findViewById(R.id.item_share_earning_title);
                ArticleItemBean itemBean = (ArticleItemBean) viewTitle.getTag();
                LocalStateDA.getInst(getContext()).setReadStateRead("item_share_earning_", String.valueOf(itemBean.getId()));
                viewTitle.setSelected(true);
                ArticleActivity.launch(getContext(), itemBean);
            }
        });
        // Image loading pauses during flings but not during touch scrolling.
        mPullListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                // A pull-down refresh clears any failure or no-data overlay and reloads from the
                // first page.
                mLoadStateManager.setState(LoadStateManager.LoadState.Success);
                getDataByHttp(true);
            }
        });
        mPullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Paging happens only while PageHelper reports further pages; the footer shows
                // loading until a response or refusal resets it.
                if (mPage.hasNextPage()) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_share_earning, null);
        return mView;
    }

    /**
     * Loads the next page.
     */
    private void getDataByHttp() {
        getDataByHttp(false);
    }
    /**
     * Defers the real request by 10 ms on the fragment handler, always passing false so a running
     * request is not overridden.
     */
    private void getDataByHttp(final boolean isFirstPage) {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getDataByHttp(false, isFirstPage);
            }
        }, 10);
    }

    @Deprecated
    private void getDataByHttp(boolean isIgnoreRequestRunning, final boolean isFirstPage) {
        mPage.clearIfDataEmpty();
        String url = "http://fxapp.example/api1.1/artlist.php?mod=task_list";
        // The first page uses a plain page URL; later pages also carry the maxid taken from the
        // newest item on the last success.
        if (isFirstPage) {
            url = mPage.appendFirstPage(url);
        } else{
            url = mPage.appendNextPageAndMaxid(url);
        }
        // A request goes out only when none is running, unless isIgnoreRequestRunning is set; the
        // callers in this class always pass false.
        if (isIgnoreRequestRunning || !mPage.isRequestRunning()) {
            if (Common.hasNet()) {
                // Records the running URL. Every callback below ends with setRequestEnd; otherwise
                // the running flag would stay set and block all later loads.
                mPage.setRequestStart(url);
                HttpUtil.getClient().get(url, new MyJsonHttpResponseHandler(){
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Common.handleHttpFailure(getContext(), throwable);
                        mPullListView.setFootLoadFull();
                        mPullListView.onRefreshComplete();
                        // Only a failed first page switches to the Failure screen; a failed later
                        // page keeps the loaded list and just stops the footer.
                        if (mPage.isCurrentPageFirst()) {
                            mLoadStateManager.setState(LoadStateManager.LoadState.Failure);
                        }
                        mPage.setRequestEnd();
                    }

                    @Override
                    public void onDataSuccess(int status, String mod, String message, String data, JSONObject objData) {
                        Log.d(TAG, "HttpUtil onDataSuccess");
                        Gson gson = new Gson();
                        ArticlePageBean pageBean = gson.fromJson(data, ArticlePageBean.class);
                        // A refresh clears the accumulated pages before storing the new one.
                        if (isFirstPage) {
                            mPage.clear();
                        }
                        // The response is stored as the helper's current page plus one, e.g. with
                        // current page 2 it becomes page 3, which is then the current page.
                        int currentPage = mPage.getCurrentPage() + 1;
                        mPage.setCurrentPage(currentPage);
                        mPage.setPageData(currentPage, pageBean.getList());
                        mPage.setMaxPage(pageBean.getMaxpage());
                        // The adapter's list is rebuilt from all pages the helper holds, not just
                        // this response.
                        mDataList.clear();
                        mDataList.addAll(mPage.getDataList());

                        // The first item's id becomes maxid for the next-page URL; an empty
                        // combined list shows the NoData view instead.
                        if (!Common.isListEmpty(mDataList)) {
                            ArticleItemBean item = (ArticleItemBean) mDataList.get(0);
                            mPage.setMaxid(item.getId());
                        }else{
                            mLoadStateManager.setState(LoadStateManager.LoadState.NoData);
                        }
                        mAdapter.notifyDataSetChanged();
                        mPullListView.setFootLoadFull();
                        mPullListView.onRefreshComplete();
                        mPage.setRequestEnd();
                    }

                    @Override
                    public void onDataFailure(int status, String mod, String message, String data, JSONObject objData) {
                        // Status -99 opens NotifyLoginDialog unless App.isShowLoginDialog is true;
                        // any other status shows the server message as a toast. No Failure state
                        // is set here, even on the first page.
                        if (status == -99) {
                            if (!App.isShowLoginDialog) {
                                final NotifyLoginDialog dialog = new NotifyLoginDialog();
                                dialog.show(getChildFragmentManager(), NotifyLoginDialog.class.getSimpleName());
                            }
                        }else {
                            UIHelper.showToast(getContext(), message);
                        }
                        mPullListView.setFootLoadFull();
                        mPullListView.onRefreshComplete();
                        mPage.setRequestEnd();
                    }
                });
            } else{
                // With no network nothing was started, so setRequestEnd is not needed; only the
                // indicators are stopped, and the first page shows the retry screen.
                Common.showHttpFailureToast(getContext());
                mPullListView.setFootLoadFull();
                mPullListView.onRefreshComplete();
                if (mPage.isCurrentPageFirst()) {
                    mLoadStateManager.setState(LoadStateManager.LoadState.Failure);
                }
            }
        } else{
            // Another request is running. If it is for a different URL, the indicator this call
            // started (header for a refresh, footer for paging) is stopped; if it is the same URL,
            // the running request will stop it.
            if (!mPage.equalsRunningUrl(url)) {
                if (isFirstPage) {
                    mPullListView.onRefreshComplete();
                }else{
                    mPullListView.setFootLoadFull();
                }
            }
        }
    }


    /**
     * Binds each ArticleItemBean into an item_task_earning row; rows are reused, so every view
     * state that varies by item is set on each call.
     */
    private class TaskEarningAdapter extends BasePageListAdapter{

        public TaskEarningAdapter(Activity activity, List pageAdapterDataList){
            super(activity, pageAdapterDataList);
        }

        @Override
        public int buildLayoutId() {
            return R.layout.item_task_earning;
        }

        @Override
        public void handleLayout(View view, int position, Object item) {
            ImageView imageIv = BaseViewHolder.get(view, R.id.item_share_earning_image);
            TextView titleTv = BaseViewHolder.get(view, R.id.item_share_earning_title);
            TextView dateTv = BaseViewHolder.get(view, R.id.item_des_date_data);
            TextView countTv = BaseViewHolder.get(view, R.id.item_des_date_amount);
            TextView priceTv = BaseViewHolder.get(view, R.id.item_des_price_data);
            TextView statusTv = BaseViewHolder.get(view, R.id.item_task_status);
            ArticleItemBean itemBean = (ArticleItemBean) item;
            titleTv.setText(itemBean.getTitle());
            dateTv.setText(itemBean.getStarttime());
            countTv.setText(itemBean.getCount());
            // The price is shown with the 元 suffix appended.
            priceTv.setText(itemBean.getPrice() + "元");
            // Status 1 gets white text and the first background, status 0 the home text color and
            // the second; any other value leaves the styling the reused row already had.
            if(itemBean.getStatus() == 1){
                statusTv.setTextColor(getResources().getColor(R.color.white));
                statusTv.setBackgroundResource(R.drawable.zhuanqian_btn_bg);
            }else if(itemBean.getStatus() == 0){
                statusTv.setTextColor(getResources().getColor(R.color.home_text));
                statusTv.setBackgroundResource(R.drawable.zhuanqian_btn_bg2);
            }

            String imageUrl = itemBean.getLitpic();
            // An empty or null litpic hides the image; otherwise it is made visible again and
            // loaded through the shared ImageLoader.
            if (TextUtils.isEmpty(imageUrl)) {
                imageIv.setVisibility(View.GONE);
            }else{
                imageIv.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(imageUrl, imageIv);
            }
            // The click listener reads the bean back from this tag.
            titleTv.setTag(itemBean);
            // Read state is kept by LocalStateDA under the same prefix the click listener writes,
            // and is shown through the title's selected state; both branches are needed because
            // rows are reused.
            if (LocalStateDA.getInst(getContext()).isRead("item_share_earning_", String.valueOf(itemBean.getId()))) {
                titleTv.setSelected(true);
            } else{
                titleTv.setSelected(false);
            }
        }
    }

}
