/*
 * Builds the home screen: today's date, an earnings ring split into share, task and disciple
 * portions, three entry points to earning screens, a help link and a chart page in an embedded
 * WebView. On each resume it reloads the chart, redraws the earnings from the app's login data,
 * registers a receiver that redraws them when user info is broadcast, and asks the app to refresh
 * that data. A load-state manager turns WebView callbacks into a wait, content or retry view. A
 * nested request object fetches the help page address behind a cancellable progress dialog and
 * opens that page in a web screen.
 */
package com.dalvivan.molibaoku.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvivan.common.base.BaseFragment;
import com.dalvivan.common.base.BaseFragmentActivity;
import com.dalvivan.common.base.BaseStateManager.OnStateChangeListener;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoadStateManager;
import com.dalvivan.molibaoku.LoadStateManager.LoadState;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.activity.ApprenticeEarningActivity;
import com.dalvivan.molibaoku.activity.HomeActivity;
import com.dalvivan.molibaoku.activity.WebviewActivity;
import com.dalvivan.molibaoku.beans.HowToEarnBean;
import com.dalvivan.molibaoku.beans.LoginBean;
import com.dalvivan.molibaoku.receiver.UpdateUserInfoReceiver;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.views.CircleView;
import com.dalvivan.molibaoku.views.NoScrollWebView;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.dalvivan.molibaoku.views.ProgressRefreshView;
import com.google.gson.Gson;
import com.loopj.android.http.PersistentCookieStore;
import com.shenyuan.project.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment {
    private static final String TAG = HomeFragment.class.getSimpleName();

    private TextView mTimeTv, mHelpTv, mShareTv, mTaskTv, mTeachTv;

    private View mView;

    private CircleView mCircleView;

    /**
     * The help request last started, if any; it is kept so a new click or onStop can cancel it
     * before its callbacks fire.
     */
    private HowToEarnRequest mHowToEarnRequest;

    private UpdateUserInfoReceiver uReceiver;
    /**
     * Lazily created shared instance returned by getInst; only getInst assigns it.
     */
    private static HomeFragment mInst;

    private NoScrollWebView mWebViewBottom;
    private LinearLayout mShareEarn, mTaskEarn, mTeachEarn;

    /**
     * Set by the WebView client when a load reports an error, and read when the page finishes to
     * choose Failure or Success. It is cleared before each load so an earlier error does not mark
     * a later page as failed.
     */
    private boolean isLoadError;

    private LoadStateManager mLoadStateManager;
    private ProgressRefreshView mProgressRefresh;

    /**
     * Reads every child view from mView, so onCreateView must already have inflated the layout;
     * the progress/refresh helper wraps the same root view.
     */
    @Override
    public void initViews() {
        mTimeTv = (TextView) mView.findViewById(R.id.fh_time);
        mHelpTv = (TextView) mView.findViewById(R.id.fh_help);
        mCircleView = (CircleView) mView.findViewById(R.id.fh_circle);
        mShareTv = (TextView) mView.findViewById(R.id.fh_share);
        mTaskTv = (TextView) mView.findViewById(R.id.fh_task);
        mTeachTv = (TextView) mView.findViewById(R.id.fh_teach);

        mWebViewBottom = (NoScrollWebView) mView.findViewById(R.id.fh_bottom_webview);

        mShareEarn = (LinearLayout) mView.findViewById(R.id.fh_se_layer);
        mTaskEarn = (LinearLayout) mView.findViewById(R.id.fh_task_layer);
        mTeachEarn = (LinearLayout) mView.findViewById(R.id.fh_tc_layer);

        mProgressRefresh = new ProgressRefreshView(getContext(), mView);
    }

    /**
     * Uses mTimeTv and mWebViewBottom, so initViews must have run first.
     */
    @Override
    public void initDatas() {
        // updateUserinfo returns early when the fragment is detached, because updateView works on
        // this fragment's views. noLogin shows the login prompt only while App.isShowLoginDialog
        // is false.
        uReceiver = new UpdateUserInfoReceiver() {
            @Override
            public void updateUserinfo() {
                if (getActivity() == null) {
                    return;
                }
                updateView();
            }

            @Override
            public void noLogin() {
                if (!App.isShowLoginDialog) {
                    NotifyLoginDialog dialog = new NotifyLoginDialog();
                    dialog.show(getActivity().getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
                }
            }
        };

        // Shows today's date as year, month and day, each followed by its Chinese unit character.
        Date mDate = new Date();
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy年MM月dd日");
        mTimeTv.setText(mFormat.format(mDate));

        // Copies the cookies from the persistent store into the WebView's cookie manager after
        // clearing the WebView's own cookies, so the chart page is requested with them. Nothing
        // changes when the store is empty. Each entry is written under its own domain as
        // name=value;domain=domain, e.g. a cookie sid with value x on domain d becomes
        // "sid=x;domain=d".
        PersistentCookieStore myCookieStore = new PersistentCookieStore(App.getInst());
        List<Cookie> cookies = myCookieStore.getCookies();
        if (!Common.isListEmpty(cookies)) {
            CookieSyncManager.createInstance(getActivity());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.setAcceptCookie(true);
            for (int i = 0; i < cookies.size(); i++) {
                String cookieString = cookies.get(i).getName() + "=" + cookies.get(i).getValue() + ";domain="
                        + cookies.get(i).getDomain();
                cookieManager.setCookie(cookies.get(i).getDomain(), cookieString);
            }
            // Flushes the copied cookies through CookieSyncManager before the WebView makes any
            // request.
            CookieSyncManager.getInstance().sync();
        }
        mWebViewBottom.setVerticalScrollBarEnabled(false);
        mWebViewBottom.setVerticalScrollbarOverlay(false);
        mWebViewBottom.setHorizontalScrollBarEnabled(false);
        mWebViewBottom.setHorizontalScrollbarOverlay(false);
        mWebViewBottom.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        mWebViewBottom.getSettings().setJavaScriptEnabled(true);
        mWebViewBottom.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Keeps link navigation inside this WebView: the client loads the URL itself and returns
        // true.
        mWebViewBottom.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                isLoadError = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // onPageFinished is also called after an error, so the flag decides the final state
            // here.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isLoadError) {
                    mLoadStateManager.setState(LoadState.Failure);
                } else {
                    mLoadStateManager.setState(LoadState.Success);
                }
            }
        });

        // Consumes every long press, so the WebView's default long-press handling never runs.
        mWebViewBottom.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Maps each state to what is visible. Init shows only the spinner. Success shows the page
        // and hides the whole progress view. Failure shows the refresh button. NoData shows the
        // page with the no-data text. INVISIBLE keeps the WebView's layout space while it is
        // hidden.
        mLoadStateManager = new LoadStateManager();
        mLoadStateManager.setOnStateChangeListener(new OnStateChangeListener<LoadState>() {
            @Override
            public void OnStateChange(LoadState state, Object data) {
                switch (state) {
                case Init:
                    mWebViewBottom.setVisibility(View.INVISIBLE);
                    mProgressRefresh.setWaitVisibility(true);
                    mProgressRefresh.setRefreshVisibility(false);
                    mProgressRefresh.setNoDataTvVisibility(false);
                    break;

                case Success:
                    mWebViewBottom.setVisibility(View.VISIBLE);
                    mProgressRefresh.setRootViewVisibility(false);
                    break;

                case Failure:
                    mWebViewBottom.setVisibility(View.INVISIBLE);
                    mProgressRefresh.setWaitVisibility(false);
                    mProgressRefresh.setRefreshVisibility(true);
                    mProgressRefresh.setNoDataTvVisibility(false);
                    break;

                case NoData:
                    mWebViewBottom.setVisibility(View.VISIBLE);
                    mProgressRefresh.setWaitVisibility(false);
                    mProgressRefresh.setRefreshVisibility(false);
                    mProgressRefresh.setNoDataTvVisibility(true);
                    break;

                default:
                    break;
                }
            }
        });
    }

    @Override
    public void installListeners() {
        // Cancels any earlier help request, so its dialog closes and its late response is ignored,
        // then starts a new one. The context is cast to BaseFragmentActivity, so the host must be
        // one.
        mHelpTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHowToEarnRequest != null) {
                    mHowToEarnRequest.destroy();
                }
                mHowToEarnRequest = new HowToEarnRequest();
                mHowToEarnRequest.open(((BaseFragmentActivity) getContext()));
            }
        });

        // Switches HomeActivity to its view 1 and picks tab 0 of ImmediatelyEarningFragment's
        // shared instance. If that fragment's views do not exist yet, setSelected only caches the
        // index, and its initDatas applies it later. The host must be a HomeActivity.
        mShareEarn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getContext()).setChangeView(1);
                ImmediatelyEarningFragment.getInst().setSelected(0);
            }
        });

        // Same path as the share layer, but it selects tab 1, the task page.
        mTaskEarn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getContext()).setChangeView(1);
                ImmediatelyEarningFragment.getInst().setSelected(1);

            }
        });

        mTeachEarn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ApprenticeEarningActivity.class));
            }
        });

        // Retry shows the spinner at once. 10 ms later, on the fragment's handler, it clears the
        // error flag and reloads the chart page.
        mProgressRefresh.setRefreshOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadStateManager.setState(LoadState.Init);
                getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        isLoadError = false;
                        mWebViewBottom.loadUrl("http://app.example/api1.1/chart.php");
                    }
                }, 10L);
            }
        });
    }

    /**
     * Each resume resets the error flag and the state before reloading, redraws the earnings from
     * the current login data, and registers the receiver for App.ACTION_UPDATEUSERINFO.
     * updateLoginBean is called after the receiver is registered, so a broadcast that follows from
     * it can reach the receiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        isLoadError = false;

        mLoadStateManager.setState(LoadState.Init);
        mWebViewBottom.loadUrl("http://app.example/api1.1/chart.php");

        updateView();
        IntentFilter intentFileter = new IntentFilter();
        intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
        getContext().registerReceiver(uReceiver, intentFileter);
        App.getInst().updateLoginBean();
    }

    /**
     * Undoes the registration made in onResume; if unregistering throws, for example because the
     * receiver is not registered, the exception is printed and not rethrown.
     */
    @Override
    public void onPause() {
        try {
            getContext().unregisterReceiver(uReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Dismisses a pending help dialog and marks the request cancelled, so a response that arrives
     * after the stop does nothing.
     */
    @Override
    public void onStop() {
        if (mHowToEarnRequest != null) {
            mHowToEarnRequest.destroy();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void processHandlerMessage(Message msg) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_home, container, false);
        return mView;
    }

    /**
     * The ring's current and drawing values come straight from the login bean. Each income label
     * is set only when its value is non-null; otherwise it keeps its previous text.
     */
    private void updateView() {
        LoginBean mBean = App.getInst().getLoginBean();
        mCircleView.setCurrentNum(mBean.getTotal_money());
        mCircleView.setDrawingNum(mBean.getDue_money());

        if (mBean.getShare() != null) {
            mShareTv.setText("分享收益：" + mBean.getShare());
        }
        if (mBean.getTask() != null) {
            mTaskTv.setText("任务收益：" + mBean.getTask());
        }
        if (mBean.getDisciple() != null) {
            mTeachTv.setText("收徒收益：" + mBean.getDisciple());
        }
        // Splits 360 degrees by each income's share of the total, e.g. share 2, task 1 and
        // disciple 1 give a total of 4 and angles of 180, 90 and 90. A zero total draws no slices,
        // which avoids dividing by zero. A null or non-numeric value makes parseFloat throw, which
        // also draws no slices.
        try {
            float shareMoney = Float.parseFloat(mBean.getShare());
            float taskMoney = Float.parseFloat(mBean.getTask());
            float discipleMoney = Float.parseFloat(mBean.getDisciple());

            float total = shareMoney + taskMoney + discipleMoney;
            if (total != 0) {
                mCircleView.setAngle(360 * (shareMoney / total), 360 * (taskMoney / total),
                        360 * (discipleMoney / total));
            } else {
                mCircleView.setAngle(0, 0, 0);
            }
        } catch (Exception e) {
            mCircleView.setAngle(0, 0, 0);
        }
    }

    /**
     * One fetch of the help link. isCanceled is set by cancelling the dialog or by destroy, and
     * once it is set every response callback returns without touching the dialog.
     */
    private class HowToEarnRequest {

        private ProgressDialog pd;
        private boolean isCanceled = false; // 是否被取消了

        /**
         * Without network, only a toast is shown and no dialog is created. Otherwise the dialog
         * stays up until a callback dismisses it.
         */
        public void open(final BaseFragmentActivity activity) {
            String url = "http://app.example/api1.1/artlist.php?mod=action_help";

            if (Common.hasNet()) {
                pd = new ProgressDialog(activity);
                pd.setMessage("正在获取链接...");
                pd.show();
                pd.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isCanceled = true;
                    }
                });
                HttpUtil.getClient().get(url, new MyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (isCanceled) {
                            // 如果已经被取消了，那就不用处理了
                            return;
                        }

                        pd.dismiss();
                        Common.handleHttpFailure(activity, throwable);
                    }

                    @Override
                    public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj) {
                        Log.d(TAG, "HttpUtil onDataSuccess");
                        if (isCanceled) {
                            // 如果已经被取消了，那就不用处理了
                            return;
                        }
                        pd.dismiss();
                        Gson gson = new Gson();
                        // Parses the data string as a HowToEarnBean. A null bean or an empty URL
                        // is reported as a generic HTTP failure, and no page is opened.
                        HowToEarnBean bean = gson.fromJson(data, HowToEarnBean.class);
                        if (bean == null) {
                            Common.handleHttpFailure(activity, null);
                            return;
                        }
                        if (TextUtils.isEmpty(bean.getUrl())) {
                            Common.handleHttpFailure(activity, null);
                            return;
                        }
                        // Opens WebviewActivity with the title and the URL in the webview_title
                        // and webview_url extras.
                        Intent intent = new Intent(getActivity(), WebviewActivity.class);
                        intent.putExtra("webview_title", "如何赚钱");
                        intent.putExtra("webview_url", bean.getUrl());
                        startActivity(intent);
                    }

                    @Override
                    public void onDataFailure(int status, String mod, String message, String data, JSONObject obj) {
                        if (isCanceled) {
                            // 如果已经被取消了，那就不用处理了
                            return;
                        }

                        pd.dismiss();
                        // Status -99 brings up the login prompt unless App.isShowLoginDialog is
                        // set; any other status shows the server's message as a toast.
                        if (status == -99) {
                            if (!App.isShowLoginDialog) {
                                NotifyLoginDialog dialog = new NotifyLoginDialog();
                                dialog.show(activity.getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
                            }
                        } else {
                            UIHelper.showToast(activity, message);
                        }
                    }
                });
            } else {
                UIHelper.showToast(activity, "网络异常");
            }

        }

        /**
         * Acts only while the dialog is still showing; once a callback has dismissed it, the
         * request has already finished and there is nothing to cancel.
         */
        public void destroy() {
            if (pd != null && pd.isShowing()) {
                // 等待提示框存在的话，关闭掉
                pd.dismiss();
                isCanceled = true;
            }
        }
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static HomeFragment getInst() {
        if (mInst == null) {
            mInst = new HomeFragment();
        }
        return mInst;
    }
}
