/*
 * Loads a list of article channels and shows one ShareEarningFragment tab per channel in a
 * ViewPager under a TabPageIndicator. forceRefresh puts the LoadStateManager into Init, then
 * fetches the list over the network when Common.hasNet() is true, otherwise from the JSON string
 * saved under "channel_string". Both paths post a DATA_SUCCESS message carrying the list to
 * getHandler(), and processHandlerMessage builds the tabs and switches the state to Success;
 * failures switch it to Failure and fall back to the saved copy. The state listener touches views
 * found in initViews, so initViews must run before initDatas and installListeners.
 */
package com.dalvivan.molibaoku.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalvivan.common.base.BaseFragment;
import com.dalvivan.common.base.BaseStateManager;
import com.dalvivan.common.base.SimpleFragmentPagerAdapter;
import com.dalvivan.molibaoku.LoadStateManager;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.ArticleChannelBaseBean;
import com.dalvivan.molibaoku.beans.ArticleChannelBean;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.SPHelper;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.views.ProgressRefreshView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shenyuan.project.util.HttpUtil;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * @description 加载各频道的viewpager
 * 
 */
@SuppressLint("ResourceAsColor")
public class BaseShareEerningFragment extends BaseFragment {

  private Activity mContext;
  /**
   * Message what code used by both loading paths to hand the channel list to
   * processHandlerMessage.
   */
  private static final int DATA_SUCCESS = 2;
  private View mView;
  private TabPageIndicator mIndicator;

  private SimpleFragmentPagerAdapter mAdapter;
  private ViewPager mPager;
  /**
   * Parallel lists rebuilt by addFragments: the title at index i belongs to the fragment at index
   * i.
   */
  private ArrayList<Fragment> fragmentsList;
  private ArrayList<String> mPageTitles;
  private ProgressRefreshView mProgressRefresh;
  private LoadStateManager mLoadStateManager;
  private RelativeLayout mTopRl;

