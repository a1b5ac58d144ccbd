/*
 * Shows the user's remaining cash and, depending on whether the login bean is marked as bound,
 * either an exchange button or a tip page fetched from the server. Each time the fragment resumes
 * or becomes visible, it registers an update receiver, asks App to refresh the login bean, and
 * calls updateView to pick the layout. In the unbound case, updateView moves a LoadStateManager to
 * Init, then getDataByHttp fetches the tips. On success the tips are posted to the handler as
 * MSG_INIT_TIP_DATA, and processHandlerMessage builds them into contentLayout and moves the state
 * to Success. In the bound case, exchangeCash sends the withdrawal request behind a progress
 * dialog, and isCanceled lets the callbacks ignore replies the user has abandoned.
 */
package com.dalvivan.molibaoku.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvivan.common.base.BaseFragment;
import com.dalvivan.common.base.BaseStateManager;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoadStateManager;
import com.dalvivan.molibaoku.LoadStateManager.LoadState;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.LoginBean;
import com.dalvivan.molibaoku.beans.WithDrawCashTipBean;
import com.dalvivan.molibaoku.beans.WithDrawCashTipListBean;
import com.dalvivan.molibaoku.receiver.UpdateUserInfoReceiver;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.ExchangeCashTipUtil;
import com.dalvivan.molibaoku.util.JUrl;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.views.ExchangeCashDialog;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.dalvivan.molibaoku.views.ProgressRefreshView;
import com.google.gson.Gson;
import com.shenyuan.project.util.HttpUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class ExchangeCashFragment extends BaseFragment {
    /**
     * Delay in milliseconds between the fragment becoming visible to the user and LOAD_DATA
     * running.
     */
    public static final int INIT_WAIT_TIME = 500;


    private LoadStateManager mLoadStateManager;
    private View mView;
    private RelativeLayout contentLayout;
    private ScrollView tip_scrollView;
    private TextView myCash;
    private Button exchangeButton;
    /**
     * Set by the dialog's cancel listener or by onStop and reset to false at the start of each
     * exchangeCash request. Every exchangeCash callback checks it, so a late reply neither
     * dismisses pd nor opens a dialog.
     */
    private boolean isCanceled;
    /**
     * Compared as its string form "1" against the login bean's is_bind value.
     */
    private static final int BIND_WEIXIN = 0x01;
    /**
     * Message code that carries a WithDrawCashTipBean from getDataByHttp's success callback to
     * processHandlerMessage.
     */
    private static final int MSG_INIT_TIP_DATA = 0x3ee;
    private LoginBean mLoginBean;
    private UpdateUserInfoReceiver uReceiver;
    private IntentFilter intentFileter;
    private ProgressDialog pd;
    private ProgressRefreshView mProgressRefresh;
    private View mCoverLayout;
    /**
     * Created once in initViews and reused for every exchange reply with status 8.
     */
    private ExchangeCashDialog dialogCashFragment;

    @Override
    public void initViews() {
        // Relies on mView having been set by onCreateView; otherwise each findViewById here would
        // throw a NullPointerException.
        tip_scrollView = (ScrollView) mView.findViewById(R.id.exchange_tip_scrollLayout);
        exchangeButton = (Button) mView.findViewById(R.id.exchange_cash_now_btn);
        myCash = (TextView) mView.findViewById(R.id.my_remain_text);
        contentLayout = (RelativeLayout) mView.findViewById(R.id.article_content_content_layout);
        mProgressRefresh = new ProgressRefreshView(getContext(), mView);
        mCoverLayout = mView.findViewById(R.id.cover_layout);
        dialogCashFragment = new ExchangeCashDialog();
    }

    @Override
    public void initDatas() {
        // Registered with a filter for App.ACTION_UPDATEUSERINFO. updateUserinfo rebuilds the view
        // only while the fragment is attached to an activity. noLogin shows the login dialog
        // unless App.isShowLoginDialog is already set.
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
    }

    /**
     * Repeats the onResume sequence for the visible-to-user case, sharing the same lazily built
     * intentFileter.
     */
    private Runnable LOAD_DATA = new Runnable() {
        @Override
        public void run() {
            updateView();
            if (intentFileter == null) {
                intentFileter = new IntentFilter();
                intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
            }
            getContext().registerReceiver(uReceiver, intentFileter);
            App.getInst().updateLoginBean();
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The handler may be null before the fragment is set up, and then nothing is scheduled.
        // Hiding the page within 500 ms removes the pending LOAD_DATA before it runs.
        if (getHandler() != null) {
            if (isVisibleToUser) {
                getHandler().postDelayed(LOAD_DATA, INIT_WAIT_TIME);
            } else {
                getHandler().removeCallbacks(LOAD_DATA);
            }
        }
    }

    /**
     * Reads the current login bean from App and switches between the bound layout (button only)
     * and the unbound layout (tips plus load states). In the unbound layout it restarts the tip
     * fetch on every call, and in both layouts it refreshes the cash text.
     */
    public void updateView() {
        mLoginBean = App.getInst().getLoginBean();
        if (isBindWeixin(mLoginBean)) {
            tip_scrollView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            exchangeButton.setVisibility(View.VISIBLE);
            mCoverLayout.setVisibility(View.GONE);
        } else {
            exchangeButton.setVisibility(View.GONE);
            tip_scrollView.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            // The state manager and its listener are built on the first unbound call only and are
            // reused afterwards, including by the refresh button.
            if (mLoadStateManager == null) {
                mLoadStateManager = new LoadStateManager();
                mLoadStateManager.setOnStateChangeListener(new BaseStateManager.OnStateChangeListener<LoadState>() {
                    @Override
                    public void OnStateChange(LoadState state, Object obj) {
                        switch (state) {
                            // Init shows the cover with the wait spinner while hiding the refresh
                            // button and the no-data text.
                            case Init:
                                contentLayout.setVisibility(View.VISIBLE);
                                mCoverLayout.setVisibility(View.VISIBLE);
                                mProgressRefresh.setWaitVisibility(true);
                                mProgressRefresh.setRefreshVisibility(false);
                                mProgressRefresh.setNoDataTvVisibility(false);
                                break;
                            // Success hides the cover and the whole progress view so the tip
                            // content shows through.
                            case Success:
                                contentLayout.setVisibility(View.VISIBLE);
                                mCoverLayout.setVisibility(View.INVISIBLE);
                                mProgressRefresh.setRootViewVisibility(false);
                                break;
                            // Failure hides the content and leaves the cover up with only the
                            // refresh button, which installListeners wires to a retry.
                            case Failure:
                                contentLayout.setVisibility(View.INVISIBLE);
                                mCoverLayout.setVisibility(View.VISIBLE);
                                mProgressRefresh.setWaitVisibility(false);
                                mProgressRefresh.setRefreshVisibility(true);
                                mProgressRefresh.setNoDataTvVisibility(false);
                                break;
                            // NoData shows only the no-data text and leaves mCoverLayout at
                            // whatever visibility it already had.
                            case NoData:
                                contentLayout.setVisibility(View.INVISIBLE);
                                mProgressRefresh.setWaitVisibility(false);
                                mProgressRefresh.setRefreshVisibility(false);
                                mProgressRefresh.setNoDataTvVisibility(true);
                                break;
                        }
                    }
                });
            }
            mLoadStateManager.setState(LoadState.Init);
            // The fetch runs on the handler 10 ms later, after the Init state above has been
            // applied.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDataByHttp();
                }
            }, 10);

        }
        // Concatenates the due money with a string resource. For example, a due money of "12.50"
        // shows as "12.50" followed by that resource text. mLoginBean is the value read at the top
        // of this method.
        myCash.setText(mLoginBean.getDue_money() + getContext().getResources().getString(R.string.exchange_cash_yuan));
    }

    @Override
    public void installListeners() {
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exchangeCash();
            }
        });
        // Retries the tip fetch the same way updateView does. It needs mLoadStateManager, which is
        // created only when updateView takes the unbound branch.
        mProgressRefresh.setRefreshOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadStateManager.setState(LoadState.Init);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDataByHttp();
                    }
                }, 10);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds the filter lazily, sharing it with LOAD_DATA, then triggers a login refresh whose
        // broadcast reaches uReceiver.
        if (intentFileter == null) {
            intentFileter = new IntentFilter();
            intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
        }
        getContext().registerReceiver(uReceiver, intentFileter);
        App.getInst().updateLoginBean();
        updateView();
    }

    @Override
    public void onPause() {
        // Cancels a pending visible-load first. unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered, so the call is wrapped.
        getHandler().removeCallbacks(LOAD_DATA);
        try {
            getContext().unregisterReceiver(uReceiver);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Dismissing here also marks the request canceled, so the in-flight exchange reply leaves
        // the UI alone.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
            isCanceled = true;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void processHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_INIT_TIP_DATA:
                // msg.obj is the list bean posted by getDataByHttp. The built view replaces any
                // earlier tip view, so repeated loads do not stack.
                WithDrawCashTipBean mBean = (WithDrawCashTipBean) msg.obj;
                ExchangeCashTipUtil tipUtil = new ExchangeCashTipUtil();
                View view = tipUtil.build(getContext(), mBean.getContent(), mBean.getPics());
                contentLayout.removeAllViews();
                contentLayout.addView(view);
                mLoadStateManager.setState(LoadState.Success);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout params are not applied.
        mView = inflater.inflate(R.layout.fragment_exchange_cash, null);
        return mView;
    }


    /**
     * Returns true only for a non-null bean whose is_bind is "1" and whose openid is non-empty.
     * For example, is_bind "1" with an empty openid gives false, and the unbound layout is shown.
     */
    public boolean isBindWeixin(LoginBean mBean) {
        boolean isBind = false;
        if (mBean != null) {
            if (!TextUtils.isEmpty(mBean.getIs_bind()) && mBean.getIs_bind().equals(String.valueOf(BIND_WEIXIN)) && !TextUtils.isEmpty(mBean.getOpenid())) {
                isBind = true;
            }
        }
        return isBind;
    }

    public void exchangeCash() {
        String url = "https://backend.example/api1.1/weixin.php?mod=tixian";
        // Without a network connection only a toast is shown: no progress dialog, no request, and
        // isCanceled is left as it was.
        if (!Common.hasNet()) {
            Common.showHttpFailureToast(getContext());
        } else {
            isCanceled = false;
            pd = new ProgressDialog(getContext());
            pd.setMessage("正在提现中请耐心等待...");
            pd.show();
            // A back press cancels the dialog, and the flag set here makes all three callbacks
            // skip their work.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isCanceled = true;
                }
            });
            HttpUtil.getClient().get(url, new MyJsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (!isCanceled) {
                        pd.dismiss();
                        Common.handleHttpFailure(getContext(), throwable);
                    }
                }

                @Override
                public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj) {
                    // After a successful withdrawal, the receiver is registered again and the
                    // login bean is refreshed, so updateUserinfo redraws the balance.
                    if (!isCanceled) {
                        pd.dismiss();
                        String yes = "确定";
                        String no = "取消";
                        String title = "提现成功";
                        showDialog(title, message, yes, no);
                        IntentFilter intentFileter = new IntentFilter();
                        intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
                        getContext().registerReceiver(uReceiver, intentFileter);
                        App.getInst().updateLoginBean();
                    }
                }

                @Override
                public void onDataFailure(int status, String mod, String message, String data, JSONObject obj) {
                    // A -99 status shows the login dialog on the child fragment manager, unless
                    // App.isShowLoginDialog is already set.
                    if (!isCanceled) {
                        pd.dismiss();
                        // -99: user is not logged in
                        if (status == -99) {
                            if (!App.isShowLoginDialog) {
                                NotifyLoginDialog dialog = new NotifyLoginDialog();
                                dialog.show(getChildFragmentManager(), NotifyLoginDialog.class.getSimpleName());
                            }
                        } else if (status == 8) {
                            // Status 8 opens the shared ExchangeCashDialog. Any other failure
                            // status shows an alert with the server's message.
                            dialogCashFragment.show(getFragmentManager(), ExchangeCashDialog.class.getSimpleName());
                        } else {
                            String yes = "确定";
                            String no = "取消";
                            String title = "提现失败";
                            showDialog(title, message, yes, no);

                        }
                    }
                }
            });
        }
    }

    /**
     * Adds the login bean's id as the aid parameter, so mLoginBean must already have been set by
     * updateView. The tip view is not built on the network thread's callback but by
     * processHandlerMessage through the handler.
     */
    public void getDataByHttp() {
        String url = "http://backend.example/api1.1/artlist.php?mod=tixianstep";
        url = JUrl.append(url, "aid", mLoginBean.getId());
        if (!Common.hasNet()) {
            Common.showHttpFailureToast(getContext());
            mLoadStateManager.setState(LoadState.Failure);
        } else {
            HttpUtil.getClient().get(url, new MyJsonHttpResponseHandler() {
                @Override
                public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj) {
                    Gson gson = new Gson();
                    WithDrawCashTipListBean json = gson.fromJson(data, WithDrawCashTipListBean.class);
                    // NoData is chosen only when both lists are empty. For example, no pics but
                    // one content entry still posts MSG_INIT_TIP_DATA.
                    if (Common.isListEmpty(json.getList().getPics()) && Common.isListEmpty(json.getList().getContent())) {
                        mLoadStateManager.setState(LoadState.NoData);
                        mProgressRefresh.setNoDataTvText("无数据");
                    } else {
                        getHandler().obtainMessage(MSG_INIT_TIP_DATA, json.getList()).sendToTarget();
                    }
                }

                // Whether the status is -99 or anything else, the page ends in NoData with the
                // server message as its text, so the refresh button is not offered.
                @Override
                public void onDataFailure(int status, String mod, String message, String data, JSONObject obj) {
                    // -99: user is not logged in
                    if (status == -99) {
                        if (!App.isShowLoginDialog) {
                            NotifyLoginDialog dialog = new NotifyLoginDialog();
                            dialog.show(getActivity().getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
                        }
                    } else {
                        UIHelper.showToast(getContext(), message);
                    }
                    mLoadStateManager.setState(LoadState.NoData);
                    mProgressRefresh.setNoDataTvText(message);
                }

                // A transport-level failure leads to the Failure state, which shows the refresh
                // button for a retry.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Common.handleHttpFailure(getContext(), throwable);
                    mLoadStateManager.setState(LoadState.Failure);
                }
            });
        }
    }

    /**
     * Builds an alert with the given title and message. Its positive button, labelled with yes,
     * simply dismisses it.
     */
    public void showDialog(String title, String msg, String yes, String no) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title).setMessage(msg).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
