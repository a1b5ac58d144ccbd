/*
 * Shows a paged, pull-to-refresh list of gift items loaded from a goods endpoint and starts an
 * exchange request when the user taps one. initViews binds the list and progress overlay from the
 * inflated view, and initDatas uses them, so it must run after initViews. initDatas wires the
 * load-state manager and the adapter, then posts a refresh. The refresh listener loads page one,
 * and the last-item listener loads the next page. Each successful response is merged into mPage,
 * which tracks pages and the running request, and the merged list is copied into mDataList for the
 * adapter. A tap reads the item bean stored as a tag on the row and posts exchange step 1, whose
 * status code picks the dialog or toast shown.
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
import com.dalvivan.molibaoku.LoadStateManager.LoadState;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.LoginBean;
import com.dalvivan.molibaoku.beans.WithDrawCashGiftBean;
import com.dalvivan.molibaoku.beans.WithDrawCashGiftItemBean;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.PageHelper;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.views.ExchangeGiftDialog;
import com.dalvivan.molibaoku.views.ExchangeHintDialog;
import com.dalvivan.molibaoku.views.ExchangeHintNoButtonDialog;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.dalvivan.molibaoku.views.ProgressRefreshView;
import com.dalvivan.molibaoku.views.PullToRefreshListView_FootLoad;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.shenyuan.project.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ExchangeGiftFragment extends BaseFragment {
    /**
     * Log output from this fragment is tagged with the simple name of ExchangeRecordFragment.
     */
    private static final String TAG = ExchangeRecordFragment.class.getSimpleName();

    /**
     * Assigned in onCreateView; initViews finds its children through it, so it must be inflated
     * first.
     */
    private View mView;

    private PullToRefreshListView_FootLoad mPullListView;

    private LoadStateManager mLoadStateManager;
    private ProgressRefreshView mProgressRefresh;

    private ExchangeGiftAdapter mAdapter;
    /**
     * Backing list of the adapter; after each successful load it is cleared and refilled from
     * mPage, so it always holds every page loaded so far.
     */
    private ArrayList<WithDrawCashGiftItemBean> mDataList;
    /**
     * Holds the current and maximum page, the accumulated page data and the URL of the request in
     * flight, which getDataByHttp uses to block overlapping loads.
     */
    private PageHelper mPage;
    /**
     * Re-read from App on every item click; the insufficient-balance branch of the exchange reply
     * reads the balance from it.
     */
    private LoginBean mBean;

    /**
     * Both hint dialogs are created once in initDatas and shown again on each matching failure.
     */
    private ExchangeHintNoButtonDialog mDialog;
    private ExchangeHintDialog mHintDialog;

    @Override
    public void initViews() {
        mProgressRefresh = new ProgressRefreshView(getContext(), mView);
        mProgressRefresh.setNoDataTvText("暂无商品");
        mPullListView = ((PullToRefreshListView_FootLoad) mView.findViewById(R.id.list_record));
    }

    @Override
    public void initDatas() {
        mPage = new PageHelper();
        mDialog = new ExchangeHintNoButtonDialog();
        mHintDialog = new ExchangeHintDialog(getResources().getString(R.string.notice_verify));
        mLoadStateManager = new LoadStateManager();
        // Maps each load state to visibility: Success shows the list and hides the overlay,
        // Failure shows the retry button, Init shows the wait spinner, and NoData keeps the list
        // visible with the empty text.
        mLoadStateManager.setOnStateChangeListener(new BaseStateManager.OnStateChangeListener<LoadState>() {
            @Override
            public void OnStateChange(LoadState what, Object extra) {
                switch (what) {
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
                    case Init:
                        mPullListView.setVisibility(View.INVISIBLE);
                        mProgressRefresh.setWaitVisibility(true);
                        mProgressRefresh.setRefreshVisibility(false);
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
        // Starting in Success keeps the list on screen, so the pull-to-refresh header shows the
        // first load instead of the overlay spinner.
        mLoadStateManager.setState(LoadState.Success);

        mDataList = new ArrayList<>();
        mAdapter = new ExchangeGiftAdapter(getContext(), mDataList);
        mPullListView.setAdapter(mAdapter);
        // The 10 ms post runs setRefreshing in a later handler message instead of inside
        // initDatas; the refresh listener from installListeners then loads page one.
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
                // Retry hides the failure overlay by returning to Success before triggering the
                // same deferred refresh used at startup.
                mLoadStateManager.setState(LoadState.Success);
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
                // Fetched before the request so the -3 balance message reflects the current login
                // data.
                mBean = App.getInst().getLoginBean();
                //点击兑换
                View textView = view.findViewById(R.id.gift_name);
                // The tag is the bean that handleLayout stored on the name view of this row; it is
                // null when the row was bound without a bean, and then nothing happens.
                WithDrawCashGiftItemBean bean = (WithDrawCashGiftItemBean) textView.getTag();
                if (bean != null) verification1(bean);
            }
        });
        // Image loading keeps running during a normal scroll and pauses only while the list is
        // flinging.
        mPullListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                // A pull-down always reloads from the first page; getDataByHttp(true) discards the
                // pages loaded so far when the reply arrives.
                mLoadStateManager.setState(LoadState.Success);
                getDataByHttp(true);
            }
        });
        mPullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // More pages are requested only while mPage reports one beyond the current page;
                // the footer spinner shows until a callback marks the footer full.
                if (mPage.hasNextPage()) {
                    mPullListView.setFootLoading();
                    getDataByHttp();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * No handler messages are used by this fragment.
     */
    @Override
    public void processHandlerMessage(Message msg) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root layout parameters of the layout file are not
        // applied.
        mView = inflater.inflate(R.layout.fragment_exchange_gift, null);
        return mView;
    }

    private void getDataByHttp() {
        getDataByHttp(false);
    }

    /**
     * Defers the request by 10 ms and passes false for isIgnoreRequestRunning, so a request
     * already in flight blocks this one.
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
    public void getDataByHttp(boolean isIgnoreRequestRunning, final boolean isFirstPage) {
        mPage.clearIfDataEmpty();
        String url = "http://api.example/api1.1/goods.php?mod=good_list";
        // The URL is built before the running check so it can be compared with the URL already in
        // flight; later pages also carry the max id from mPage.
        if (isFirstPage)
            url = mPage.appendFirstPage(url);
        else
            url = mPage.appendNextPageAndMaxid(url);
        // A new request starts only when none is running, unless the caller forces it.
        if (isIgnoreRequestRunning || !mPage.isRequestRunning()) {
            // Without a network both indicators are stopped; the failure overlay appears only on
            // the first page, so a failed load-more keeps the items already shown.
            if (!Common.hasNet()) {
                Common.showHttpFailureToast(getContext());
                mPullListView.setFootLoadFull();
                mPullListView.onRefreshComplete();
                if (mPage.isCurrentPageFirst())
                    mLoadStateManager.setState(LoadState.Failure);
                return;
            }

            // Marks the URL as running; every callback below calls setRequestEnd to release this
            // guard.
            mPage.setRequestStart(url);
            HttpUtil.getClient().get(url, null, new MyJsonHttpResponseHandler() {
                @Override
                public void onDataSuccess(int status,
                                          String mod,
                                          String message,
                                          String data,
                                          JSONObject obj) {
                    Log.d(TAG, "HttpUtil onDataSuccess");
                    Gson gson = new Gson();
                    WithDrawCashGiftBean withDrawCashGiftBean = gson.fromJson(data, WithDrawCashGiftBean.class);
                    // A first-page reply drops the accumulated pages so a refresh replaces the
                    // list rather than appending to it.
                    if (isFirstPage) {
                        mPage.clear();
                    }
                    // The counter advances by one per successful reply; with two pages loaded, the
                    // next items are stored as page 3, and the server-reported max page bounds
                    // further loads.
                    int currentPage = mPage.getCurrentPage() + 1;
                    mPage.setCurrentPage(currentPage);
                    mPage.setPageData(currentPage, withDrawCashGiftBean.getList());
                    mPage.setMaxPage(withDrawCashGiftBean.getMaxpage());

                    mDataList.clear();
                    mDataList.addAll(mPage.getDataList());
                    // Only an empty merged list changes the state; otherwise the Success set when
                    // the refresh began stays in effect.
                    if (Common.isListEmpty(mDataList))
                        mLoadStateManager.setState(LoadState.NoData);
                    mAdapter.notifyDataSetChanged();
                    mPullListView.setFootLoadFull();
                    mPullListView.onRefreshComplete();
                    mPage.setRequestEnd();
                }

                @Override
                public void onDataFailure(int status,
                                          String mod,
                                          String message,
                                          String data,
                                          JSONObject obj) {
                    // Status -99 opens the login dialog unless App.isShowLoginDialog is set; any
                    // other status shows the server message as a toast, and the load state is left
                    // unchanged.
                    if (status == -99) {
                        if (!App.isShowLoginDialog) {
                            NotifyLoginDialog notifyLoginDialog = new NotifyLoginDialog();
                            notifyLoginDialog.show(getChildFragmentManager(), NotifyLoginDialog.class.getSimpleName());
                        }
                    } else {
                        UIHelper.showToast(getContext(), message);
                    }
                    mPullListView.setFootLoadFull();
                    mPullListView.onRefreshComplete();
                    mPage.setRequestEnd();
                }

                @Override
                public void onFailure(int statusCode, Header[] header, Throwable exception
                        , JSONObject response) {
                    // Transport failures show the failure overlay only on the first page, like the
                    // no-network path.
                    Common.handleHttpFailure(getContext(), exception);
                    mPullListView.setFootLoadFull();
                    mPullListView.onRefreshComplete();
                    if (mPage.isCurrentPageFirst())
                        mLoadStateManager.setState(LoadState.Failure);
                    mPage.setRequestEnd();
                }
            });
        } else {
            //如果正在加载，不支持刷新
            if (!mPage.equalsRunningUrl(url))
                if (isFirstPage) mPullListView.onRefreshComplete();
                else mPullListView.setFootLoadFull();
        }
    }


    /**
     * 兑换操作
     */
    private void verification1(final WithDrawCashGiftItemBean bean) {
        // Only items with a non-empty link start an exchange; the progress dialog shown here is
        // removed in each of the three callbacks.
        if (bean != null && !TextUtils.isEmpty(bean.getLink())) {
            UIHelper.addPD(getActivity(), getResources().getString(R.string.notice_wait));
            RequestParams params = new RequestParams();
            // Type and price are sent only together, and only when a type exists.
            if (!TextUtils.isEmpty(bean.getType())) {
                params.put("type", bean.getType());
                params.put("price", bean.getPrice());
            }
            // Step 1 of the exchange; a success opens the gift dialog for the same bean.
            String url = "http://api.example/api1.1/goods.php?mod=exchange&steps=1";
            HttpUtil.post(getActivity(), url, params, new MyJsonHttpResponseHandler() {
                @Override
                public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj) {
                    UIHelper.removePD();
                    if (bean != null) {
                        ExchangeGiftDialog exchangeGiftDialog = new ExchangeGiftDialog();
                        exchangeGiftDialog.setData(bean);
                        // This dialog is shown through the fragment manager of the host, while the
                        // hint dialogs below use the child manager.
                        exchangeGiftDialog.show(getFragmentManager(), ExchangeGiftDialog.class.getSimpleName());
                    }
                }

                @Override
                public void onDataFailure(int status, String mod, String message, String data, JSONObject obj) {
                    UIHelper.removePD();

                    // Status -2 shows the verification notice and -3 the insufficient-balance
                    // message; any other status toasts the server message.
                    if (status == -2) {
                        mHintDialog.show(getChildFragmentManager(), ExchangeHintDialog.class.getName());
                    } else if (status == -3) {//余额不足，不能兑换
                        // The balance comes from the login bean read at click time, not from this
                        // reply; with a due money of 12.50 the orange line reads ￥12.50 above the
                        // notice that it is not enough.
                        String number = "当前余额:<font color=\"#FF6E00\"> ￥" + mBean.getDue_money() + "</font><br>不够兑换该商品";
                        mDialog.setHtml(number);
                        mDialog.show(getChildFragmentManager(), ExchangeHintNoButtonDialog.class.getName());

                    } else {
                        UIHelper.showToast(getActivity(), message);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] header, Throwable exception, JSONObject response) {
                    // Network or parse failures only dismiss the progress dialog and hand the
                    // exception to the common handler; no dialog is shown.
                    UIHelper.removePD();
                    Common.handleHttpFailure(getActivity(), exception);
                }
            });
        }
    }

    /**
     * Binds each WithDrawCashGiftItemBean to the item_exchange_gift row layout; BaseViewHolder.get
     * looks up the row views.
     */
    private class ExchangeGiftAdapter extends BasePageListAdapter {

        public ExchangeGiftAdapter(Activity context, List datas) {
            super(context, datas);
        }

        @Override
        public int buildLayoutId() {
            return R.layout.item_exchange_gift;
        }

        @Override
        public void handleLayout(View contentView, int position, Object obj) {
            TextView tvName = BaseViewHolder.get(contentView, R.id.gift_name);
            TextView tvNum = BaseViewHolder.get(contentView, R.id.gift_num);
            ImageView imageView = BaseViewHolder.get(contentView, R.id.left_img);
            WithDrawCashGiftItemBean bean = (WithDrawCashGiftItemBean) obj;
            // Name, price and thumbnail are each set only when that field is non-empty; the price
            // is prefixed with the yuan sign.
            if (bean != null) {
                if (!TextUtils.isEmpty(bean.getName()))
                    tvName.setText(bean.getName());
                if (!TextUtils.isEmpty(bean.getPrice()))
                    tvNum.setText("¥" + bean.getPrice());
                if (!TextUtils.isEmpty(bean.getThumb())) {
                    ImageLoader.getInstance().displayImage(bean.getThumb(), imageView);
                }

            }
            // The tag is set even when the bean is null, so the click listener on the list always
            // reads the bean of the row being tapped.
            tvName.setTag(bean);
        }
    }
}
