/*
 * Second registration step. It shows the phone number that the code was sent to, and on submit it
 * posts step 2 with the phone, password and typed code. A success answer's data is saved as the
 * logged-in user, home opens and this screen finishes with RESULT_OK. A backend refusal shows the
 * backend's message, and a request failure goes to Common.handleHttpFailure. Each of the three
 * paths removes the progress dialog added before the request.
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
import com.dalvivan.molibaoku.widget.TitleBar;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.shenyuan.project.util.HttpUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 注册第二页：提交短信验证码
 */
public class Register2Activity extends BaseActivity {
	// widget
	private TitleBar mTitleBar;
	private TextView mPhoneTv;
	private EditText mCodeEdit;
	private Button mSubmitBtn;

	// data: the phone and password come from Register1Activity under the keys phone and pwd.
	private String mStrPhone;
	private String mStrPwd;
	/**
	 * The code as last submitted, after trimming.
	 */
	private String mStrCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register2);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		mTitleBar = new TitleBar(getActivity(), true);
		mTitleBar.setTitle(getResources().getString(R.string.register2_title));
		mTitleBar.showDefaultBack();

		mPhoneTv = (TextView) findViewById(R.id.register2_phone_tv);
		mCodeEdit = (EditText) findViewById(R.id.register2_code_edit);
		mSubmitBtn = (Button) findViewById(R.id.register2_submit_btn);
	}

	@Override
	public void initDatas() {
		mStrPhone = getIntent().getStringExtra("phone");
		mStrPwd = getIntent().getStringExtra("pwd");
		mPhoneTv.setText(getResources().getString(R.string.register2_code_sent, mStrPhone));
	}

	@Override
	public void installListeners() {
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a code made only of spaces counts as empty and sends no request.
				mStrCode = mCodeEdit.getText().toString().trim();
				if (mStrCode.equals("")) {
					UIHelper.showToast(getActivity(), getResources().getString(R.string.notice_code_empty));
					return;
				}
				register2();
			}
		});
	}

	@Override
	public void processHandlerMessage(Message msg) {
	}

	private void register2() {
		// The dialog stays up until one of the response callbacks removes it.
		UIHelper.addPD(Register2Activity.this, getResources().getString(R.string.notice_register_ing));
		RequestParams params = new RequestParams();
		params.put("steps", 2);
		// The phone is sent as a number. A null or non-numeric phone extra throws here, before any
		// request is made.
		params.put("mobile_phone", Long.parseLong(mStrPhone));
		params.put("password", mStrPwd);
		params.put("member_key", mStrCode);
		HttpUtil.post(getActivity(), "https://app.example/api1.1/member.php?mod=reg", params,
				new MyJsonHttpResponseHandler() {
					@Override
					public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj) {
						UIHelper.removePD();
						LoginBean loginBean = new Gson().fromJson(data, LoginBean.class);
						// Saving before home starts means that any screen opened from here gets
						// this user from App.getLoginBean.
						LoginManager.getInst().saveUserInfo(loginBean);
						startActivity(new Intent(getActivity(), HomeActivity.class));
						// RESULT_OK closes Register1Activity too.
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onDataFailure(int status, String mod, String message, String data, JSONObject obj) {
						UIHelper.removePD();
						UIHelper.showToast(getActivity(), message);
					}

					// Overrides the JSON failure form, so the base class's forward to the text
					// onFailure does not run here; this method removes the dialog and reports the
					// error itself.
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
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
