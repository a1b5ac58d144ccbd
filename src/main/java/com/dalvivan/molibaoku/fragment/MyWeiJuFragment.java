/*
 * Builds the personal profile screen: a fragment whose inflated layout shows the logged-in user's
 * name, id and gender avatar above rows for earnings, identity verification, feedback, about,
 * cache clearing and settings. onCreateView inflates the root into mView, initViews resolves the
 * child views from it, initDatas fills them from the App's login bean and string resources, and
 * installListeners wires each row to its screen or action. onResume reloads the login bean each
 * time the fragment is shown and redraws the verification status. The settings screen is opened
 * for a result so that a reply of RESULTCODE_OK closes the host activity, and cache clearing runs
 * its file work on a background thread before posting the WebView part to the handler.
 */
package com.dalvivan.molibaoku.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivan.common.base.BaseFragment;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.activity.AboutActivity;
import com.dalvivan.molibaoku.activity.CheckEarnActivity;
import com.dalvivan.molibaoku.activity.IdVerificationActivity;
import com.dalvivan.molibaoku.activity.SettingActivity;
import com.dalvivan.molibaoku.beans.LoginBean;
import com.dalvivan.molibaoku.data.access.LocalStateDA;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.UIHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.fb.FeedbackAgent;

/**
 * Overrides the BaseFragment hooks initViews, initDatas, installListeners and
 * processHandlerMessage; initDatas and installListeners read fields that initViews sets, so
 * initViews must run before them.
 */
public class MyWeiJuFragment extends BaseFragment {
    
    /**
     * Result code SettingActivity must return for this fragment to finish its host activity;
     * 0x0010 is 16, unrelated to Activity.RESULT_OK (-1), so a standard OK result does not trigger
     * it.
     */
    public static final int           RESULTCODE_OK     = 0x0010;
    
    /**
     * Request code for the settings screen, matched in onActivityResult to tell its reply apart
     * from other results delivered to this fragment.
     */
    private static final int          STARTSETTINGCODE  = 1;
    
    /**
     * Root of the inflated layout, set in onCreateView; every lookup in initViews goes through it,
     * so it must be non-null by then.
     */
    private View                      mView;
    
    /**
     * Lazily created shared instance returned by getInst.
     */
    private static MyWeiJuFragment    mInst;
    
    private RelativeLayout            myearn_click;                                                 // 我的收益
                                                                                                     
    private RelativeLayout            idverification_click;                                         // 身份验证
                                                                                                     
    private RelativeLayout            feedback_click;                                               // 意见反馈
                                                                                                     
    private RelativeLayout            aboutUs_click;                                                // 关于我们
                                                                                                     
    private RelativeLayout            clearCache_click;                                             // 清理缓存
                                                                                                     
    private RelativeLayout            setting_click;                                                // 设置
                                                                                                     
    private TextView                  title;
    
    private TextView                  nickName;                                                     // 昵称
                                                                                                     
    private TextView                  id;                                                           // 为居号
                                                                                                     
    private TextView                  address;                                                      // 地址
                                                                                                     
    private TextView                  myearn;                                                       // 我的收益
    
    private TextView                  idverification;                                               // 身份验证
    
    private TextView                  idverifyhint;                                               // 验证状态提示
    
    private ImageView                 idverification_imghint;                                       // 向右箭头
    
    private TextView                  feedback;                                                     // 意见反馈
    
    private TextView                  aboutUs;                                                      // 关于我们
    
    private TextView                  clearCache;                                                   // 清理缓存
    
    private TextView                  setting;                                                      // 设置
    
    private ImageView                 myHeadPortrait;                                               // 头像
    
    private ImageView                 myearn_img;                                                   // 我的收益icon
    
    private ImageView                 idverification_img;                                           // 身份验证icon
    
    private ImageView                 feedback_img;                                                 // 意见反馈icon
    
    private ImageView                 about_img;                                                    // 关于我们icon
    
    private ImageView                 clearCache_img;                                               // 清理缓存icon
    
    private ImageView                 setting_img;                                                  // 设置icon
    
    private LoginBean                 mLoginBean;
    
    /**
     * True only when the login bean's is_verify equals "1"; recomputed on every onResume.
     */
    private boolean                   mIsVerify;
                                                                                              
