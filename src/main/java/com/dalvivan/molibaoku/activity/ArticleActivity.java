/*
 * Shows one article's web page in a WebView and lets the user share it through a link fetched from
 * a server. The article bean and a "push" flag arrive in the launching Intent and are saved and
 * restored under the same keys. initDatas builds a LoadStateManager whose listener switches
 * between the WebView and the wait, refresh and no-data views. Before the first load, cookies from
 * the HTTP client's persistent store are copied into the WebView. Each share click creates a fresh
 * ArticleShare, which requests the share link, then opens ArticleShareDialog or reports the error.
 */
package com.dalvivan.molibaoku.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dalvivan.common.base.BaseFragmentActivity;
import com.dalvivan.common.base.BaseStateManager;
import com.dalvivan.molibaoku.App;
import com.dalvivan.molibaoku.LoadStateManager;
import com.dalvivan.molibaoku.LoadStateManager.LoadState;
import com.dalvivan.molibaoku.LoginManager;
import com.dalvivan.molibaoku.MyJsonHttpResponseHandler;
import com.dalvivan.molibaoku.R;
import com.dalvivan.molibaoku.beans.ArticleItemBean;
import com.dalvivan.molibaoku.beans.ArticleShareUrlBean;
import com.dalvivan.molibaoku.data.access.LocalStateDA;
import com.dalvivan.molibaoku.util.Common;
import com.dalvivan.molibaoku.util.JUrl;
import com.dalvivan.molibaoku.util.UIHelper;
import com.dalvivan.molibaoku.util.UmengShare;
import com.dalvivan.molibaoku.views.ArticleShareDialog;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.dalvivan.molibaoku.views.ProgressRefreshView;
import com.dalvivan.molibaoku.widget.TitleBar;
import com.google.gson.Gson;
import com.loopj.android.http.PersistentCookieStore;
import com.shenyuan.project.util.HttpUtil;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * 文章页面
 */
public class ArticleActivity extends BaseFragmentActivity {

	private static final String TAG = ArticleActivity.class.getSimpleName();

	/**
	 * Puts the bean under the "bean" extra, the key that initDatas and onRestoreInstanceState read
	 * back.
	 */
	public static void launch(Activity from, ArticleItemBean bean) {
		Intent it = new Intent(from, ArticleActivity.class);
		it.putExtra("bean", bean);
		from.startActivity(it);
	}

	private TitleBar mTitleBar;

	private ProgressRefreshView mProgressRefresh;

	private ProgressBar mProgressBar;

	private WebView mWebView;

	private View mShareBtn;

	private LoadStateManager mLoadStateManager;

	private ArticleItemBean mBean;

	private boolean mIsFromPush;

