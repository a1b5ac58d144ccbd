/*
 * Runs password recovery in two server steps against the changepwd endpoint. Tapping the request
 * button sends the phone number as step 1 and starts a 60-second countdown. Tapping next sends the
 * phone and code as step 2, and on success opens PwdModifyActivity with both values. The countdown
 * shares mPhone_CountDown between the click handler, setRequestEnable and processHandlerMessage:
 * mRunnable posts a COUNTDOWN message every 1000 ms, and each message takes one second off the
 * count. This screen finishes once PwdModifyActivity reports RESULT_OK.
 */
package com.dalvivan.molibaoku.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalvivan.common.base.BaseActivity;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.util.VerificationActivity;
import com.dalvivan.molibaoku.widget.TitleBar;
import com.loopj.android.http.RequestParams;
import com.shenyuan.project.util.HttpUtil;
import com.shenyuan.project.util.SyUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 密码找回
 */
public class PwdFindActivity extends BaseActivity {
	// Requestcode
	private final static int REQUESTCODE_PWDMODIFY = 16;
	
	/**
	 * Message what value for one countdown tick; mRunnable sends it and processHandlerMessage
	 * matches it.
	 */
	private final static int COUNTDOWN = 1;  // 手机验证码倒计时；

	/**
	 * Seconds left before a new code may be requested. 0 means no countdown is running, and the
	 * request click handler only sends a request in that state.
	 */
	private int mPhone_CountDown = 0; // 倒计时用参数
	// Widget
	private TitleBar mTitleBar;
	private EditText mPhone;
	private EditText mCode;
	private Button mRequestCode;
	private Button mNext;
	private Runnable mRunnable;

