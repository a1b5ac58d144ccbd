/*
 * Shows a web page whose title and address arrive as the intent extras webview_title and
 * webview_url. The title is applied in initDatas because the title bar exists only after
 * initViews.
 */
package com.dalvivan.molibaoku.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvivan.common.base.BaseActivity;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.widget.TitleBar;

/**
 * 网页：标题和地址来自 webview_title、webview_url
 */
public class WebviewActivity extends BaseActivity {

	private TitleBar mTitleBar;
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_webview);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		mTitleBar = new TitleBar(getActivity(), true);
		mTitleBar.showDefaultBack();
		mWebView = (WebView) findViewById(R.id.webview_webview);
	}

	@Override
	public void initDatas() {
		mTitleBar.setTitle(getIntent().getStringExtra("webview_title"));
		// JavaScript is switched on before loadUrl, so scripts run from the first page onward.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open in this web view rather than in a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra("webview_url"));
	}

	@Override
	public void installListeners() {
	}

	@Override
	public void processHandlerMessage(Message msg) {
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
