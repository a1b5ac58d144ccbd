/*
 * Sets a password in one of two modes chosen by the BOOTTYPE extra. FORGETPWD, the default, takes
 * the phone and code from PwdFindActivity and shows a single field for the new password. It
 * submits step 3 of changepwd and returns RESULT_OK. MODIFYPWD shows old and new password fields
 * and submits them to editpwd. initDatas hides fields for the chosen mode, the click handler
 * checks fields per mode, and modifyPwd branches the same way. The mode, phone and code are kept
 * across recreation by the save and restore overrides.
 */
package com.dalvivan.molibaoku.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalvivan.common.base.BaseActivity;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.widget.TitleBar;
import com.loopj.android.http.RequestParams;
import com.shenyuan.project.util.HttpUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 密码修改
 */
public class PwdModifyActivity extends BaseActivity {
    // constants
    public static final String PHONECODE = "phonecode"; // 包含验证码的
    /**
     * PHONE and PHONECODE serve both as intent extra keys and as saved-state keys.
     */
    public static final String PHONE = "phone";
    public static final String BOOTTYPE = "boot-type";
    /**
     * Also the fallback when the intent carries no BOOTTYPE extra.
     */
    public static final int FORGETPWD = 1;  // 忘记密码
    public static final int MODIFYPWD = 2;  // 修改密码

    private String TAG = getClass().getSimpleName();
    // Widget
    private TitleBar mTitleBar;
    /**
     * In FORGETPWD mode this field holds the new password, after its hint is changed; in MODIFYPWD
     * mode it holds the old one.
     */
    private EditText mOldPwd;
    private EditText mNewPwd;
    /**
     * Hidden in both valid modes, and its text is never read, so no confirmation check takes
     * place.
     */
    private EditText mNewPwdAgain;
    private Button mCommit;

