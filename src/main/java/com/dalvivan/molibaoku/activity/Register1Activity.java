/*
 * Runs the first registration step. The click handler checks the phone and password in turn, then
 * register1 shows a progress dialog and posts step 1 to the reg endpoint. On status 0 it opens
 * Register2Activity with the phone and password. When Register2Activity returns RESULT_OK this
 * screen finishes too, so back does not land on a finished registration.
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
import com.loopj.android.http.RequestParams;
import com.shenyuan.project.util.HttpUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 注册第一页：提交手机号码和密码
 */
public class Register1Activity extends BaseActivity {
	// constants
	private static final int START_REGISTER2_CODE = 1;
	
	// widget
	private EditText mRegisterPhone;
	/**
	 * Read without trimming, unlike the phone, so spaces in the password are kept.
	 */
	private EditText mRegisterPwd;
	private Button mNextBtn;

	// data
	private String mStrPhone;
	/**
	 * Sent in step 1 and passed on to Register2Activity under the "pwd" key.
	 */
	private String mStrPwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register1);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		mRegisterPhone = (EditText) findViewById(R.id.register1_name_edit);
		mRegisterPwd = (EditText) findViewById(R.id.register1_pwd_edit);
		mNextBtn = (Button) findViewById(R.id.register1_next_btn);

	}

	@Override
	public void initDatas() {
	}

	@Override
	public void installListeners() {
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order (phone empty, phone format, password empty), and the first
				// failure shows its toast and stops.
				mStrPhone = mRegisterPhone.getText().toString().trim();
				mStrPwd = mRegisterPwd.getText().toString();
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
				
				if (mStrPwd.equals("")) { // 密码
					UIHelper.showToast(getActivity(), getResources()
							.getString(R.string.notice_pwd_empty));
					return;
				}
				
				// 相关验证完成后提交注册
			    register1();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Register2Activity's RESULT_OK closes this screen as well.
		if(requestCode == START_REGISTER2_CODE && resultCode == RESULT_OK){
			finish();
		}
	}
	
	@Override
	public void processHandlerMessage(Message msg) {
	}

	private void register1() {
		// The progress dialog opened here is closed by removePD in each of the three callbacks.
		UIHelper.addPD(Register1Activity.this, getResources().getString(R.string.notice_register_ing));
		RequestParams params = new RequestParams();
		params.put("steps", 1);
		// This endpoint uses the key mobile_phone, while the password flow uses member_phone.
		// parseLong depends on checkMobile having passed.
		params.put("mobile_phone", Long.parseLong(mStrPhone));
		params.put("password", mStrPwd);
		HttpUtil.post(getActivity(),
				"https://app.example/api1.1/member.php?mod=reg", params,
				new MyJsonHttpResponseHandler() {
					@Override
					public void onDataSuccess(int status, String mod,
							String message, String data, JSONObject obj) {
						UIHelper.removePD();
						// Only status 0 moves on to the second page; any other status reaching
						// this callback just closes the dialog.
						if (status == 0) {
                            Intent intent = new Intent(getActivity(),Register2Activity.class);
                            // The literal keys "phone" and "pwd" must match what Register2Activity
                            // reads.
                            intent.putExtra("phone", mStrPhone);
                            intent.putExtra("pwd", mStrPwd);
                            startActivityForResult(intent, START_REGISTER2_CODE);
						}
					}
					@Override
					public void onDataFailure(int status, String mod,
							String message, String data, JSONObject obj) {
						UIHelper.removePD();
						UIHelper.showToast(getActivity(), message);
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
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
