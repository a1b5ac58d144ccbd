/*
 * Runs a two-step identity check against the member verify endpoint. The code button validates the
 * phone field and, if no countdown is running, starts a 60-second countdown and posts step 1. The
 * submit button validates phone, name and code, then posts step 2 with the name and code. The
 * countdown runs through the handler: mRunnable sends COUNTDOWN, processHandlerMessage decrements
 * the counter, and setRequestEnable either reposts mRunnable a second later or resets the button.
 * A successful step 2 marks the cached login bean as verified, saves it and closes the screen.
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
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoginManager;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.LoginBean;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.util.VerificationActivity;
import com.dalvivan.molibaoku.widget.TitleBar;
import com.loopj.android.http.RequestParams;
import com.shenyuan.project.util.HttpUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class IdVerificationActivity extends BaseActivity
{
	private TitleBar				mTitleBar;
	private EditText				mIdName;
	private EditText				mIdPhone;
	private EditText				mIdCode;
	private Button					mCodeBtn;
	private Button					mSubmitBtn;
	private String					mStrName;
	private String					mStrPhone;
	private String 				    mStrCode;
	/**
	 * Seconds left before another code request is allowed. Zero means idle, and the code button
	 * acts only at zero.
	 */
	private int					    mPhone_CountDown = 0;
	private Runnable				mRunnable;
	private final static int	    COUNTDOWN = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_idverification);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void initViews()
	{
		mIdName		= (EditText)findViewById(R.id.idver_name);
		mIdPhone	= (EditText)findViewById(R.id.idver_phone);
		mIdCode		= (EditText)findViewById(R.id.idver_code);
		mCodeBtn	= (Button)findViewById(R.id.idver_code_btn);
		mSubmitBtn	= (Button)findViewById(R.id.idver_submitBtn);
		
		mTitleBar = new TitleBar(getActivity(), true);
		mTitleBar.showDefaultBack();
		mTitleBar.setTitle(getResources().getString(R.string.id_verification));
	}
	
	@Override
	public void initDatas()
	{
		// The name is prefilled from the login bean. The field is explicitly enabled when the bean
		// has no name, or an empty one, so it can be typed in.
		LoginBean mBean = App.getInst().getLoginBean();
		
		if(mBean.getTruename() != null) 
		{
			mIdName.setText(mBean.getTruename());
			if (mBean.getTruename().equals(""))
			{
				mIdName.setEnabled(true);
			}
		}
		else 
		{
			mIdName.setEnabled(true);
		}
		mIdPhone.setText(mBean.getMobile_phone());
		
		// Each run only sends one COUNTDOWN message; any exception while obtaining or sending it
		// is swallowed.
		mRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Message message = getHandler().obtainMessage(COUNTDOWN, null);
					message.sendToTarget();
				}
				catch (Exception ex)
				{
					
				}
			}
		};
	}
	
	@Override
	public void installListeners()
	{
		mCodeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mStrPhone = mIdPhone.getText().toString().trim();
				if (mStrPhone.equals(""))
				{
					UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_phone_empty));
				}
				else if (!VerificationActivity.checkMobile(mStrPhone))
				{
					UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_phone_invalid));
				}
				else
				{
					// Taps during a countdown are ignored. The counter is set to 60 before
					// setRequestEnable(false) so the button shows 60 and the first tick is
					// scheduled.
					if (mPhone_CountDown == 0)
					{
						mPhone_CountDown = 60;
						setRequestEnable(false);
						
						verification1();
					}
				}
			}
		});
		
		mSubmitBtn.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				mStrName = mIdName.getText().toString().trim();
				mStrPhone = mIdPhone.getText().toString().trim();
				mStrCode = mIdCode.getText().toString().trim();

				// The checks run in order: empty phone, phone format, empty name, empty code. Only
				// the first failing check toasts, and step 2 is posted only when all pass.
				if (mStrPhone.equals(""))
				{
					UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_phone_empty));
				}
				else if (!VerificationActivity.checkMobile(mStrPhone))
				{
					UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_phone_invalid));
				}
				else if(mStrName.equals(""))
				{
					UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_name_empty));
				}
				else if(mStrCode.equals(""))
				{
					UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_code_empty));
				}
				else
				{
					verification2();
				}
			}
		});
		
	}
	
	@Override
	public void processHandlerMessage(Message msg)
	{
		switch (msg.what)
		{		
		case COUNTDOWN:
			// Starting from 60, the first tick leaves 59, which is displayed and reposted. The
			// tick that brings it to 0 restores the button, so a full cycle takes about 60
			// seconds.
			mPhone_CountDown--;
			if(mPhone_CountDown > 0)
			{
				setRequestEnable(false);
			}
			else
			{
				setRequestEnable(true);
			}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public Activity getActivity()
	{
		return this;
	}
	// 身份验证第一步
	private void verification1()
	{
		// Step 1 sends only the step number. A status-0 success toasts the message and enables the
		// name field while the countdown keeps running.
		RequestParams params = new RequestParams();
		params.put("steps", 1);
		
		HttpUtil.post(getActivity(), "http://api.example/api1.1/member.php?mod=verify", params, new MyJsonHttpResponseHandler()
		{
			@Override
            public void onDataSuccess(int statusCode, String mod, String message, String data, JSONObject response)
            {
				UIHelper.removePD();
				
				if(statusCode == 0)
				{
					UIHelper.showToast(getActivity(), message);
					
					mIdName.setEnabled(true);
				}
            }
            
            @Override
            public void onDataFailure(int statusCode, String mod, String message, String data, JSONObject response)
            {
            	UIHelper.removePD();
            	
            	UIHelper.showToast(getActivity(), message);
            	
				// A failure cancels the countdown so a new code can be requested at once. Statuses
				// -1 and -8 return before the name field is enabled; every other status enables
				// it.
				setRequestEnable(true);
				
				switch (statusCode)
				{
				case -1:
				{
					return;
				}
				
				case -8:
				{
					return;
				}
				}
				
				mIdName.setEnabled(true);
            }

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				UIHelper.removePD();

				Common.handleHttpFailure(getActivity(), throwable);
				
				setRequestEnable(true);
			}
            
        }); 
	}
	// 身份验证第二步，提交姓名和验证码
	private void verification2()
	{
		// The progress dialog opened here is removed in each of the three callbacks.
		UIHelper.addPD(this, getResources().getString(R.string.notice_register_ing));
		
		RequestParams params = new RequestParams();
		params.put("steps", 2);
		params.put("member_name", mStrName);
		params.put("member_key", mStrCode);
		
		HttpUtil.post(getActivity(), "https://api.example/api1.1/member.php?mod=verify", params, new MyJsonHttpResponseHandler()
		{
			@Override
            public void onDataSuccess(int statusCode, String mod, String message, String data, JSONObject response)
            {
				UIHelper.removePD();
				
				if(statusCode == 0)
				{
					UIHelper.showToast(getActivity(), message);
					
					// The in-memory login bean is marked verified and handed to LoginManager to
					// save. The screen closes only on status 0.
					App.getInst().getLoginBean().setIs_verify("1");
					LoginManager.getInst().saveUserInfo(App.getInst().getLoginBean());
					
					finish();
				}
            }
            
            @Override
            public void onDataFailure(int statusCode, String mod, String message, String data, JSONObject response)
            {
            	UIHelper.removePD();
            	
            	UIHelper.showToast(getActivity(), message);
            }

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				UIHelper.removePD();

				Common.handleHttpFailure(getActivity(), throwable);
			}
            
        }); 
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	/**
	 * 设置验证码获取按钮是否可用
	 * 
	 * @param value true 时恢复为可获取状态，false 时显示倒计时
	 */
	private void setRequestEnable(boolean value)
	{
		if(value)
		{
			// Zeroing the counter and removing any queued mRunnable stops further ticks, so the
			// button stays in its requestable state.
			mPhone_CountDown = 0;
			getHandler().removeCallbacks(mRunnable);
			
			mCodeBtn.setText(getResources().getString(R.string.requestcode));
			mCodeBtn.setBackgroundResource(R.drawable.btn_requestcode_bg_selector);
		}
		else
		{
			// Shows the current count and schedules the next tick. Each tick calls this again, so
			// while counting one tick stays pending at a time.
			mCodeBtn.setText(mPhone_CountDown + "秒后重新获取");
			mCodeBtn.setBackgroundResource(R.drawable.btn_requestcode_bg_gray);
			getHandler().postDelayed(mRunnable, 1000L);
		}
	}
}