    // data    
    private String mStrPhone;
    private String mStrCode;
    /**
     * Holds whatever mOldPwd contains, which in FORGETPWD mode is the new password sent as
     * "password".
     */
    private String mStrOldPwd;
    private String mStrNewPwd;
    /**
     * Decides which fields initDatas shows, which checks the click handler runs and which request
     * modifyPwd sends.
     */
    private int boottype;   // 启动类型

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pwdmodify);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews() {
        mTitleBar = new TitleBar(PwdModifyActivity.this, true);
        mTitleBar.setTitle("设置新密码");
        mTitleBar.showDefaultBack();

        mOldPwd =(EditText) findViewById(R.id.pm_oldpwd_edit);
        mNewPwd =(EditText) findViewById(R.id.pm_newpwd_edit);
        mNewPwdAgain =(EditText) findViewById(R.id.pm_newpwdagain_edit);
        mCommit = (Button) findViewById(R.id.pm_commit_btn);
    }

    @Override
    public void initDatas() {
        if (getIntent() != null) {
            boottype = getIntent().getIntExtra(BOOTTYPE, FORGETPWD);
            if(boottype == FORGETPWD){
                mStrPhone = getIntent().getStringExtra(PHONE);
                mStrCode = getIntent().getStringExtra(PHONECODE);
                // Step 3 cannot be sent without both phone and code, so the screen closes instead
                // of showing a form that would fail.
                if(mStrPhone == null || mStrPhone.equals("") ||
                        mStrCode == null || mStrCode.equals("")){
                    Log.e(TAG, "启动类型为忘记密码，但为传入手机号和手机验证码");
                    finish();
                }else{
                    mTitleBar.setTitle("设置新密码");
                    mOldPwd.setHint(getResources().getString(R.string.please_input_newpwd));
                    // Hiding the second and third fields and both separators leaves only mOldPwd
                    // on screen.
                    mNewPwd.setVisibility(View.GONE);
                    mNewPwdAgain.setVisibility(View.GONE);
                    findViewById(R.id.pm_line1).setVisibility(View.GONE);
                    findViewById(R.id.pm_line2).setVisibility(View.GONE);
                }
            }else if (boottype == MODIFYPWD){
                // Clearing the compound drawables removes any icons from the first field in this
                // mode.
                mOldPwd.setCompoundDrawables(null, null, null, null);
                mTitleBar.setTitle("修改密码");
                mNewPwdAgain.setVisibility(View.GONE);
                findViewById(R.id.pm_line2).setVisibility(View.GONE);
                mCommit.setText("提交");
            }else {
                // Any mode value other than 1 or 2 closes the screen.
                Log.e(TAG, "BOOTTYPE 类型错误");
                finish();
            }
            

        }
    }

    @Override
    public void installListeners() {
        mCommit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passwords are not trimmed, so leading and trailing spaces are sent as typed.
                mStrOldPwd = mOldPwd.getText().toString();
                if(boottype == FORGETPWD){
                    if (mStrOldPwd.equals("")) { // 新密码
                        UIHelper.showToast(getActivity(), getResources()
                            .getString(R.string.notice_pwd_empty));
                        return;
                    }
                }else if (boottype == MODIFYPWD){
                    // MODIFYPWD needs both old and new values; a failed check toasts and returns
                    // before any request is sent.
                    if (mStrOldPwd.equals("")) { // 原密码
                        UIHelper.showToast(getActivity(), getResources()
                            .getString(R.string.notice_oldpwd_empty));
                        return;
                    }
                    
                    mStrNewPwd = mNewPwd.getText().toString();
                    if (mStrNewPwd.equals("")) { // 新密码
                        UIHelper.showToast(getActivity(), getResources()
                            .getString(R.string.notice_newpwd_empty));
                        return;
                    }
                }
                modifyPwd();
            }
        });
    }

    @Override
    public void processHandlerMessage(Message msg) {

    }

    private void modifyPwd() {
        // Step 3 sends the phone and code from step 2 along with the new password typed in
        // mOldPwd.
        if (boottype == FORGETPWD){
            RequestParams params = new RequestParams();
            params.put("steps", 3);
            params.put("member_phone", Long.parseLong(mStrPhone));
            params.put("member_key", mStrCode);
            params.put("password", mStrOldPwd);
            HttpUtil.post(getActivity(),
                    "https://app.example/api1.1/member.php?mod=changepwd", params,
                    new MyJsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                Throwable throwable, JSONObject errorResponse) {
                            UIHelper.removePD();
                            Common.handleHttpFailure(getActivity(), throwable);
                        }
    
                        @Override
                        public void onDataSuccess(int status, String mod,
                                String message, String data, JSONObject obj) {
                            UIHelper.removePD();
                            UIHelper.showToast(getActivity(), message);
                            // RESULT_OK is what lets PwdFindActivity finish itself as well.
                            setResult(RESULT_OK);
                            finish();
                        }
    
                        @Override
                        public void onDataFailure(int status, String mod,
                                String message, String data, JSONObject obj) {
                            UIHelper.removePD();
                            UIHelper.showToast(getActivity(), message);
                        }
                    });
        }else if (boottype == MODIFYPWD){
            RequestParams params = new RequestParams();
            // The edit request carries only the two passwords, with no phone or code.
            params.put("oldpassword", mStrOldPwd);
            params.put("newpassword", mStrNewPwd);
            HttpUtil.post(getActivity(),
                    "https://app.example/api1.1/member.php?mod=editpwd", params,
                    new MyJsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                Throwable throwable, JSONObject errorResponse) {
                            UIHelper.removePD();
                            Common.handleHttpFailure(getActivity(), throwable);
                        }
    
                        @Override
                        public void onDataSuccess(int status, String mod,
                                String message, String data, JSONObject obj) {
                            UIHelper.removePD();
                            UIHelper.showToast(getActivity(), message);
                            // Finishes without setResult, so a caller waiting for a result gets
                            // the default cancelled code.
                            finish();
                        }
    
                        @Override
                        public void onDataFailure(int status, String mod,
                                String message, String data, JSONObject obj) {
                            UIHelper.removePD();
                            UIHelper.showToast(getActivity(), message);
                        }
                    });
            
        } 
    } 
    
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// boottype is always written, so restoring it never falls back to getInt's default of 0.
		outState.putInt(BOOTTYPE, boottype);
		if(boottype == FORGETPWD){
		    outState.putString(PHONE, mStrPhone);
		    outState.putString(PHONECODE, mStrCode);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this after onCreate and onStart, so the saved values replace the ones
		// initDatas read from the intent.
		boottype = savedInstanceState.getInt(BOOTTYPE);
		if(boottype == FORGETPWD){
		    mStrPhone = savedInstanceState.getString(PHONE);
		    mStrCode  = savedInstanceState.getString(PHONECODE);
		}
	}

    @Override
    public Activity getActivity() {
        return this;
    }
}