  /**
   * 返回新的实例
   */
  public static BaseShareEerningFragment create(){
    return new BaseShareEerningFragment();
  }



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // Kept in mView because initViews and the ProgressRefreshView look up their child views from
    // it.
    mView = inflater.inflate(R.layout.fragment_baseshare, container, false);
    return mView;
  }

  @Override
  public void initViews() {
    mContext = getContext();

    mProgressRefresh = new ProgressRefreshView(getContext(), mView);
    mIndicator = (TabPageIndicator) mView.findViewById(R.id.home_circle_indicator);
    // Hidden until addFragments has attached a pager adapter and makes it visible again.
    mIndicator.setVisibility(View.GONE);
    mPager = (ViewPager) mView.findViewById(R.id.home_circle_pager);
    mTopRl = (RelativeLayout) mView.findViewById(R.id.home_circle_pager_layout);
  }

  @Override
  public void initDatas() {
    // The listener must exist before forceRefresh, which sets the Init state on it.
    initLoadState();

    forceRefresh();
  }
  private void initLoadState(){
    this.mLoadStateManager = new LoadStateManager();
    this.mLoadStateManager.setOnStateChangeListener(new BaseStateManager.OnStateChangeListener<LoadStateManager.LoadState>() {
      @Override
      public void OnStateChange(LoadStateManager.LoadState state, Object context) {


        // Init shows the wait indicator, Success hides the whole progress view and shows the pager
        // layout, Failure swaps the wait indicator for the refresh control and hides the pager
        // layout.
        switch (state) {
          case Init:

            mProgressRefresh.setWaitVisibility(true);
            mProgressRefresh.setRefreshVisibility(false);
            mTopRl.setVisibility(View.GONE);

            break;
          case Success:
            mProgressRefresh.setRootViewVisibility(false);
            mTopRl.setVisibility(View.VISIBLE);
            break;
          case Failure:
            mProgressRefresh.setWaitVisibility(false);
            mProgressRefresh.setRefreshVisibility(true);
            mTopRl.setVisibility(View.GONE);
            break;

        }
      }
    });

  }
  @Override
  public void installListeners() {
    mProgressRefresh.setRefreshOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Init is applied at once so the wait view replaces the refresh control; the reload itself
        // starts 300 ms later on a new Handler.
        mLoadStateManager.setState(LoadStateManager.LoadState.Init);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            forceRefresh();
          }
        }, 300);

      }
    });

  }

  /**
   * Network when Common.hasNet() is true, otherwise the saved channel string.
   */
  private void getDataInit(){
    if (Common.hasNet()){
      getDataByNet();
    }else{
      getDataBySP();
    }
  }


  protected void getDataByNet() {
    getArticleChannelList();
  }

  @Override
  public void onAttach(Activity activity) {
    this.mContext = activity;

    super.onAttach(activity);
  }

  @Override
  public void onResume() {

    super.onResume();
    // Marks the fragment visible only while it is resumed; onPause clears the flag again.
    setUserVisibleHint(true);
  }

  @Override
  public void onPause() {
    super.onPause();

    setUserVisibleHint(false);
  }

  public void forceRefresh() {

    // Reset to Init before each load so the wait view shows and the pager layout stays hidden
    // until a result arrives.
    this.mLoadStateManager.setState(LoadStateManager.LoadState.Init);

    getDataInit();
  }

  private void handleHttpFailure(Throwable error) {

    Common.handleHttpFailure(mContext,error);
  }

  /**
   * Replaces both lists with new ones on every call, adding one title and one ShareEarningFragment
   * per channel in the order received; three channels give three tabs, and a null or empty list
   * still installs an adapter with no pages.
   */
  void addFragments(List<ArticleChannelBean> list) {
    mPageTitles = new ArrayList<String>();
    fragmentsList = new ArrayList<Fragment>();
    if (list != null && list.size() > 0){

      mPageTitles.clear();
      fragmentsList.clear();
      for (ArticleChannelBean articleChannelBean : list) {
        mPageTitles.add(articleChannelBean.getName());
        ShareEarningFragment mShareFragment = new ShareEarningFragment(articleChannelBean);
        fragmentsList.add(mShareFragment);

      }

  }

    mAdapter = new SimpleFragmentPagerAdapter(getChildFragmentManager(), fragmentsList,
        mPageTitles);
    mPager.setAdapter(mAdapter);
    mPager.setOffscreenPageLimit(0);
    // The indicator reads its tabs from the pager's adapter, so it is bound and refreshed only
    // after setAdapter.
    mIndicator.setViewPager(mPager);
    mIndicator.notifyDataSetChanged();
    mIndicator.setVisibility(View.VISIBLE);

  }



  @Override
  public void processHandlerMessage(Message msg) {
    switch (msg.what) {
        case DATA_SUCCESS:

            // msg.obj is the list sent by getArticleChannelList or getDataBySP; a null list yields
            // an empty pager.
            List<ArticleChannelBean> list = (ArrayList<ArticleChannelBean>)msg.obj;
            addFragments(list);

            mLoadStateManager.setState(LoadStateManager.LoadState.Success);
            break;

        default:
          break;
    }
  }





  /**
   * @description 获取频道列表
   */

  public void getArticleChannelList() {
    // The category field of the decoded data payload becomes the tab list.
    HttpUtil.get(mContext, "http://api.example/api1.1/artlist.php?mod=artlist", null, new MyJsonHttpResponseHandler() {
    
    @Override
    public void onDataSuccess(int statusCode, String mod, String message, String data, JSONObject jsonObject) {
      Gson gson = new Gson();
      ArticleChannelBaseBean mBaseBean = gson.fromJson(data, ArticleChannelBaseBean.class);
      List<ArticleChannelBean> list = mBaseBean.getCategory();
      // The channel list is serialized again and saved under channel_string only when it differs
      // from the stored text, keeping a copy for offline start-ups and failed requests.
      String mOldListStr = SPHelper.getInst().getString("channel_string");
      String mNewListStr = gson.toJson(list);
      if (!mOldListStr.equals(mNewListStr)){
        SPHelper.getInst().saveString("channel_string",mNewListStr);
      }
      
      // The tabs are built in processHandlerMessage through the handler rather than here.
      Message msg = getHandler().obtainMessage(DATA_SUCCESS, list);
      msg.sendToTarget();

    }

    @Override
    public void onDataFailure(int statusCode, String mod, String message, String data, JSONObject jsonObject) {
      // Failure is set first; if a saved list exists, getDataBySP then posts DATA_SUCCESS, which
      // moves the state on to Success and shows the cached tabs.
      mLoadStateManager.setState(LoadStateManager.LoadState.Failure);
      UIHelper.showToast(mContext,message);
      getDataBySP();
    }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {

      // A transport error takes the same route after Common.handleHttpFailure reports it.
      mLoadStateManager.setState(LoadStateManager.LoadState.Failure);

            handleHttpFailure(error);
            getDataBySP();

      }

    });
  }
  /**
   * Rebuilds the channel list from the JSON saved under channel_string; a null or empty string
   * means nothing has been saved, so the state becomes Failure and the refresh control is shown.
   */
  public void getDataBySP(){
    Gson gson = new Gson();
    String mStr = SPHelper.getInst().getString("channel_string");
    if (mStr!=null&&!mStr.equals("")){
      List<ArticleChannelBean> list = gson.fromJson(mStr,new TypeToken<List<ArticleChannelBean>>() {}.getType());
      Message msg = getHandler().obtainMessage(DATA_SUCCESS, list);
      msg.sendToTarget();
    }else {
      mLoadStateManager.setState(LoadStateManager.LoadState.Failure);
    }
  }

}
