/*
 * Signs a user in by phone number and password, or goes straight to the home screen when
 * LoginManager already reports a session. The login button checks the input and only then calls
 * login(). login() posts the credentials; on a status-0 reply it parses the data into a LoginBean,
 * saves it through LoginManager and opens HomeActivity. The other two controls open password
 * recovery and registration.
 */
package com.dalvivan.molibaoku.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvivan.common.base.BaseActivity;
import com.dalvivan.molibaoku.LoginManager;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.LoginBean;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.util.VerificationActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.shenyuan.project.util.HttpUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 登录
 *
 */
public class LoginActivity extends BaseActivity{
	private EditText mLoginName;
	private EditText mLoignPwd;
	private TextView mForgetTV;
	private Button mLoginBtn;
	private Button mRegisterBtn;
	private String mStrPhone;
	private String mStrPwd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// An existing session skips the form, but finish() only schedules the close, so
		// setContentView and super.onCreate still run afterwards.
		if(LoginManager.getInst().isLogin()) {
			startActivity(new Intent(getActivity(), HomeActivity.class));
			finish();
		}
		setContentView(R.layout.activity_login);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		mLoginName = (EditText)findViewById(R.id.login_name_edit);
		mLoignPwd = (EditText)findViewById(R.id.login_pwd_edit);
		mForgetTV = (TextView)findViewById(R.id.login_forget_tv);
		mLoginBtn = (Button)findViewById(R.id.login_login_btn);
		mRegisterBtn = (Button)findViewById(R.id.login_register_btn);
	}

	@Override
	public void initDatas() {
	}

	@Override
	public void installListeners() {
		mForgetTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), PwdFindActivity.class));
			}
		});
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the phone is trimmed; the password is sent exactly as typed, so leading or
				// trailing spaces count.
				mStrPhone = mLoginName.getText().toString().trim();
				mStrPwd = mLoignPwd.getText().toString();
				
				// Checks run in this order and stop at the first failure, each with its own toast:
				// empty phone, then a phone checkMobile rejects, then an empty password; login()
				// runs only when all three pass.
				if(mStrPhone.equals("")) {
					UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_phone_empty));
				} else if(!VerificationActivity.checkMobile(mStrPhone)){
					UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_phone_invalid));
				} else if(mStrPwd.equals("")) {
					UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_pwd_empty));
				} else {
					login();
				}
			}
		});
		mRegisterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//打开注册的页面
				startActivity(new Intent(getActivity(), Register1Activity.class));
			}
		});
	}

	@Override
	public void processHandlerMessage(Message msg) {
	}
	
	private void login() {
		// The progress dialog stays up until one of the three callbacks below removes it.
		UIHelper.addPD(this, getResources().getString(R.string.notice_login_ing));
		RequestParams params = new RequestParams();
		// The phone is sent as a number; Long.parseLong needs a digit-only string here, which
		// depends on checkMobile having accepted it.
		params.put("mobile_phone", Long.parseLong(mStrPhone));
		params.put("password", mStrPwd);
		
		HttpUtil.post(getActivity(),"https://app.example/api1.1/member.php?mod=login",params,new MyJsonHttpResponseHandler(){
			@Override
			public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj) {
				UIHelper.removePD();
				// Only status 0 is handled here: the LoginBean is saved as the session before
				// HomeActivity opens, and this screen finishes so Back does not return to it. Any
				// other status only closes the dialog.
				if(status == 0) {
					Gson gson = new Gson();
					LoginBean loginBean = (LoginBean) gson.fromJson(data, LoginBean.class);
					LoginManager.getInst().saveUserInfo(loginBean);
					startActivity(new Intent(getActivity(), HomeActivity.class));
					finish();
				}
			}
			
			@Override
			public void onDataFailure(int status, String mod, String message, String data, JSONObject obj) {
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
	public Activity getActivity() {
		return this;
	}
}