	private ArticleShare mArticleShare;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_article);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void initViews() {
		mTitleBar = new TitleBar(getActivity(), true);
		mTitleBar.setBackText("");
		mTitleBar.showBack();
		mTitleBar.setRightButton(R.drawable.nav_share);

		mProgressRefresh = new ProgressRefreshView(getActivity(), true);

		mShareBtn = findViewById(R.id.article_content_share);
		mProgressBar = (ProgressBar) findViewById(R.id.article_content_progress);
		mWebView = (WebView) findViewById(R.id.article_content_webview);
	}

	@Override
	public void initDatas() {
		mBean = (ArticleItemBean) getIntent().getSerializableExtra("bean");
		// The "push" flag changes several paths: a login check here, marking the article read, and
		// going to HomeActivity on back.
		mIsFromPush = getIntent().getBooleanExtra("push", false);
		if (mIsFromPush) {
			if (!LoginManager.getInst().isLogin()) {
				// The login screen opens instead; the article is neither loaded nor marked read.
				finish();
				startActivity(new Intent(this, LoginActivity.class));
				return;
			}
		}

		mLoadStateManager = new LoadStateManager();
		mLoadStateManager
				.setOnStateChangeListener(new BaseStateManager.OnStateChangeListener<LoadStateManager.LoadState>() {

					@Override
					public void OnStateChange(LoadState state, Object obj) {
						// Success hides the whole refresh root, while Failure keeps the root
						// visible with only the refresh button showing, so the retry click in
						// installListeners can be reached.
						switch (state) {
						case Init:
							mWebView.setVisibility(View.INVISIBLE);

							mProgressRefresh.setWaitVisibility(true);
							mProgressRefresh.setRefreshVisibility(false);
							mProgressRefresh.setNoDataTvVisibility(false);

							break;

						case Success:
							mWebView.setVisibility(View.VISIBLE);

							mProgressRefresh.setRootViewVisibility(false);
							break;

						case Failure:
							mWebView.setVisibility(View.INVISIBLE);

							mProgressRefresh.setWaitVisibility(false);
							mProgressRefresh.setRefreshVisibility(true);
							mProgressRefresh.setNoDataTvVisibility(false);

							break;

						case NoData:
							mWebView.setVisibility(View.VISIBLE);

							mProgressRefresh.setWaitVisibility(false);
							mProgressRefresh.setRefreshVisibility(false);
							mProgressRefresh.setNoDataTvVisibility(true);

							break;

						default:
							break;
						}
					}
				});

		initWebView();

		// Success is set before the page loads, so the WebView is shown at once and the top
		// progress bar reports loading. With no network, Failure shows the refresh button, which
		// retries this same branch.
		if (Common.hasNet()) {
			mLoadStateManager.setState(LoadState.Success);
			mWebView.loadUrl(mBean.getLink());
		} else {
			Common.handleHttpFailure(getActivity(), null);
			mLoadStateManager.setState(LoadState.Failure);
		}

		// The read mark uses the prefix plus the article id as its key, and is written only for
		// articles opened from a push.
		if (mIsFromPush) {
			LocalStateDA.getInst(getActivity()).setReadStateRead(
					"item_share_earning_", String.valueOf(mBean.getId()));
		}
	}

	@Override
	public void installListeners() {
		mTitleBar
				.setRightButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Destroying the previous share first dismisses its progress dialog and
						// sets its cancel flag, so a late reply from the old request cannot open a
						// second dialog.
						if (mArticleShare != null) {
							mArticleShare.destroy();
						}
						mArticleShare = new ArticleShare();
						mArticleShare.share(ArticleActivity.this, mBean);
					}
				});

		mTitleBar.setBackOnClickListener(new TitleBar.BackOnClickListener() {
			@Override
			public void onClick() {
				// On the title-bar back, HomeActivity is started only when the page came from a
				// push.
				if (mIsFromPush) {
					startHomeActivity();
				}
			}
		});

		mProgressRefresh.setRefreshOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.hasNet()) {
					mLoadStateManager.setState(LoadState.Success);
					mWebView.loadUrl(mBean.getLink());
				} else {
					Common.handleHttpFailure(getActivity(), null);
					mLoadStateManager.setState(LoadState.Failure);
				}
			}
		});

		mShareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mArticleShare != null) {
					mArticleShare.destroy();
				}
				mArticleShare = new ArticleShare();
				mArticleShare.share(ArticleActivity.this, mBean);
			}
		});
	}

	@Override
	public void processHandlerMessage(Message msg) {
	}

	@Override
	public void onStart() {
		UmengShare.getInstance().checkInit();

		super.onStart();
	}

	@Override
	public void onStop() {
		// Stopping dismisses any pending share dialog and cancels that share, so its reply is
		// ignored while the activity is not visible.
		if (mArticleShare != null) {
			mArticleShare.destroy();
			mArticleShare = null;
		}

		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys match the Intent extras, so onRestoreInstanceState reads the values back the
		// same way initDatas does.
		outState.putSerializable("bean", mBean);
		outState.putBoolean("push", mIsFromPush);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mBean = (ArticleItemBean) savedInstanceState.getSerializable("bean");
		mIsFromPush = savedInstanceState.getBoolean("push", false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		{
			// Cookies from the HTTP client's persistent store are copied into the WebView's cookie
			// manager. When the store is empty, this block is skipped and existing WebView cookies
			// are kept.
			PersistentCookieStore cookieStore = new PersistentCookieStore(
					App.getInst());
			List<Cookie> cookies = cookieStore.getCookies();
			if (!Common.isListEmpty(cookies)) {
				CookieSyncManager.createInstance(getActivity());
				CookieManager cookieManager = CookieManager.getInstance();
				// Existing WebView cookies are cleared first, so after syncing only the stored
				// cookies remain.
				cookieManager.removeAllCookie();
				cookieManager.setAcceptCookie(true);
				for (int i = 0; i < cookies.size(); i++) {
					// Each cookie is written for its own domain. For example, name "sid", value
					// "abc" and domain "x.org" give "sid=abc;domain=x.org", set for "x.org".
					String cookieString = cookies.get(i).getName() + "="
							+ cookies.get(i).getValue() + ";domain="
							+ cookies.get(i).getDomain();
					cookieManager.setCookie(cookies.get(i).getDomain(),
							cookieString);
				}
				CookieSyncManager.getInstance().sync();
			}
		}
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Only http and https URLs are handed to another app through ACTION_VIEW; null or
				// other schemes are dropped.
				if (url == null || !(url.startsWith("http://") || url.startsWith("https://")))
					return;

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading into the same view keeps link navigation inside
				// this WebView.
				view.loadUrl(url);
				return true;
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				int progressVisibility = mProgressBar.getVisibility();
				// At 100 the bar is hidden. At any other value it is shown if it was invisible and
				// set to that value; for example, 40 makes it visible at 40.
				if (newProgress == 100) {
					mProgressBar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == progressVisibility) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
					mProgressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A back key-down is consumed only while the WebView has history. Otherwise false
				// lets the key reach onBackPressed.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_BACK)
						&& mWebView.canGoBack()) {
					mWebView.goBack();
					return true;
				}
				return false;
			}

		});
	}

	private void openShareDialog(ArticleShareUrlBean bean) {
		ArticleShareDialog dialog = new ArticleShareDialog();
		// The dialog gets the URL, image, title and description from the server's share reply, not
		// from the article bean.
		dialog.setData(bean.getUrl(), bean.getLitpic(), bean.getTitle(),
				bean.getDescription());
		dialog.show(getSupportFragmentManager(),
				ArticleShareDialog.class.getSimpleName());
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed runs first, then HomeActivity is started for push launches, so the
		// home screen follows the article.
		super.onBackPressed();

		if (mIsFromPush) {
			startHomeActivity();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are forwarded to the share helper so it can handle results from screens it
		// started.
		UmengShare.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	public void startHomeActivity() {
		Intent intent = new Intent(getActivity(), HomeActivity.class);
		// SINGLE_TOP reuses HomeActivity if it is already on top, instead of stacking another
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		getActivity().startActivity(intent);
	}

	/**
	 * One instance serves one share request. Its dialog and cancel flag belong to that request,
	 * and a new instance starts with the flag false.
	 */
	private class ArticleShare {

		private ProgressDialog pd;

		/**
		 * Set by a user cancel or by destroy. Every response callback checks it before touching
		 * the dialog or showing anything.
		 */
		private boolean isCanceled = false;

		public void share(final BaseFragmentActivity activity,
				final ArticleItemBean bean) {
			String aid = bean.getId();
			// The request URL is built by appending the article id as the "aid" parameter to the
			// share endpoint.
			String url = JUrl.append(
					"http://share.example/api1.1/weixin.php?mod=share",
					"aid", aid);
			if (Common.hasNet()) {
				pd = new ProgressDialog(activity);
				pd.setMessage("正在获取分享链接...");
				pd.show();

				// Cancelling the dialog only raises the flag. The request still completes, but its
				// callbacks then do nothing.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isCanceled = true;
					}
				});

				HttpUtil.getClient().get(url,
						new MyJsonHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								if (!isCanceled) {
									pd.dismiss();

									Common.handleHttpFailure(activity,
											throwable);
								}
							}

							@Override
							public void onDataSuccess(int status, String mod,
									String message, String data,
									JSONObject obj) {
								Log.d(TAG, "HttpUtil onDataSuccess");
								if (!isCanceled) {
									pd.dismiss();

									Gson gson = new Gson();
									// The "data" string is parsed into the share bean. A null bean
									// or an empty URL is reported as a generic HTTP failure, and
									// no dialog opens.
									ArticleShareUrlBean bean = gson
											.fromJson(data,
													ArticleShareUrlBean.class);
									if (bean == null
											|| TextUtils.isEmpty(bean.getUrl())) {
										Common.handleHttpFailure(activity, null);
									} else {

										openShareDialog(bean);
									}
								}
							}

							@Override
							public void onDataFailure(int status, String mod,
									String message, String data,
									JSONObject obj) {
								if (!isCanceled) {
									pd.dismiss();

									// -99: not logged in
									if (status == -99) {
										NotifyLoginDialog dialog = new NotifyLoginDialog();
										dialog.show(activity
												.getSupportFragmentManager(),
												NotifyLoginDialog.class
														.getSimpleName());
									} else {
										// Any other server failure shows the server's own message
										// as a toast.
										UIHelper.showToast(activity, message);
									}
								}
							}
						});
			} else {
				// With no network, no request is made and no progress dialog is created.
				UIHelper.showToast(activity, "网络异常，不能分享");
			}
		}

		public void destroy() {
			// The flag is set only while the dialog is still showing. If it is already gone, the
			// reply has already been handled or the user cancelled, so there is nothing to stop.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				isCanceled = true;
			}
		}
	}
}
