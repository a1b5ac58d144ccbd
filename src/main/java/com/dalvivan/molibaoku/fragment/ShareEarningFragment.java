/*
 * Shows a paged list of articles loaded from the link of an ArticleChannelBean, with
 * pull-to-refresh for the first page and loading of the next page when the last item becomes
 * visible. Requests go through HttpUtil, and PageHelper keeps the shared paging state: pages
 * loaded so far, the accumulated items, the max id, and the URL of the running request. Each
 * response rebuilds mDataList from PageHelper and notifies the adapter. LoadStateManager switches
 * between the list, a wait spinner, a retry view and an empty-data text. mView must be inflated in
 * onCreateView before initViews runs, because initViews looks up its children there.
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
import com.dalvivan.molibaoku.beans.ArticleChannelBean;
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

/**
   分享收益文章列表的Fragment
 */
public class ShareEarningFragment extends BaseFragment {

    protected static final String TAG = ShareEarningFragment.class.getSimpleName();

    /**
     * Argument key under which the channel bean is stored by the one-argument constructor and read
     * back in onCreate.
     */
    public static final String KEY_BEAN = "bean";

    private View mView;

    private LoadStateManager mLoadStateManager;

    private PullToRefreshListView_FootLoad mPullListView;

    private ProgressRefreshView mProgressRefresh;

    private ShareEarningAdapter mAdapter;

    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place on
     * each successful load rather than replaced.
     */
    private ArrayList mDataList;

    /**
     * Paging state shared by every load path; a new request is skipped while PageHelper reports
     * one as running.
     */
    private PageHelper mPage;

    private ArticleChannelBean mBean;

    /**
     * Used when the system re-creates the fragment; onCreate then reads the bean from the
     * arguments.
     */
    public ShareEarningFragment() {
    }

    /**
     * Keeps the bean both in the field and in the arguments, so an instance re-created with the
     * no-argument constructor can restore it in onCreate.
     */
    public ShareEarningFragment(ArticleChannelBean bean) {
        mBean = bean;
        Bundle data = new Bundle();
        data.putSerializable(KEY_BEAN, bean);
        setArguments(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle data = getArguments();
        // Only an instance made with the no-argument constructor reaches this branch with a null
        // field.
        if(mBean == null) {
            mBean = (ArticleChannelBean) data.getSerializable(KEY_BEAN);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews() {
        // Depends on mView, which is set in onCreateView.
        mProgressRefresh = new ProgressRefreshView(getContext(), mView);
        mPullListView = (PullToRefreshListView_FootLoad) mView.findViewById(R.id.list);
    }

    @Override
    public void initDatas() {
        mPage = new PageHelper();

        mLoadStateManager = new LoadStateManager();
        // Maps each load state to the visibility of the list and of the overlay parts held by
        // ProgressRefreshView.
        mLoadStateManager.setOnStateChangeListener(new BaseStateManager.OnStateChangeListener<LoadStateManager.LoadState>() {

            @Override
            public void OnStateChange(LoadStateManager.LoadState state, Object data) {
                switch (state) {
                    case Init:
                        mPullListView.setVisibility(View.INVISIBLE);
                        mProgressRefresh.setWaitVisibility(true);
                        mProgressRefresh.setRefreshVisibility(false);
                        mProgressRefresh.setNoDataTvVisibility(false);
                        break;
                    // Success hides the whole overlay; it is also the state set right before a
                    // pull-to-refresh, so the refresh header, not the spinner, shows progress.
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
                    // Unlike Failure, NoData keeps the list visible and shows the empty-data text
                    // over it.
                    case NoData:
                        mPullListView.setVisibility(View.VISIBLE);
                        mProgressRefresh.setWaitVisibility(false);
                        mProgressRefresh.setRefreshVisibility(false);
                        mProgressRefresh.setNoDataTvVisibility(true);
                        break;
                }
            }
        });
        // Starts in Success, so the first load shows the pull-to-refresh header instead of the
        // Init spinner.
        mLoadStateManager.setState(LoadStateManager.LoadState.Success);

        mDataList = new ArrayList();
        mAdapter = new ShareEarningAdapter(getContext(), mDataList);
        mPullListView.setAdapter(mAdapter);

        // setRefreshing is posted through the handler 10 ms later; it shows the refresh header and
        // fires the OnRefreshListener registered in installListeners, which loads the first page.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullListView.setRefreshing();
            }
        }, 10);
    }

