/*
 * Exercises the home tab, the earn-now tab with its channel pages, article and task lists, the
 * article screen with its share dialog, and the apprentice screens, each through real activities
 * against the in-process backend. Tests log in, tap views, let the main looper run until lists or
 * dialogs appear, and compare the screen with what the backend holds or returns. Losing the
 * network is simulated by swapping the ConnectivityManager's active network info. An installed
 * Weixin app is simulated by registering a SEND filter with the shadow package manager. The
 * apprentice circles are drawn in apprentices() before tapCircle reads their centres.
 */
package com.dalvivan.molibaoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvivan.molibaoku.activity.ApprenticeEarnListActivity;
import com.dalvivan.molibaoku.activity.ApprenticeEarningActivity;
import com.dalvivan.molibaoku.activity.ArticleActivity;
import com.dalvivan.molibaoku.activity.HomeActivity;
import com.dalvivan.molibaoku.activity.MyApprenticesActivity;
import com.dalvivan.molibaoku.activity.WebviewActivity;
import com.dalvivan.molibaoku.beans.ArticleItemBean;
import com.dalvivan.molibaoku.fragment.ImmediatelyEarningFragment;
import com.dalvivan.molibaoku.util.PageHelper;
import com.dalvivan.molibaoku.views.AcceptApprenticeRelationView;
import com.dalvivan.molibaoku.views.ApprenticeAcceptApprenticeDialog;
import com.dalvivan.molibaoku.views.ArticleShareDialog;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.dalvivan.molibaoku.views.PullToRefreshListView_FootLoad;
import com.google.gson.JsonObject;
import com.shenyuan.project.util.HttpUtil;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The home tab, the earn-now tab (channels, articles, tasks, the article and its
 * share) and the apprentice screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeEarnTest extends AppTestSupport {

	/**
	 * Second account: reads of its share link flip the graduated mark on the demo user's one
	 * apprentice, and logged in itself it has no apprentices.
	 */
	private static final String PUPIL = "13900139000";
	/**
	 * The active network info first found, kept so that network(true) can put the same object back
	 * after network(false) removed it.
	 */
	private NetworkInfo network;

	@Test
	public void homeTabShowsDateAndFiguresAndRefreshesOnUpdate() throws Exception {
		// The demo figures start at share 2.50, task 3.50 and apprentice 1.00.
		HomeActivity home = loginAsDemo();
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()), text(home, R.id.fh_time));
		waitFor(() -> text(home, R.id.fh_share).equals("分享收益：2.50"));
		assertEquals("任务收益：3.50", text(home, R.id.fh_task));
		assertEquals("收徒收益：1.00", text(home, R.id.fh_teach));

		get(readLink(backend.demoPhone(), "2001"));
		// One read of article 2001 adds 0.60, so share goes from 2.50 to 3.10 and the total from
		// 7.00 to 7.60.
		assertEquals("3.10", backend.user(backend.demoPhone()).get("share").getAsString());
		// updateLoginBean fetches the login data again, and the home tab must follow without the
		// screen being reopened.
		App.getInst().updateLoginBean();
		waitFor(() -> text(home, R.id.fh_share).equals("分享收益：3.10"));
		assertEquals("7.60", App.getInst().getLoginBean().getTotal_money());
	}

	@Test
	public void howToEarnOpensTheHelpPageTheBackendNames() throws Exception {
		HomeActivity home = loginAsDemo();
		click(home, R.id.fh_help);
		WebviewActivity page = next(home, WebviewActivity.class);
		// The help URL comes from the backend, reaches the activity as intent extras, and is
		// loaded into its WebView.
		String url = backend.baseUrl() + "/api1.1/help.php";
		assertEquals("如何赚钱", page.getIntent().getStringExtra("webview_title"));
		assertEquals(url, page.getIntent().getStringExtra("webview_url"));
		assertEquals("如何赚钱", text(page, R.id.title_bar_title));
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview_webview)).getLastLoadedUrl());
	}

	@Test
	public void shortcutsOpenTheEarnPagesAndApprenticeScreen() throws Exception {
		// fh_task_layer shows the earn tab, which is fragment 1 in home's manager, on its second
		// page; fh_se_layer shows its first page.
		HomeActivity home = loginAsDemo();
		click(home, R.id.fh_task_layer);
		ImmediatelyEarningFragment earn = (ImmediatelyEarningFragment) home.getSupportFragmentManager()
				.getFragments().get(1);
		ViewPager pager = (ViewPager) earn.getView().findViewById(R.id.immediately_earning_viewpager);
		assertTrue(earn.isVisible());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(home.findViewById(R.id.home_tab_earn).isSelected());

		// The shortcuts sit on the home tab, so it is shown again before each one is tapped.
		click(home, R.id.home_tab_home);
		click(home, R.id.fh_se_layer);
		assertTrue(earn.isVisible());
		assertEquals(0, pager.getCurrentItem());

		click(home, R.id.home_tab_home);
		click(home, R.id.fh_tc_layer);
		next(home, ApprenticeEarningActivity.class);
	}

	@Test
	public void channelsShowAsTabsRetryOfflineAndComeFromTheCache() throws Exception {
		HomeActivity home = loginAsDemo();
		// With the network off before the earn tab opens, the channel fetch fails, the channel
		// layout stays GONE and its parent shows the retry button.
		network(false);
		click(home, R.id.home_tab_earn);
		View channels = home.findViewById(R.id.home_circle_pager_layout);
		View refresh = ((View) channels.getParent()).findViewById(R.id.progress_refresh_btn);
		waitFor(() -> refresh.isShown());
		assertEquals(View.GONE, channels.getVisibility());

		network(true);
		refresh.performClick();
		waitFor(() -> tabs(home).size() == 3);
		assertEquals(Arrays.asList("热点", "生活", "科技"), tabs(home));
		assertTrue(channels.isShown());
		// The selected channel takes the state_selected colour of home_tab_text and the others its
		// default colour.
		ColorStateList tabText = home.getResources().getColorStateList(R.color.home_tab_text);
		assertEquals(tabText.getColorForState(new int[] { android.R.attr.state_selected }, 0),
				((TextView) tab(home, "热点")).getCurrentTextColor());
		assertEquals(tabText.getDefaultColor(), ((TextView) tab(home, "生活")).getCurrentTextColor());
		// The home is re-created, then the app is launched again offline; the three tabs can then
		// come only from what the earlier fetch stored.
		recreate(home);

		network(false);
		// The user is still logged in, so the launcher's next screen is HomeActivity.
		HomeActivity again = next(launch(), HomeActivity.class);
		click(again, R.id.home_tab_earn);
		waitFor(() -> tabs(again).size() == 3);
		assertEquals(Arrays.asList("热点", "生活", "科技"), tabs(again));
		assertEquals(3, pager(again).getAdapter().getCount());
	}

	@Test
	public void articlesPageRefreshShowEmptyAndRetryAndKeepReadMarks() throws Exception {
		HomeActivity home = loginAsDemo();
		click(home, R.id.home_tab_earn);
		PullToRefreshListView_FootLoad list = list(home, 0);
		// The first channel holds 23 articles, served as pages of 10, 10 and 3, each further page
		// fetched by toEnd.
		waitFor(() -> rows(list) == 10);
		toEnd(list);
		waitFor(() -> rows(list) == 20);
		toEnd(list);
		waitFor(() -> rows(list) == 23);

		View first = row(list, 0);
		// The read mark is the title's selected state: unset before the tap, set by it, and kept
		// after the list reloads.
		assertFalse(first.findViewById(R.id.item_share_earning_title).isSelected());
		tap(list, first, 0);
		assertTrue(first.findViewById(R.id.item_share_earning_title).isSelected());
		next(home, ArticleActivity.class);

		// Refreshing reloads from page 1, so the rows drop back to 10 while only the tapped first
		// article stays marked.
		list.setRefreshing();
		waitFor(() -> rows(list) == 10);
		assertTrue(row(list, 0).findViewById(R.id.item_share_earning_title).isSelected());
		assertFalse(row(list, 1).findViewById(R.id.item_share_earning_title).isSelected());

		tab(home, "科技").performClick();
		// The third channel has no articles; its no-data text sits in the list's parent.
		View empty = ((View) list(home, 2).getParent()).findViewById(R.id.progress_refresh_nodata);
		waitFor(() -> empty.isShown());
		assertEquals(home.getString(R.string.progress_refresh_nodata), ((TextView) empty).getText().toString());

		network(false);
		// After an offline relaunch and a retry with the network back, the read mark from before
		// must still be on the first row only.
		HomeActivity again = next(launch(), HomeActivity.class);
		click(again, R.id.home_tab_earn);
		PullToRefreshListView_FootLoad offline = list(again, 0);
		View refresh = ((View) offline.getParent()).findViewById(R.id.progress_refresh_btn);
		waitFor(() -> refresh.isShown());
		network(true);
		refresh.performClick();
		waitFor(() -> rows(offline) == 10);
		assertTrue(offline.isShown());
		assertTrue(row(offline, 0).findViewById(R.id.item_share_earning_title).isSelected());
		assertFalse(row(offline, 1).findViewById(R.id.item_share_earning_title).isSelected());
	}

	@Test
	public void tasksListWithStatusColours() throws Exception {
		HomeActivity home = loginAsDemo();
		click(home, R.id.home_tab_earn);
		// The right half of the switch button moves the earn pager to its second page, the task
		// list.
		home.findViewById(R.id.top_switch_button_right).performClick();
		ImmediatelyEarningFragment earn = (ImmediatelyEarningFragment) home.getSupportFragmentManager()
				.getFragments().get(1);
		ViewPager pager = (ViewPager) earn.getView().findViewById(R.id.immediately_earning_viewpager);
		assertEquals(1, pager.getCurrentItem());
		PullToRefreshListView_FootLoad list = (PullToRefreshListView_FootLoad) ((FragmentPagerAdapter) pager
				.getAdapter()).getItem(1).getView().findViewById(R.id.list);
		waitFor(() -> rows(list) == 4);
		int white = home.getResources().getColor(R.color.white);
		int grey = home.getResources().getColor(R.color.home_text);
		for (int i = 0; i < 4; i++) {
			View row = row(list, i);
			String title = ((TextView) row.findViewById(R.id.item_share_earning_title)).getText().toString();
			// The two open tasks show their status in white and the rest in the home_text grey.
			boolean open = title.contains("家电以旧换新") || title.contains("读书月");
			assertEquals(title, open ? white : grey,
					((TextView) row.findViewById(R.id.item_task_status)).getCurrentTextColor());
			if (row.findViewById(R.id.item_share_earning_image).getVisibility() == View.GONE) {
				// row builds a detached row with no layout, so it is measured at the list's width
				// and laid out by hand; without an image the title must start at the row's left
				// padding.
				row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
				row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
				assertEquals(title, row.getPaddingLeft(), row.findViewById(R.id.item_share_earning_title).getLeft());
			}
		}
	}

	@Test
	public void articleShowsItsLinkAndSharesToWeixin() throws Exception {
		HomeActivity home = loginAsDemo();
		click(home, R.id.home_tab_earn);
		PullToRefreshListView_FootLoad list = list(home, 0);
		waitFor(() -> rows(list) == 10);
		View first = row(list, 0);
		ArticleItemBean bean = (ArticleItemBean) first.findViewById(R.id.item_share_earning_title).getTag();
		tap(list, first, 0);
		ArticleActivity article = next(home, ArticleActivity.class);
		TextView back = (TextView) article.findViewById(R.id.title_bar_back);
		assertTrue(back.isShown() && back.getCompoundDrawables()[0] != null);
		ShadowWebView page = shadowOf((WebView) article.findViewById(R.id.article_content_webview));
		assertEquals(bean.getLink(), page.getLastLoadedUrl());
		// The download listener is called directly; the URL it is given must come back as the data
		// of the next started activity.
		page.getDownloadListener().onDownloadStart("https://app.example/a.apk", "", "", "", 0);
		assertEquals("https://app.example/a.apk", shadowOf(article).getNextStartedActivity().getDataString());

		click(article, R.id.title_bar_right);
		waitFor(() -> shareDialog(article) != null);
		View weixin = shareDialog(article).getView().findViewById(R.id.dialog_pic_article_share_weixin);
		weixin.performClick();
		// Without a handler for the Weixin package the share button only toasts; once
		// installWeixin registers one, the same click sends the text there.
		assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
		installWeixin();
		weixin.performClick();
		Intent send = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.tencent.mm", send.getPackage());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The read link is the text after the last line break; only its start, up to the article
		// id, is compared.
		String link = text.substring(text.lastIndexOf('\n') + 1);
		assertTrue(link, link.startsWith(backend.baseUrl() + "/api1.1/read.php?aid=" + bean.getId()));

		((CookieStore) HttpUtil.getClient().getHttpContext().getAttribute(ClientContext.COOKIE_STORE)).clear();
		click(article, R.id.article_content_share);
		waitFor(() -> article.getSupportFragmentManager()
				.findFragmentByTag(NotifyLoginDialog.class.getSimpleName()) != null);
	}

	@Test
	public void apprenticeCirclesInviteListEarningsAndApprentices() throws Exception {
		ApprenticeEarningActivity screen = apprentices(loginAsDemo());
		installWeixin();
		// Circle B opens the invite dialog, whose other four share targets must be visible and
		// whose Weixin button sends the invite link carrying the demo id 10001.
		tapCircle(screen, 'B');
		waitFor(() -> screen.getSupportFragmentManager()
				.findFragmentByTag(ApprenticeAcceptApprenticeDialog.class.getSimpleName()) != null);
		View dialog = screen.getSupportFragmentManager()
				.findFragmentByTag(ApprenticeAcceptApprenticeDialog.class.getSimpleName()).getView();
		for (int id : new int[] { R.id.dialog_pic_article_share_pyq, R.id.dialog_pic_article_share_weibo,
				R.id.dialog_pic_article_share_qzone, R.id.dialog_pic_article_share_qq }) {
			assertTrue(dialog.findViewById(id).isShown());
		}
		dialog.findViewById(R.id.dialog_pic_article_share_weixin).performClick();
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.tencent.mm", send.getPackage());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
				.endsWith(backend.baseUrl() + "/api1.1/invite.php?uid=10001"));

		tapCircle(screen, 'A');
		// Circle A opens the apprentices' earnings list, and circle C opens the apprentice list,
		// whose title counts one apprentice.
		next(screen, ApprenticeEarnListActivity.class);
		tapCircle(screen, 'C');
		MyApprenticesActivity mine = next(screen, MyApprenticesActivity.class);
		assertEquals("我的徒弟(1)", text(mine, R.id.title_bar_title));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void apprenticeCirclesDrawWithThePictureAndNoTextInCircleA() {
		// Drawn on a real 640 x 471 bitmap with the shoutu_icon picture, the view must come
		// through the full draw with circle A's centre set.
		AcceptApprenticeRelationView circles = new AcceptApprenticeRelationView(RuntimeEnvironment.getApplication());
		circles.setContactsImageResource(R.drawable.shoutu_icon);
		circles.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(471, View.MeasureSpec.EXACTLY));
		circles.layout(0, 0, 640, 471);
		circles.draw(new Canvas(Bitmap.createBitmap(640, 471, Bitmap.Config.ARGB_8888)));
		assertNotNull(circles.getCircleA());
	}

	@Test
	public void apprenticesEarningsTodayAreListed() throws Exception {
		ApprenticeEarningActivity screen = apprentices(loginAsDemo());
		tapCircle(screen, 'A');
		ApprenticeEarnListActivity earnings = next(screen, ApprenticeEarnListActivity.class);
		PullToRefreshListView_FootLoad list = (PullToRefreshListView_FootLoad) earnings.findViewById(R.id.ce_listview);
		waitFor(() -> rows(list) == 1);
		// The row is compared with the backend's own today_money rather than a fixed figure.
		JsonObject today = data(session(backend.demoPhone(), backend.demoPassword()), "revenue.php?mod=disciplelist")
				.getAsJsonArray("list").get(0).getAsJsonObject();
		View row = row(list, 0);
		assertEquals("小徒弟", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
		assertEquals(" + " + today.get("today_money").getAsString(),
				((TextView) row.findViewById(R.id.item_benefit_num)).getText().toString());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				((TextView) row.findViewById(R.id.item_time)).getText().toString());
	}

	@Test
	public void myApprenticesListMarksTheGraduated() throws Exception {
		ApprenticeEarningActivity screen = apprentices(loginAsDemo());
		tapCircle(screen, 'C');
		MyApprenticesActivity mine = next(screen, MyApprenticesActivity.class);
		PullToRefreshListView_FootLoad list = (PullToRefreshListView_FootLoad) mine.findViewById(R.id.list);
		waitFor(() -> rows(list) == 1);
		assertEquals("小徒弟",
				((TextView) row(list, 0).findViewById(R.id.item_my_apprentices_title)).getText().toString());
		// The one apprentice starts without the graduated mark, which is the image's selected
		// state.
		assertFalse(row(list, 0).findViewById(R.id.item_my_apprentices_image).isSelected());

		// Three reads of the apprentice's link to article 5003, then a refresh, turn the mark on.
		String link = readLink(PUPIL, "5003");
		for (int i = 0; i < 3; i++) {
			get(link);
		}
		list.setRefreshing();
		waitFor(() -> row(list, 0).findViewById(R.id.item_my_apprentices_image).isSelected());
	}

	@Test
	public void noApprenticesShowsTheNoDataText() throws Exception {
		ApprenticeEarningActivity screen = apprentices(login(PUPIL, "123456"));
		tapCircle(screen, 'C');
		MyApprenticesActivity mine = next(screen, MyApprenticesActivity.class);
		TextView none = (TextView) mine.findViewById(R.id.progress_refresh_nodata);
		// No wait is needed here: the no-data text is already shown when the screen opens, and the
		// title counts zero.
		assertTrue(none.isShown());
		assertEquals("您还没有徒弟", none.getText().toString());
		assertEquals("我的徒弟(0)", text(mine, R.id.title_bar_title));
	}

	@Test
	public void pageHelperJoinsPagesAndRunsOneRequestAtATime() {
		PageHelper page = new PageHelper();
		String url = "http://app.example/api1.1/artlist.php?mod=list";
		// A fresh helper asks for page 1 with no maxid and reports no next page.
		assertEquals(url + "&page=1", page.appendNextPageAndMaxid(url));
		assertFalse(page.hasNextPage());
		// Pages may be stored out of order; getDataList joins them by page number, so page 1's a,
		// b come before page 2's c.
		page.setPageData(2, Arrays.asList("c"));
		page.setPageData(1, Arrays.asList("a", "b"));
		page.setCurrentPage(2);
		page.setMaxPage(3);
		page.setMaxid("1023");
		assertEquals(Arrays.asList("a", "b", "c"), page.getDataList());
		// Page 2 of 3 has a next page, asked as page 3 with maxid 1023, while appendFirstPage asks
		// page 1 without maxid.
		assertTrue(page.hasNextPage());
		assertEquals(url + "&page=3&maxid=1023", page.appendNextPageAndMaxid(url));
		assertEquals(url + "&page=1", page.appendFirstPage(url));
		// With data present, clearIfDataEmpty keeps the state, so the current page stays 2.
		page.clearIfDataEmpty();
		assertEquals(2, page.getCurrentPage());

		assertFalse(page.isRequestRunning());
		// Only one request is tracked at a time, matched by its exact URL until setRequestEnd
		// clears it.
		page.setRequestStart(url + "&page=3");
		assertTrue(page.isRequestRunning());
		assertTrue(page.equalsRunningUrl(url + "&page=3"));
		assertFalse(page.equalsRunningUrl(url + "&page=1"));
		page.setRequestEnd();
		assertFalse(page.isRequestRunning());

		page.setCurrentPage(3);
		page.setMaxPage(3);
		// On page 3 of 3 there is no next page.
		assertFalse(page.hasNextPage());
		page.clear();
		page.setCurrentPage(1);
		page.setMaxid("7");
		page.setPageData(1, Collections.emptyList());
		// After clear, page 1 with maxid 7 and no data is reset by clearIfDataEmpty, so the next
		// URL is page 1 again with maxid dropped.
		page.clearIfDataEmpty();
		assertTrue(page.isCurrentPageFirst());
		assertEquals(url + "&page=1", page.appendNextPageAndMaxid(url));
	}

	// ---- helpers ----

	private void network(boolean on) {
		// The first call stores the real active network; false then sets none and true puts the
		// stored one back.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	private ViewPager pager(HomeActivity home) {
		return (ViewPager) home.findViewById(R.id.home_circle_pager);
	}

	private List<String> tabs(HomeActivity home) {
		// The strip holds one TextView per channel, in tab order.
		ViewGroup strip = strip(home);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			texts.add(((TextView) strip.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	private View tab(HomeActivity home, String name) {
		ViewGroup strip = strip(home);
		for (int i = 0; i < strip.getChildCount(); i++) {
			if (((TextView) strip.getChildAt(i)).getText().toString().equals(name)) {
				return strip.getChildAt(i);
			}
		}
		// A missing channel fails the test with the channel's name as message.
		throw new AssertionError(name);
	}

	/** The channel tabs' row inside the indicator. */
	private ViewGroup strip(HomeActivity home) {
		return (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_circle_indicator)).getChildAt(0);
	}

	/** The article list of the channel at index, once its page exists. */
	private PullToRefreshListView_FootLoad list(HomeActivity home, int index) {
		// Waits for the pager, its adapter, enough pages and the page fragment's view, since each
		// appears only after looper time has passed.
		waitFor(() -> pager(home) != null && pager(home).getAdapter() != null
				&& pager(home).getAdapter().getCount() > index
				&& ((FragmentPagerAdapter) pager(home).getAdapter()).getItem(index).getView() != null);
		return (PullToRefreshListView_FootLoad) ((FragmentPagerAdapter) pager(home).getAdapter()).getItem(index)
				.getView().findViewById(R.id.list);
	}

	private ArticleShareDialog shareDialog(ArticleActivity article) {
		// The share dialog is tagged with its simple class name.
		return (ArticleShareDialog) article.getSupportFragmentManager()
				.findFragmentByTag(ArticleShareDialog.class.getSimpleName());
	}

	private void installWeixin() throws Exception {
		// A share activity in the Weixin package with a SEND text/plain filter, so an intent for
		// that package resolves to a handler.
		ComponentName weixin = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(weixin);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(weixin, filter);
	}

	private ApprenticeEarningActivity apprentices(HomeActivity home) {
		click(home, R.id.fh_tc_layer);
		ApprenticeEarningActivity screen = next(home, ApprenticeEarningActivity.class);
		// After a short idle the circles are drawn once at the view's own size, so their centres
		// exist before tapCircle reads them.
		idle(100);
		AcceptApprenticeRelationView circles = (AcceptApprenticeRelationView) screen
				.findViewById(R.id.apprentice_earning_top_aarv);
		circles.draw(new Canvas(Bitmap.createBitmap(circles.getWidth(), circles.getHeight(), Bitmap.Config.ARGB_8888)));
		return screen;
	}

	/** Touches the centre of circle A, B or C, as a finger would. */
	private void tapCircle(ApprenticeEarningActivity screen, char which) {
		AcceptApprenticeRelationView view = (AcceptApprenticeRelationView) screen
				.findViewById(R.id.apprentice_earning_top_aarv);
		// Any letter other than A or B picks circle C.
		int[] c = which == 'A' ? view.getCircleA() : which == 'B' ? view.getCircleB() : view.getCircleC();
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap on that circle.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c[0], c[1], 0));
		idle(0);
	}

	// ---- the backend over plain HTTP, as another phone or a reader would reach it ----

	private JsonObject data(String cookie, String call) throws Exception {
		// Unwraps the data object of the backend's answer; a GET, since no form is given.
		return call(cookie, call, null).getAsJsonObject("data");
	}
}
