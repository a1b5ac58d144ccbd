/*
 * Shows a share dialog with a blank area that dismisses it and two buttons that pass the same url,
 * image url, title and content to UmengShare's Weixin and circle methods. The data arrives through
 * setData as fragment arguments. onActivityCreated finds the views, attaches the listeners, then
 * loads the arguments into the fields those listeners read on click. Any pause dismisses it.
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
 * 图文版分享对话框
 * 
 */
public class ArticleShareDialog extends DialogFragment {
	private Activity mContext;
	private View mEmpty, mWeixin, mPyq;// 取消，分享渠道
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
		// The arguments Bundle keeps the values across re-creation. This must be called before the
		// fragment is added, and since initData dereferences getArguments(), calling it is
		// required before showing.
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("imgUrl", imgUrl);
		data.putString("title", title);
		data.putString("content", content);

		setArguments(data);
	}

	@Override
	public void onAttach(Activity activity) {
		this.mContext = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle only takes effect when called before the dialog is created, which is why it
		// sits in onCreate.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate( R.layout.dialog_article_share, container);// 加载布局
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 以下是初始化
		initView();
		// The listeners attach to the views initView has just found. The data fields are filled
		// afterward, which works because they are read only on click.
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
				// An empty or null url ignores the tap and keeps the dialog open; the circle
				// button does the same.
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
	}

	@Override
	public void onPause() {
		// Pausing dismisses the dialog, using the state-loss variant so no exception is thrown
		// after the state has been saved.
		dismissAllowingStateLoss();
		super.onPause();
	}

}
