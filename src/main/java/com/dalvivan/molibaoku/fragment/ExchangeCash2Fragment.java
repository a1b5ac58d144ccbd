/*
 * Shows the user's withdrawable balance, loads withdrawal tips from the server and sends the
 * cash-withdrawal request. When the page becomes visible, LOAD_DATA runs after a delay; it and
 * onResume call updateView, register uReceiver for the user-info broadcast and ask App to refresh
 * the login bean, and the broadcast then calls updateView again. updateView sets the button state,
 * puts mLoadStateManager into Init and posts getDataByHttp. That request hands the parsed tips to
 * the handler as MSG_INIT_TIP_DATA, and processHandlerMessage renders them. The exchange button
 * calls exchangeCash, whose callbacks share the progress dialog pd and the isCanceled flag with
 * onStop.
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
import android.widget.TextView;

import com.dalvivan.common.base.BaseFragment;
import com.dalvivan.common.base.BaseStateManager;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoadStateManager;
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
import com.dalvivan.molibaoku.views.ExchangeHintDialog;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.dalvivan.molibaoku.views.ProgressRefreshView;
import com.google.gson.Gson;
import com.shenyuan.project.util.HttpUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class ExchangeCash2Fragment extends BaseFragment
{

    /**
     * Compared as a string with getIs_bind() in isBindWeixin, so only "1" counts as bound.
     */
    private static final int BIND_WEIXIN = 1;

    private Button mButtonExchange;
    private ProgressDialog pd;
    private LoginBean mLoginBean;
    /**
     * Set when the progress dialog is cancelled or dismissed in onStop; the withdrawal callbacks
     * then return early and show nothing.
     */
    private boolean isCanceled;// 取消进度框
    /**
     * Message code whose obj is the WithDrawCashTipBean built in getDataByHttp.
     */
    private static final int MSG_INIT_TIP_DATA=1006;
    /**
     * Milliseconds between the page becoming visible and LOAD_DATA running.
     */
    public static final int INIT_WAIT_TIME = 500;
    /**
     * Overlay shown during the Init and Failure states and hidden on Success.
     */
    private View mCoverLayout;
    private LoadStateManager mLoadStateManager;
    private ProgressRefreshView mProgressRefresh;
    private UpdateUserInfoReceiver uReceiver;
    private IntentFilter intentFileter;
    /**
     * Both dialogs are created once in initDatas and reused for every failed withdrawal that needs
     * them.
     */
    private ExchangeCashDialog dialogCashFragment;
    private ExchangeHintDialog dialogHintFragment;
    @Override
    public void initViews()
    {
        // Depends on mView, which onCreateView has already inflated.
        mButtonExchange = (Button)mView.findViewById(R.id.exchange_cash_now_btn);
        mRemainder = (TextView)mView.findViewById(R.id.my_remainder);
        // Wraps the wait spinner, refresh button and no-data text found inside mView.
        mProgressRefresh= new ProgressRefreshView(getContext(), mView); //刷新
        mCoverLayout = mView.findViewById(R.id.cover_layout); //遮盖层
    }

    @Override
    public void initDatas()
    { 
       
    	// updateUserinfo redraws the page; noLogin shows a login dialog unless
    	// App.isShowLoginDialog is already set.
    	uReceiver = new UpdateUserInfoReceiver()
        {

            @Override
            public void updateUserinfo()
              {
                  // Skips the redraw when the broadcast arrives while the fragment has no
                  // activity.
                  if (getActivity() != null)
                    {
                      updateView();
                      
                    }
            }

            @Override
            public void noLogin()
              {
                if(!App.isShowLoginDialog){
                 	NotifyLoginDialog dialog=new NotifyLoginDialog();
                 	dialog.show(getActivity().getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
                 }
            }
        }; 
      mButtonExchange = (Button)mView.findViewById(R.id.exchange_cash_now_btn);
      dialogCashFragment=new ExchangeCashDialog();
      // Hint dialog that shows the notice_verify string; it is used for withdrawal status 8.
      dialogHintFragment=new ExchangeHintDialog(getResources().getString(R.string.notice_verify));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // With no handler, neither scheduling nor cancelling happens.
        if (getHandler() != null)
        {
            if (isVisibleToUser)
            {
                // A page that is swiped past within 500 ms has this callback removed in the else
                // branch and never loads.
                getHandler().postDelayed(LOAD_DATA, INIT_WAIT_TIME);
            }
            else
            {
                getHandler().removeCallbacks(LOAD_DATA);
            }
        }
    }
//  延迟加载
    private TextView mRemainder;
    private Runnable LOAD_DATA = new Runnable()
    {
        @Override
        public void run()
        {
            updateView();
            // The filter is built lazily and shared with onResume, so both paths register for the
            // same single action.
            if (intentFileter == null)
            {
                intentFileter = new IntentFilter();
                intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
            }
            // Registration is undone in onPause.
            getContext().registerReceiver(uReceiver, intentFileter);
            // The refresh leads to the user-info broadcast, which calls updateView again through
            // uReceiver.
            App.getInst().updateLoginBean();
        }
    };
    
    public void updateView()
    {
        // The bean is re-read on every call, so the latest refreshed values are used.
        mLoginBean = App.getInst().getLoginBean();
        // Without a bean or a due amount, the button keeps whatever text and colours it already
        // has.
        if (mLoginBean != null && !TextUtils.isEmpty(mLoginBean.getDue_money()))
        {
            // For example, "9.99" truncates to 9 and gives the gray state, while "10.5" truncates
            // to 10 and gives the green one.
            if (ifCanExchange(mLoginBean.getDue_money()))
            {
                mButtonExchange.setText("兑换现金");
                mButtonExchange.setTextColor(getContext().getResources().getColor(R.color.white));
                mButtonExchange.setBackgroundResource(R.drawable.btn_bg_green_selector);
            }
            else
            {
                mButtonExchange.setText("达到10元才可以兑换现金");
                mButtonExchange.setTextColor(getContext().getResources().getColor(R.color.gray));
                mButtonExchange.setBackgroundResource(R.drawable.btn_bg_gray_selector);

            }
        }
        // The listener is attached only once. Init shows the spinner over the cover, Success hides
        // the cover and the progress view, Failure shows the refresh button, and NoData shows only
        // the no-data text, leaving the cover as it was.
        if(mLoadStateManager==null){
            mLoadStateManager = new LoadStateManager();
            mLoadStateManager.setOnStateChangeListener(new BaseStateManager.OnStateChangeListener<LoadStateManager.LoadState>(){
                
                @Override
                public void OnStateChange(LoadStateManager.LoadState state, Object data)
                  {
                    switch(state){
                    case Init:
                        mCoverLayout.setVisibility(View.VISIBLE);
                        mProgressRefresh.setWaitVisibility(true);
                        mProgressRefresh.setRefreshVisibility(false);
                        mProgressRefresh.setNoDataTvVisibility(false);
                        break;
                    case Success:
                        mCoverLayout.setVisibility(View.INVISIBLE);
                        mProgressRefresh.setRootViewVisibility(false);
                        break;
                    case Failure:
                        mCoverLayout.setVisibility(View.VISIBLE);
                        mProgressRefresh.setWaitVisibility(false);
                        mProgressRefresh.setRefreshVisibility(true);
                        mProgressRefresh.setNoDataTvVisibility(false);
                        break;
                    case NoData:
                        mProgressRefresh.setWaitVisibility(false);
                        mProgressRefresh.setRefreshVisibility(false);
                        mProgressRefresh.setNoDataTvVisibility(true);
                        break;
                    default:
                        break;
                    }
                }});
        }
        // Every updateView restarts the tip load, so visibility, onResume and each broadcast can
        // each fetch the tips again.
        mLoadStateManager.setState(LoadStateManager.LoadState.Init);
        // getDataByHttp runs on the handler 10 ms later, after the Init state has been applied.
        getHandler().postDelayed(new Runnable(){
            
            @Override
            public void run()
              {
                getDataByHttp();
            } }, 10);
        
        // Shows the raw due-money string with a ¥ prefix.
        mRemainder.setText("¥" + mLoginBean.getDue_money());
    }

    @Override
    public void installListeners()
    {
        mButtonExchange.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // 兑换成现金
                exchangeCash();
            }
        });
        // The refresh button repeats updateView's loading sequence: the Init state, then
        // getDataByHttp after 10 ms.
        mProgressRefresh.setRefreshOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
              {
                mLoadStateManager.setState(LoadStateManager.LoadState.Init);
                  getHandler().postDelayed(new Runnable(){
                    
                    @Override
                    public void run()
                      {
                        getDataByHttp();
                    } }, 10);
                
            }});
        
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Same lazy filter as LOAD_DATA, so resuming registers the receiver and refreshes the
        // balance.
        if (intentFileter == null)
        {
            intentFileter = new IntentFilter();
            intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
        }
        getContext().registerReceiver(uReceiver, intentFileter);

        App.getInst().updateLoginBean();
        updateView();
    }

    @Override
    public void onPause()
    {
        // Cancels a visibility-triggered load that has not run yet.
        getHandler().removeCallbacks(LOAD_DATA);
        // unregisterReceiver throws when the receiver is not registered, so that case is swallowed
        // here.
        try
        {
            getContext().unregisterReceiver(uReceiver);
        }
        catch (Exception e)
        {

        }
        super.onPause();

    }

    @Override
    public void onStop()
    {
        // An in-flight withdrawal will find isCanceled set and skip dismissing the dialog or
        // showing a result.
        if (pd != null && pd.isShowing())
        {
            pd.dismiss();
            isCanceled = true;
        }
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void processHandlerMessage(Message msg)
    {
        switch (msg.what)
        {
            case MSG_INIT_TIP_DATA:
                // msg.obj is the list object that getDataByHttp posts.
                WithDrawCashTipBean tips = (WithDrawCashTipBean) msg.obj;
                ViewGroup tipLayout = (ViewGroup) mView.findViewById(R.id.article_content_content_layout);
                // Old tips are cleared first, so repeated loads replace the content instead of
                // stacking it.
                tipLayout.removeAllViews();
                tipLayout.addView(new ExchangeCashTipUtil().build(getContext(), tips.getContent(), tips.getPics()));
                // Only this step moves the load state to Success.
                mLoadStateManager.setState(LoadStateManager.LoadState.Success);
                break;
            default:
                break;
        }
    }


    /**
     * Returns true only when the bean exists, is_bind equals "1" and openid is non-empty.
     */
    public boolean isBindWeixin(LoginBean mBean)
    {
        boolean isBind = false;
        if (mBean != null)
        {
            if (!TextUtils.isEmpty(mBean.getIs_bind()) && mBean.getIs_bind().equals(String.valueOf(BIND_WEIXIN)) && !TextUtils.isEmpty(mBean.getOpenid()))
            {
                isBind = true;
            }
        }
        return isBind;
    }

    private View mView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_exchange_cash2, null);
        return mView;
    }

    /**
     * Without a network it shows only a toast and sends no request or dialog. Otherwise it shows a
     * progress dialog and issues one GET whose callbacks check isCanceled before doing anything.
     */
    public void exchangeCash()
    {
        String url = "https://api.example/api1.1/weixin.php?mod=tixian";
        if (!Common.hasNet())
        {
            Common.showHttpFailureToast(getContext());
        }
        else
        {
            // Reset for each request, so a cancel from an earlier attempt does not hide this one.
            isCanceled = false;
            pd = new ProgressDialog(getContext());
            pd.setMessage("正在提现中请耐心等待...");
            pd.show();
            // Cancelling the dialog does not stop the request; it only makes the callbacks ignore
            // the result.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
                
                @Override
                public void onCancel(DialogInterface dialog)
                  {
                    isCanceled = true;
                    
                }});
            
                HttpUtil.getClient().get(url, new MyJsonHttpResponseHandler(){
    
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                      {
                        if (!isCanceled)
                        {
                            pd.dismiss();
                            Common.handleHttpFailure(getContext(), throwable);
                        }
    
                    }
    
                    @Override
                    public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj)
                    {
                        if (!isCanceled)
                        {
                            pd.dismiss();
                        }
                        else return;
                        // On success, shows the server's message, then re-registers the receiver
                        // and refreshes the bean so the balance on screen updates.
                        showDialog("提现成功", message, "确定", "取消");
                        IntentFilter intentFileter= new IntentFilter();
                        intentFileter.addAction(App.ACTION_UPDATEUSERINFO);
                        getContext().registerReceiver(uReceiver, intentFileter);
                        App.getInst().updateLoginBean();
                       
                        
                    }
    
                    @Override
                    public void onDataFailure(int status, String mod, String message, String data, JSONObject obj)
                      {
                        if (!isCanceled)
                        {
                            pd.dismiss();
                        }
                        else return;
                        // -99 shows the login dialog, statuses 3 to 6 show the cash dialog, 8
                        // shows the verify hint, and anything else shows the server message in a
                        // plain dialog.
                        if (status == -99)
                        {
                        	if(!App.isShowLoginDialog){
                         	
                         	NotifyLoginDialog dialog=new NotifyLoginDialog();
                         	dialog.show(ExchangeCash2Fragment.this.getChildFragmentManager(), NotifyLoginDialog.class.getSimpleName());
                         }
                        }
                        else if (status == 3 || status == 4||status == 5||status == 6)
                        {
    
                            dialogCashFragment.show(getFragmentManager(), ExchangeCashDialog.class.getSimpleName()); 
                        }
                        else if (status == 8)
                        {
                            dialogHintFragment.show(getFragmentManager(), ExchangeHintDialog.class.getSimpleName()); 
                        }
                        else{
                        showDialog("提现失败", message, "确定", "取消");
                        }
                    }
                });
        }
    }
    /**
     * Requires mLoginBean to be non-null, because its id is appended as the aid parameter.
     */
    public void getDataByHttp()
    {
        String url = "http://api.example/api1.1/artlist.php?mod=tixianstep";
        url = JUrl.append(url, "aid", mLoginBean.getId());
        if(!Common.hasNet()){
            Common.showHttpFailureToast(getContext());
            mLoadStateManager.setState(LoadStateManager.LoadState.Failure);
        }else{
            HttpUtil.getClient().get(url, new MyJsonHttpResponseHandler(){

                @Override
                public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj)
                  {
                    Gson gson = new Gson();
                    WithDrawCashTipListBean json = gson.fromJson(data, WithDrawCashTipListBean.class);
                    // NoData is chosen only when both the pics list and the content list are
                    // empty; otherwise the tips are rendered.
                    if (Common.isListEmpty(json.getList().getPics())&&Common.isListEmpty(json.getList().getContent()))
                    {
                        mLoadStateManager.setState(LoadStateManager.LoadState.NoData);
                        mProgressRefresh.setNoDataTvText("无数据");
                    }
                    else
                    {
                        // Rendering goes through the handler message handled by
                        // processHandlerMessage.
                        getHandler().obtainMessage(MSG_INIT_TIP_DATA, json.getList()).sendToTarget();
                    }
                }

                @Override
                public void onDataFailure(int status, String mod, String message, String data, JSONObject obj)
                  {
                    if(status == -99){
                        if(!App.isShowLoginDialog){
                         	NotifyLoginDialog dialog=new NotifyLoginDialog();
                         	dialog.show(getActivity().getSupportFragmentManager(), NotifyLoginDialog.class.getSimpleName());
                         }
                    }else{
                    UIHelper.showToast(getContext(), message);
                    }
                    // Any data failure ends in NoData with the server message as its text,
                    // including the -99 login case.
                    mLoadStateManager.setState(LoadStateManager.LoadState.NoData);
                    mProgressRefresh.setNoDataTvText(message);
                }
                  @Override
                  public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                  {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Common.handleHttpFailure(getContext(),throwable);
                    // Transport failures use Failure instead, which shows the refresh button.
                    mLoadStateManager.setState(LoadStateManager.LoadState.Failure);
                  }
            });
        }
    }

    /**
     * Builds a dialog with only a positive button, which dismisses it.
     */
    public void showDialog(String title, String msg, String yes, String no)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title).setMessage(msg).setPositiveButton(yes, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                dialog.dismiss();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 到了10元才可以兑换。
     */
    public boolean ifCanExchange(String cash)
    {
        // Parses the string, truncates it to int and compares it with 10; a null or non-numeric
        // string such as "abc" throws, is caught and gives false.
        boolean moreThanTen = false;
        try
        {
            int cashtemp = (int)Double.parseDouble(cash);
            if (cashtemp >=10 )
            {
                moreThanTen = true;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return moreThanTen;
    }

}