    @Override
    public void initViews() {
        nickName = (TextView) mView.findViewById(R.id.myprofile_top_layout).findViewById(R.id.nick_name);
        id = (TextView) mView.findViewById(R.id.myprofile_top_layout).findViewById(R.id.my_id_text);
        myHeadPortrait = (ImageView) mView.findViewById(R.id.myprofile_top_layout).findViewById(R.id.head_portrait);
        myearn_img = (ImageView) mView.findViewById(R.id.my_earn_layout).findViewById(R.id.img_left);
        idverification_img = (ImageView) mView.findViewById(R.id.id_verification_layout).findViewById(R.id.img_left);
        idverification_imghint = (ImageView) mView.findViewById(R.id.id_verification_layout).findViewById(R.id.img_right);
        feedback_img = (ImageView) mView.findViewById(R.id.feed_back_layout).findViewById(R.id.img_left);
        about_img = (ImageView) mView.findViewById(R.id.about_us_layout).findViewById(R.id.img_left);
        clearCache_img = (ImageView) mView.findViewById(R.id.clear_cache_layout).findViewById(R.id.img_left);
        setting_img = (ImageView) mView.findViewById(R.id.setting_layout).findViewById(R.id.img_left);
        address = (TextView) mView.findViewById(R.id.address_layout).findViewById(R.id.text);
        myearn = (TextView) mView.findViewById(R.id.my_earn_layout).findViewById(R.id.text);
        idverification = (TextView) mView.findViewById(R.id.id_verification_layout).findViewById(R.id.text);
        idverifyhint = (TextView) mView.findViewById(R.id.id_verification_layout).findViewById(R.id.text_hint);
        feedback = (TextView) mView.findViewById(R.id.feed_back_layout).findViewById(R.id.text);
        aboutUs = (TextView) mView.findViewById(R.id.about_us_layout).findViewById(R.id.text);
        clearCache = (TextView) mView.findViewById(R.id.clear_cache_layout).findViewById(R.id.text);
        setting = (TextView) mView.findViewById(R.id.setting_layout).findViewById(R.id.text);
        // The row layouts themselves are the click targets wired in installListeners.
        myearn_click = (RelativeLayout) mView.findViewById(R.id.my_earn_layout);
        idverification_click = (RelativeLayout) mView.findViewById(R.id.id_verification_layout);
        feedback_click = (RelativeLayout) mView.findViewById(R.id.feed_back_layout);
        setting_click = (RelativeLayout) mView.findViewById(R.id.setting_layout);
        aboutUs_click = (RelativeLayout) mView.findViewById(R.id.about_us_layout);
        clearCache_click = (RelativeLayout) mView.findViewById(R.id.clear_cache_layout);
        title = (TextView) mView.findViewById(R.id.title_bar_layout).findViewById(R.id.title_bar_title);
    }
    
    @Override
    public void initDatas() {
        mLoginBean = App.getInst().getLoginBean();
        if (mLoginBean != null) {
            if (mLoginBean.getUsername() != null) {
                nickName.setText(mLoginBean.getUsername());
            }
            if (mLoginBean.getId() != null) {
                id.setText(mLoginBean.getId());
            }
            if (mLoginBean.getGender() != null) {
                // Gender "1" picks the men icon; any other non-null value, such as "2", picks the
                // women icon, and null leaves the background as it was.
                if (mLoginBean.getGender().equals("1")) {
                    myHeadPortrait.setBackgroundResource(R.drawable.sign_men_icon);
                }
                else {
                    myHeadPortrait.setBackgroundResource(R.drawable.sign_women_icon);
                }
            }
        }
        address.setText(getResources().getString(R.string.my_address));
        myearn.setText(getResources().getString(R.string.my_earn));
        idverification.setText(getResources().getString(R.string.id_verification));
        feedback.setText(getResources().getString(R.string.feedback));
        aboutUs.setText(getResources().getString(R.string.about_us));
        clearCache.setText(getResources().getString(R.string.clear_cache));
        setting.setText(getResources().getString(R.string.setting));
        
        myearn_img.setBackgroundResource(R.drawable.wode_shouyi_icon);
        idverification_img.setBackgroundResource(R.drawable.wode_shenfen_icon);
        feedback_img.setBackgroundResource(R.drawable.wode_fankui_icon);
        about_img.setBackgroundResource(R.drawable.wode_aboutus_icon);
        clearCache_img.setBackgroundResource(R.drawable.wode_delete_icon);
        setting_img.setBackgroundResource(R.drawable.wode_set_icon);
        
        // The title view may be hidden by its layout, so it is made visible before its text is
        // set.
        if (this.title.getVisibility() == View.GONE) {
            this.title.setVisibility(View.VISIBLE);
        }
        this.title.setText(getContext().getResources().getString(R.string.my_weiju_title));
    }
    