	// Data
	private String mStrPhone = null;
	/**
	 * Code as typed, trimmed. verifyCode sends it, then passes it on to PwdModifyActivity.
	 */
	private String mStrCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pwdfind);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		mTitleBar = new TitleBar(PwdFindActivity.this, true);
		mTitleBar.setTitle("密码找回");
		mTitleBar.showDefaultBack();

		mPhone = (EditText) findViewById(R.id.pf_phone_edit);
		mCode = (EditText) findViewById(R.id.pf_code_edit);
		mRequestCode = (Button) findViewById(R.id.pf_requsetcode_btn);
		mNext = (Button) findViewById(R.id.pf_next_btn);
	}

	@Override
	public void initDatas() {
		// The runnable only sends a COUNTDOWN message, so the decrement and the button update both
		// happen in processHandlerMessage on the handler's thread.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					Message msg = getHandler().obtainMessage(
							COUNTDOWN, null);
					msg.sendToTarget();
				} catch (Exception e) {
				}
			}
		};
	}

	@Override
	public void installListeners() {
		mRequestCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检查是否有网络
				if (0 != SyUtils.IsHaveInternet(getActivity())) {
					// The trimmed phone is stored in the field because getCode reads mStrPhone,
					// not the edit text.
					mStrPhone = mPhone.getText().toString().trim();
					if (mStrPhone.equals("")) { // 电话号码
						UIHelper.showToast(getActivity(), getResources()
								.getString(R.string.notice_phone_empty));
						return;
					}
					if (!VerificationActivity.checkMobile(mStrPhone)) {
						UIHelper.showToast(getActivity(), getResources()
								.getString(R.string.notice_phone_invalid));
						return;
					}
					// 开始请求验证码
					if (mPhone_CountDown == 0) {
						mPhone_CountDown = 60;
						setRequestEnable(false);
						getCode();
					}
				} else {
					UIHelper.showToast(getActivity(),
							R.string.notice_internet_fail);
				}
			}
		});

		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // The phone is re-read here, so a number edited after the code request is the one
		        // verified.
		        mStrPhone = mPhone.getText().toString().trim();
		        if (mStrPhone.equals("")) { // 电话号码
		            UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_phone_empty));
		            return;
		        }
		        if (!VerificationActivity.checkMobile(mStrPhone)) {
		            UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_phone_invalid));
		            return;
		        }
				
		        mStrCode = mCode.getText().toString().trim();
		        if(mStrCode.equals("")){
		            UIHelper.showToast(getActivity(),R.string.notice_code_empty);
		            return;
		        }
		        
		        verifyCode();
			}
		});
	}

    @Override
    public void processHandlerMessage(Message msg) {
        switch (msg.what) {
        // Trace from 60: the first tick gives 59, which is > 0, so the label updates and the next
        // tick is posted. The 60th tick reaches 0, which calls setRequestEnable(true) and ends the
        // loop.
        case COUNTDOWN:
            mPhone_CountDown --;
            if(mPhone_CountDown > 0)
                setRequestEnable(false);
            else 
                setRequestEnable(true);
            break;

        default:
            break;
        }
    }


	/**
	 * Step 1 sends the phone as a long. Long.parseLong would throw on non-digits, so it relies on
	 * the checkMobile test in the click handler.
	 */
	private void getCode() {
		RequestParams params = new RequestParams();
		params.put("steps", 1);
		params.put("member_phone", Long.parseLong(mStrPhone));
		HttpUtil.post(getActivity(),
				"https://app.example/api1.1/member.php?mod=changepwd", params,
				new MyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						UIHelper.removePD();
						Common.handleHttpFailure(getActivity(), throwable);
						// Re-enabling on failure clears the counter, so the user can retry at once
						// instead of waiting out the 60 seconds.
						setRequestEnable(true);
					}

					@Override
					public void onDataSuccess(int status, String mod,
							String message, String data, JSONObject obj) {
						// On success the countdown keeps running, which blocks a resend until it
						// ends.
						UIHelper.showToast(getActivity(), "手机验证码发送中..");
						UIHelper.removePD();
					}

					@Override
					public void onDataFailure(int status, String mod,
							String message, String data, JSONObject obj) {
						UIHelper.showToast(getActivity(), message);
						UIHelper.removePD();
						setRequestEnable(true);
					}
				});
	}

	/**
	 * Step 2 sends the phone with the typed code as member_key. No BOOTTYPE extra is added, so
	 * PwdModifyActivity falls back to its FORGETPWD default.
	 */
	private void verifyCode() {
		RequestParams params = new RequestParams();
		params.put("steps", 2);
		params.put("member_phone", Long.parseLong(mStrPhone));
		params.put("member_key", mStrCode);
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
				        Intent intent = new Intent(getActivity(), PwdModifyActivity.class);
				        intent.putExtra(PwdModifyActivity.PHONE, mStrPhone);
				        intent.putExtra(PwdModifyActivity.PHONECODE, mStrCode);
				        startActivityForResult(intent, REQUESTCODE_PWDMODIFY);
					}

					@Override
					public void onDataFailure(int status, String mod,
							String message, String data, JSONObject obj) {
						UIHelper.removePD();
                        UIHelper.showToast(getActivity(), message);
					}
				});

	}
	
    /**
     * 设置Request的可用性
     * @param value
     */
	private void setRequestEnable(boolean value){
        // Enabling resets the counter and removes the pending tick, so the tick loop ends here.
        // Only the disabled branch schedules the next tick.
        if(value){
            mPhone_CountDown = 0;
            getHandler().removeCallbacks(mRunnable);
            mRequestCode.setText(getResources().getString(R.string.requestcode));
            mRequestCode.setBackgroundResource(R.drawable.btn_requestcode_bg_selector);
        }else {
            // The button stays clickable while gray. Only the counter guard in the click handler
            // stops a resend.
            mRequestCode.setText(mPhone_CountDown + "秒后重新获取");
            mRequestCode.setBackgroundResource(R.drawable.btn_requestcode_bg_gray);
            // Each disabled call queues exactly one tick. That tick calls back here while the
            // count is above zero, which forms the one-second loop.
            getHandler().postDelayed(mRunnable, 1000);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PwdModifyActivity sets RESULT_OK only after step 3 succeeds, so this screen closes with
		// it and back does not return to code entry.
		if(requestCode == REQUESTCODE_PWDMODIFY && resultCode == RESULT_OK){
			finish();
		}
	}

	@Override
	public Activity getActivity() {
		return PwdFindActivity.this;
	}

}
