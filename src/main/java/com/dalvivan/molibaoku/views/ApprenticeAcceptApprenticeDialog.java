/*
 * Shows a share dialog with a blank area that dismisses it and five share buttons, each passing
 * the same url, image url, title and content to UmengShare. The caller supplies the data through
 * setData before showing. onActivityCreated then finds the views, wires the listeners and copies
 * the arguments into the fields those listeners read at click time. The dialog dismisses itself
 * whenever it pauses.
 */
package com.dalvivan.molibaoku.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.util.UmengShare;

/**
 * 收徒分享对话框
 * 
 */
public class ApprenticeAcceptApprenticeDialog extends DialogFragment {
	private Activity mContext;
	private View mEmpty, mWeixin, mPyq, mWeibo, mQzone, mQQ;// 取消，分享渠道
	private View mView;// 整体布局
	private String url;
	private String imgUrl;
	private String title;
	private String content;

	/**
	 * 设置分享的数据资源
	 * 
	 * @param url
	 * @param imgUrl
	 * @param title
	 * @param content
	 */
	public void setData(String url, String imgUrl, String title, String content) {
		// Keeping the values in the arguments Bundle lets them survive fragment re-creation.
		// setArguments must run before the fragment is added, and initData reads getArguments()
		// without a null check, so showing the dialog without calling setData fails.
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("imgUrl", imgUrl);
		data.putString("title", title);
		data.putString("content", content);

		setArguments(data);
	}

	@Override
	public void onAttach(Activity activity) {
		// The host Activity is kept as the context for every share call.
		this.mContext = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent theme lets the layout draw its own backdrop.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate( R.layout.dialog_apprentice_accept_apprentice, container);// 加载布局
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 以下是初始化
		initView();
		// This depends on initView having just filled the view fields. initData can run last
		// because the listeners read url and the other fields only when clicked.
		initListener();
		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		this.url = getArguments().getString("url");
		this.imgUrl = getArguments().getString("imgUrl");
		this.title = getArguments().getString("title");
		this.content = getArguments().getString("content");
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		mEmpty = mView.findViewById(R.id.dialog_pic_article_share_empty);
		mWeixin = mView.findViewById(R.id.dialog_pic_article_share_weixin);
		mPyq = mView.findViewById(R.id.dialog_pic_article_share_pyq);
		mWeibo = mView.findViewById(R.id.dialog_pic_article_share_weibo);
		mQzone = mView.findViewById(R.id.dialog_pic_article_share_qzone);
		mQQ = mView.findViewById(R.id.dialog_pic_article_share_qq);
	}

	/**
	 * 初始化监听
	 */
	private void initListener() {
		mEmpty.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		mWeixin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty or null url makes the tap do nothing and leaves the dialog open. The
				// other share buttons check url the same way.
				if(!TextUtils.isEmpty(url)){
					UmengShare.getInstance().shareToWeixin(mContext, url, imgUrl, title, content);	
				}
			}
		});
		mPyq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(url)){
					UmengShare.getInstance().shareToCircle(mContext, url, imgUrl, title, content);
				}
			}
		});
		mWeibo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the Weibo button dismisses the dialog before sharing; the other share
				// buttons leave it showing.
				dismissAllowingStateLoss();
				if(!TextUtils.isEmpty(url)){
					UmengShare.getInstance().shareToWeibo(mContext, url, imgUrl, title, content);
				}
			}
		});
		mQzone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(url)){
					UmengShare.getInstance().shareToQzone(mContext, url, imgUrl, title, content);
				}
			}
		});
		mQQ.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(url)){
					UmengShare.getInstance().shareToQQ(mContext, url, imgUrl, title, content);
				}
			}
		});
	}

	@Override
	public void onPause() {
		// The dialog closes whenever the host pauses. The state-loss variant avoids an exception
		// if the state has already been saved.
		dismissAllowingStateLoss();
		super.onPause();
	}

}