    @Override
    public void installListeners() {
        myearn_click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 我的收益
                startActivity(new Intent(getContext(), CheckEarnActivity.class));
            }
        });
        idverification_click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 身份验证
                startActivity(new Intent(getContext(), IdVerificationActivity.class));
            }
        });
        feedback_click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 意见反馈
                FeedbackAgent agent = new FeedbackAgent(getActivity());
                agent.startFeedbackActivity();
            }
        });
        aboutUs_click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 关于我们
                startActivity(new Intent(getContext(), AboutActivity.class));
            }
        });
        clearCache_click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 清理缓存
                clearCache();
            }
        });
        // Started for a result with STARTSETTINGCODE so onActivityResult can react when the
        // settings screen closes.
        setting_click.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // 设置
                startActivityForResult(new Intent(getContext(), SettingActivity.class), STARTSETTINGCODE);
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case STARTSETTINGCODE:
                if (resultCode == RESULTCODE_OK) {
                    getContext().finish();
                }
                break;
        }
    }
    
    @Override
    public void processHandlerMessage(Message message) {
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the returned root is what the fragment manager attaches;
        // mView keeps it for initViews.
        mView = inflater.inflate(R.layout.fragment_my_weiju, null);
        return mView;
    }
    
    private void clearCache() {
        // Steps run in a fixed order off the UI thread: stored local state, then the cache
        // directory, then the image loader's disk cache. The WebView cache files and databases
        // are cleared back on the UI thread, which WebView needs, and the toast comes last.
        final Activity activity = getContext();
        new Thread() {
            @Override
            public void run() {
                LocalStateDA.getInst(activity).deleteAll();
                
                // 清理缓存目录
                Common.deleteFolder(activity.getCacheDir(), System.currentTimeMillis());
                
                ImageLoader.getInstance().clearDiscCache();
                
                // Posting from the end of the worker means the toast appears only after all three
                // background deletions have returned.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        clearWebviewCache(activity);
                        UIHelper.showToast(activity, R.string.clear_cache_cleared);
                    }
                });
            }
        }.start();
    }
    
    private void clearWebviewCache(Activity activity) {
        // A throwaway WebView is created only because clearHistory and clearCache are instance
        // methods; clearCache(true) also removes the disk files, not just the in-memory cache.
        WebView webView = new WebView(activity);
        // 清除历史记录
        webView.clearHistory();
        // 清除cache下的缓存
        webView.clearCache(true);
        // 删除cache数据库
        activity.deleteDatabase("webview.db");
        // deleteDatabase returns false rather than throwing when the named database does not
        // exist, so either name may be absent without breaking the cleanup.
        activity.deleteDatabase("webviewCache.db");
    }
    
    /**
     * The first call creates the instance and later calls return that same object.
     */
    public static MyWeiJuFragment getInst() {
        if (mInst == null) {
            mInst = new MyWeiJuFragment();
        }
        return mInst;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mLoginBean = App.getInst().getLoginBean();
        if (mLoginBean.getIs_verify() != null && mLoginBean.getIs_verify().equals("1")) {
            mIsVerify = true;
        }
        else {
            mIsVerify = false;
        }
        idverifyhint.setVisibility(View.VISIBLE);
        // Verified shows the verified hint in green; unverified shows the verify prompt in red.
        if (mIsVerify) {
            idverifyhint.setText(getResources().getString(R.string.verified_hint));
            idverifyhint.setTextColor(getResources().getColor(R.color.green_hint));
            idverification_imghint.setVisibility(View.INVISIBLE);
        }
        else {
            idverifyhint.setText(getResources().getString(R.string.verify_hint));
            idverifyhint.setTextColor(getResources().getColor(R.color.red_hint));
            idverification_imghint.setVisibility(View.VISIBLE);
        }
        idverification_imghint.setVisibility(View.VISIBLE);
    }
    
}