    @Override
    public void installListeners() {
        // The retry view clears the failure overlay by setting Success, then triggers the same
        // delayed refresh as the first load.
        mProgressRefresh.setRefreshOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // handleLayout stores each row's ArticleItemBean as the tag of its title view; the
                // click handler reads it back from there.
                View v = view.findViewById(R.id.item_share_earning_title);
                ArticleItemBean bean = (ArticleItemBean) v.getTag();
                // The prefix and id must match the isRead lookup in handleLayout, or the read mark
                // would not survive a rebind.
                LocalStateDA.getInst(getContext()).setReadStateRead(
                        "item_share_earning_", String.valueOf(bean.getId()));
                // Selecting the title marks the row as read right away, before the adapter binds
                // it again.
                v.setSelected(true);
                ArticleActivity.launch(getContext(), bean);
            }
        });

        // With pauseOnScroll false and pauseOnFling true, image loading pauses only while the list
        // flings.
        mPullListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                // Clears any Failure or NoData overlay before the first page is requested again.
                mLoadStateManager.setState(LoadStateManager.LoadState.Success);
                getDataByHttp(true);
            }
        });

        mPullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Loads more only when PageHelper reports another page, and shows the footer
                // loading view while it does.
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
     * Shorthand for loading the next page.
     */
    private void getDataByHttp() {
        getDataByHttp(false);
    }

    private void getDataByHttp(final boolean isFirstPage) {
        // Every load is deferred by 10 ms through the handler and then runs with
        // isIgnoreRequestRunning false, so a running request always blocks a new one.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getDataByHttp(false, isFirstPage);
            }
        }, 10);
    }

    /**@Deprecated 避免重复加载数据*/
    @Deprecated
    private void getDataByHttp(boolean isIgnoreRequestRunning, final boolean isFirstPage) {
        // The page URL is built before the running-request check, because the branch at the end
        // compares it with the URL of the running request.
        mPage.clearIfDataEmpty();
        String urlGetData = mBean.getLink();
        if (isFirstPage) {
            // The first page needs no max id; later pages append the page number and the max id
            // saved from the first item of the last response.
            urlGetData = mPage.appendFirstPage(urlGetData);
        } else {
            urlGetData = mPage.appendNextPageAndMaxid(urlGetData);
        }
        if (isIgnoreRequestRunning || (!mPage.isRequestRunning())) {
            // Without a network no request is made. Both the refresh header and the footer are
            // stopped, and the failure view shows only when the first page is current, so items
            // already loaded stay visible.
            if (!Common.hasNet()) {
                Common.showHttpFailureToast(getContext());
                mPullListView.setFootLoadFull();
                mPullListView.onRefreshComplete();
                if (mPage.isCurrentPageFirst()) {
                    mLoadStateManager.setState(LoadStateManager.LoadState.Failure);
                }
            } else {
                // Marks the URL as running; every callback below ends with setRequestEnd, so the
                // next load is not blocked.
                mPage.setRequestStart(urlGetData);
                HttpUtil.getClient().get(urlGetData, new MyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Common.handleHttpFailure(getContext(), throwable);
                        mPullListView.setFootLoadFull();
                        mPullListView.onRefreshComplete();
                        if (mPage.isCurrentPageFirst()) {
                            mLoadStateManager.setState(LoadStateManager.LoadState.Failure);
                        }
                        mPage.setRequestEnd();
                    }

                    @Override
                    public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj) {
                        Log.d(TAG, "HttpUtil onDataSuccess");
                        Gson gson = new Gson();
                        ArticlePageBean pageBean = gson.fromJson(data, ArticlePageBean.class);

                        if (isFirstPage) {/*第一次获取数据*/
                            // A first-page response drops earlier pages before the page counter is
                            // advanced.
                            mPage.clear();
                        }

                        // The new page is numbered one past PageHelper's current page. For
                        // example, with current page 2 the response is stored as page 3, and the
                        // max page from the response decides hasNextPage.
                        int currentPage = mPage.getCurrentPage() + 1;
                        mPage.setCurrentPage(currentPage);
                        mPage.setPageData(currentPage, pageBean.getList());
                        mPage.setMaxPage(pageBean.getMaxpage());

                        // The list is rebuilt from all pages that PageHelper has accumulated, not
                        // only from this response.
                        mDataList.clear();
                        mDataList.addAll(mPage.getDataList());

                        if (!Common.isListEmpty(mDataList)) {
                            ArticleItemBean firstBean = (ArticleItemBean)mDataList.get(0);
                            // The id of the first item becomes the max id sent with next-page
                            // requests.
                            mPage.setMaxid(firstBean.getId());
                        } else {
                            // An empty accumulated list switches to the empty-data view.
                            mLoadStateManager.setState(LoadStateManager.LoadState.NoData);
                        }

                        mAdapter.notifyDataSetChanged();
                        mPullListView.setFootLoadFull();
                        mPullListView.onRefreshComplete();
                        mPage.setRequestEnd();
                    }

                    @Override
                    public void onDataFailure(int status, String mod, String message, String data, JSONObject obj) {
                        // Status -99 opens a NotifyLoginDialog unless App.isShowLoginDialog is
                        // already set; any other status shows the server message as a toast.
                        if(status == -99) {
                            if(!App.isShowLoginDialog) {
                                NotifyLoginDialog dialog = new NotifyLoginDialog();
                                dialog.show(getChildFragmentManager(), NotifyLoginDialog.class.getSimpleName());
                            }
                        } else {
                            UIHelper.showToast(getContext(), message);
                        }

                        // Unlike onFailure, a data failure only stops the indicators and leaves
                        // the load state unchanged.
                        mPullListView.setFootLoadFull();
                        mPullListView.onRefreshComplete();
                        mPage.setRequestEnd();
                    }
                });
            }
        } else if (!mPage.equalsRunningUrl(urlGetData)) {
            if (isFirstPage) {
                mPullListView.onRefreshComplete();
            } else {
                mPullListView.setFootLoadFull();
            }
        }
    }

    /**
     * Binds each ArticleItemBean in mDataList to a row of item_share_earning.
     */
    private class ShareEarningAdapter extends BasePageListAdapter {

        public ShareEarningAdapter(Activity activity, List dataList) {
            super(activity, dataList);
        }

        @Override
        public int buildLayoutId() {
            return R.layout.item_share_earning;
        }

        @Override
        public void handleLayout(View convertView, int pos, Object obj) {
            ImageView image = BaseViewHolder.get(convertView, R.id.item_share_earning_image);
            TextView title = BaseViewHolder.get(convertView, R.id.item_share_earning_title);
            TextView desc = BaseViewHolder.get(convertView, R.id.item_share_earning_desc);
            TextView time = BaseViewHolder.get(convertView, R.id.item_share_earning_time);
            TextView recom = BaseViewHolder.get(convertView, R.id.item_share_earning_recom);

            ArticleItemBean item = (ArticleItemBean) obj;
            title.setText(item.getTitle());
            // The price is shown after a fixed label.
            desc.setText("分享收益："+item.getPrice());
            time.setText(item.getDate());
            // Recom "0" shows the date; any other value shows the recom view in place of the date.
            if (item.getRecom().equals("0")) {
                recom.setVisibility(View.GONE);
                time.setVisibility(View.VISIBLE);
            } else {
                recom.setVisibility(View.VISIBLE);
                time.setVisibility(View.GONE);
            }

            String imgUrl = item.getLitpic();
            // Items with no image URL hide the image view instead of loading one.
            if (TextUtils.isEmpty(imgUrl)) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(imgUrl, image);
            }

            // Read back by the item click listener to open the article and mark it as read.
            title.setTag(item);
            // The read mark is looked up with the same prefix and item id as the click handler
            // uses, and selection is set both ways so a recycled row does not keep the previous
            // item's state.
            boolean isRead = LocalStateDA.getInst(getContext()).isRead(
                    "item_share_earning_", String.valueOf(item.getId()));
            if (isRead) {
                title.setSelected(true);
            } else {
                title.setSelected(false);
            }
        }

    }
}
