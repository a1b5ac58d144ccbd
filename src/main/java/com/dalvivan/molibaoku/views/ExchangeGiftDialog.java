/*
 * Shows a full-screen translucent dialog that asks for a phone number and, on confirm, posts an
 * exchange request for the gift item passed in through setData. setData stores the item in the
 * fragment arguments. onActivityCreated then binds the views, reads the item back and wires the
 * buttons, in that order, because the listeners use the views and the request uses the item. A
 * progress dialog is shown before the post, and every callback removes it. On a success response
 * with status 0, the returned due_money is written into the logged-in user's bean, saved through
 * LoginManager, and the server message is shown.
 */
package com.dalvivan.molibaoku.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoginManager;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.WithDrawCashGiftItemBean;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.UIHelper;
import com.loopj.android.http.RequestParams;
import com.shenyuan.project.util.HttpUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeGiftDialog extends DialogFragment {

	private Activity mContext;
	private View mView;

	private View mEmpty;
	private TextView exchangeNo, exchangeYes;
	private EditText phoneNumEt;
	private WithDrawCashGiftItemBean mBean;
	private String phoneNum;

	/**
	 * Puts the item in the arguments bundle rather than a field, so it survives fragment
	 * re-creation; call this before the dialog is shown, because initData reads it back with
	 * getArguments().
	 */
	public void setData(WithDrawCashGiftItemBean bean) {
		Bundle arg = new Bundle();
		arg.putSerializable("bean", bean);
		setArguments(arg);
	}

	@Override
	public void onAttach(Activity activity) {
		// The HTTP callbacks show toasts with this stored activity instead of getActivity(), since
		// the dialog is already dismissed by the time they run.
		mContext = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent no-title theme lets the layout supply its own backdrop over the whole
		// screen.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.dialog_exchange_gift, container);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
		initListener();

	}

	private void initView() {
		mEmpty = mView.findViewById(R.id.dialog_exchange_gift_empty);
		phoneNumEt = (EditText) mView.findViewById(R.id.phote_num);

		exchangeNo = (TextView) mView
				.findViewById(R.id.exchange_gift_bottom_layout).findViewById(
						R.id.left_no);
		exchangeYes = (TextView) mView
				.findViewById(R.id.exchange_gift_bottom_layout).findViewById(
						R.id.right_yes);

	}

	private void initData() {
		mBean = (WithDrawCashGiftItemBean) getArguments().getSerializable(
				"bean");
	}

	private void initListener() {
		// The empty listener makes the backdrop area clickable, so taps there are consumed and do
		// nothing instead of closing the dialog.
		mEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		exchangeNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExchangeGiftDialog.this.dismissAllowingStateLoss();
			}
		});

		exchangeYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExchangeGiftDialog.this.dismissAllowingStateLoss();
				// The text is read after dismissing; this works because the EditText object is
				// still held in phoneNumEt.
				phoneNum = phoneNumEt.getText().toString();
				verfication2(phoneNum);
			}
		});
	}

	/**
	 * Any pause closes the dialog; state loss is allowed because this may run after the activity
	 * state has been saved.
	 */
	@Override
	public void onPause() {
		dismissAllowingStateLoss();
		super.onPause();
	}

	/**
	 * Builds the step-2 exchange post: type and price go in only when the type is non-empty, and
	 * mobile only when the phone is non-empty, so an empty field sends the request without a
	 * mobile parameter.
	 */
	private void verfication2(String phone) {
		UIHelper.addPD(getActivity(),
				getResources().getString(R.string.notice_wait));
		String strUrl = "http://api.example/api1.1/goods.php?mod=exchange&steps=2";
		RequestParams params = new RequestParams();
		// Type and price are sent only together.
		if (!TextUtils.isEmpty(mBean.getType())) {
			params.put("type", mBean.getType());
			params.put("price", mBean.getPrice());
		}
		if (!TextUtils.isEmpty(phone)) {
			params.put("mobile", phone);
		}
		HttpUtil.post(getActivity(), strUrl, params,
				new MyJsonHttpResponseHandler() {

					@Override
					public void onDataSuccess(int statusCode, String mod,
							String msg, String data, JSONObject response) {
						UIHelper.removePD();
						// Only status 0 updates the balance and shows the message; any other
						// status just drops the progress dialog. If data lacks due_money, the
						// exception is printed and the toast is still shown.
						if (statusCode == 0) {
							try {
								JSONObject object = new JSONObject(data);
								App.getInst()
										.getLoginBean()
										.setDue_money(
												object.getString("due_money"));
								LoginManager.getInst().saveUserInfo(
										App.getInst().getLoginBean());

							} catch (JSONException e) {
								e.printStackTrace();
							}
							UIHelper.showToast(mContext, msg);

						}
					}

					@Override
					public void onDataFailure(int statusCode, String mod,
							String msg, String data, JSONObject response) {
						UIHelper.removePD();
						UIHelper.showToast(mContext, msg);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						UIHelper.removePD();
						Common.handleHttpFailure(mContext, throwable);
					}
				});
	}

}
