/*
 * Drives the exchange tab and the My tab through the real screens against the in-process backend,
 * while money is moved at the backend over plain HTTP the way the user and the user's friends
 * would move it. Each test either logs in at once or first changes backend state and then logs in.
 * It then opens a tab with exchangeTab, myTab or gifts and waits for the page the exchange center
 * holds as a child fragment. Finally it checks texts, dialogs and the backend's own record of the
 * balance. Dialogs are reached by fragment tag through dialogView, or as the latest AlertDialog
 * through waitForAlert.
 */
package com.dalvivan.molibaoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvivan.molibaoku.activity.AboutActivity;
import com.dalvivan.molibaoku.activity.CheckEarnActivity;
import com.dalvivan.molibaoku.activity.ExchangeRecordActivity;
import com.dalvivan.molibaoku.activity.HomeActivity;
import com.dalvivan.molibaoku.activity.IdVerificationActivity;
import com.dalvivan.molibaoku.beans.WithDrawCashGiftItemBean;
import com.dalvivan.molibaoku.data.access.LocalStateDA;
import com.dalvivan.molibaoku.fragment.ExchangeCash2Fragment;
import com.dalvivan.molibaoku.fragment.ExchangeCashCenterFragment;
import com.dalvivan.molibaoku.fragment.ExchangeGiftFragment;
import com.dalvivan.molibaoku.fragment.MyWeiJuFragment;
import com.dalvivan.molibaoku.views.PullToRefreshListView_FootLoad;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URLEncoder;

/**
 * The exchange tab (cash, gifts, records) and the My tab's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeMyTest extends AppTestSupport {

	/**
	 * Second account, used where a user with no exchange records is needed; it logs in with the
	 * same fixed password that readLink's sessions use.
	 */
	private static final String APPRENTICE = "13900139000";

	@Test
	public void cashTabShowsBalanceTipsAndWithdrawsAtTenYuan() throws Exception {
		// The demo balance starts at 7.00, under the ten-yuan line, so the button shows the
		// refusal text until three 1.00 reads raise it to exactly 10.00.
		HomeActivity home = loginAsDemo();
		View cash = page(exchangeTab(home), ExchangeCash2Fragment.class).getView();
		TextView button = (TextView) cash.findViewById(R.id.exchange_cash_now_btn);
		// The tips are filled in after the page shows, so their layout must have a child before
		// any of its text is read.
		waitFor(() -> ((ViewGroup) cash.findViewById(R.id.article_content_content_layout)).getChildCount() > 0);
		assertEquals("¥7.00", text(cash, R.id.my_remainder));
		assertEquals("达到10元才可以兑换现金", button.getText().toString());
		assertTrue(texts(cash.findViewById(R.id.article_content_content_layout)).contains("每次提现全部余额"));

		// These changes happen only at the backend; the open page sees them only once the home
		// activity has gone through pause, stop and resume in comeBack.
		earnByReads(3);
		// Verifying first keeps the click below from opening the ID-check hint, which the next
		// test walks through.
		verifyDemo();
		comeBack(home);
		waitFor(() -> "¥10.00".equals(text(cash, R.id.my_remainder)));
		assertEquals("兑换现金", button.getText().toString());

		// The alert title is the success text; the withdrawal takes the whole balance, so
		// due_money falls from 10.00 to 0.00 at the backend and then on screen.
		button.performClick();
		assertEquals("提现成功", shadowOf(waitForAlert()).getTitle().toString());
		assertEquals("0.00", backend.user(backend.demoPhone()).get("due_money").getAsString());
		waitFor(() -> "¥0.00".equals(text(cash, R.id.my_remainder)));
	}

	@Test
	public void tenYuanRuleCountsWholeYuan() {
		// Built without attaching, since ifCanExchange works on its string alone: 9.99 is refused,
		// 10 and 10.50 pass, and text that is no number is refused without an exception.
		ExchangeCash2Fragment cash = new ExchangeCash2Fragment();
		assertFalse(cash.ifCanExchange("9.99"));
		assertTrue(cash.ifCanExchange("10"));
		assertTrue(cash.ifCanExchange("10.50"));
		assertFalse(cash.ifCanExchange("十元"));
	}

	@Test
	public void withdrawUnverifiedLeadsToIdCheckThenBelowTenShowsCashDialog() throws Exception {
		HomeActivity home = loginAsDemo();
		ExchangeCash2Fragment cash = page(exchangeTab(home), ExchangeCash2Fragment.class);
		// The cash page's dialogs go to the fragment manager the page itself belongs to and are
		// tagged with short class names, so that manager is kept for the lookups.
		FragmentManager fm = cash.getFragmentManager();
		click(cash.getView(), R.id.exchange_cash_now_btn);
		View hint = dialogView(fm, "ExchangeHintDialog");
		assertEquals("去验证", text(hint, R.id.right_yes));
		click(hint, R.id.right_yes);

		// next only opens the verification screen; the later button click reaches the cash dialog
		// because the backend now has the user verified.
		next(home, IdVerificationActivity.class);
		verifyDemo();
		comeBack(home);

		click(cash.getView(), R.id.exchange_cash_now_btn);
		assertNotNull(dialogView(fm, "ExchangeCashDialog"));
		// Opening the cash dialog alone leaves the backend balance at 7.00.
		assertEquals("7.00", backend.user(backend.demoPhone()).get("due_money").getAsString());
	}

	@Test
	public void giftTapThenPhoneExchangesAndLowersBalance() throws Exception {
		// Money is moved before login, so the gift list's first load already meets a verified user
		// holding 10.00. The 10-yuan phone-bill gift at row 0 then takes all of it, both in the
		// app's login bean and at the backend.
		earnByReads(3);
		verifyDemo();
		ExchangeGiftFragment gifts = gifts(loginAsDemo());
		PullToRefreshListView_FootLoad list = list(gifts.getView(), R.id.list_record);
		// The gift list loads asynchronously; four items is its full size for this backend.
		waitFor(() -> rows(list) == 4);
		assertEquals("手机话费10元", text(row(list, 0), R.id.gift_name));

		tap(list, row(list, 0), 0);
		View dialog = dialogView(gifts.getFragmentManager(), "ExchangeGiftDialog");
		((TextView) dialog.findViewById(R.id.phote_num)).setText("13700137000");
		click(dialog, R.id.right_yes);
		waitForToast("兑换成功");
		assertEquals("0.00", App.getInst().getLoginBean().getDue_money());
		assertEquals("0.00", backend.user(backend.demoPhone()).get("due_money").getAsString());
	}

	@Test
	public void giftRefusedUnverifiedThenForLowBalance() throws Exception {
		ExchangeGiftFragment gifts = gifts(loginAsDemo());
		PullToRefreshListView_FootLoad list = list(gifts.getView(), R.id.list_record);
		waitFor(() -> rows(list) == 4);

		// An item with a type but no price is asked for all the same.
		View noPrice = row(list, 0);
		// The row's gift_name tag is replaced by an item with an empty price before the tap, which
		// must still end at the verify hint.
		noPrice.findViewById(R.id.gift_name).setTag(new Gson().fromJson(
				"{name: '话费', type: '1', price: '', link: 'article.php?aid=2001'}", WithDrawCashGiftItemBean.class));
		tap(list, noPrice, 0);
		// The gift page puts its dialogs in its own child fragment manager under full class names,
		// unlike the cash page.
		assertEquals("去验证", text(dialogView(gifts.getChildFragmentManager(),
				"com.dalvivan.molibaoku.views.ExchangeHintDialog"), R.id.right_yes));
		verifyDemo();
		tap(list, row(list, 0), 0);
		// Once the user is verified, the same row leads to the button-less low-balance hint, whose
		// text quotes the 7.00 balance; the backend balance is not touched.
		View low = dialogView(gifts.getChildFragmentManager(), "com.dalvivan.molibaoku.views.ExchangeHintNoButtonDialog");
		assertTrue(text(low, R.id.exchange_text_hint).contains("7.00"));
		assertEquals("7.00", backend.user(backend.demoPhone()).get("due_money").getAsString());
	}

	@Test
	public void recordsShowWithdrawalsAndGiftsInTheirStyles() throws Exception {
		// Thirteen reads lift 7.00 to 20.00. The exchange posted straight to the backend takes
		// 10.00 and the withdrawal through the screen takes the other 10.00. The failed 5.00
		// withdrawal is not made here, so it is among the backend's starting records.
		earnByReads(13);
		verifyDemo();
		post(session(backend.demoPhone(), backend.demoPassword()), "goods.php?mod=exchange",
				"steps=2&type=1&price=10&mobile=13700137000");
		HomeActivity home = loginAsDemo();
		ExchangeCashCenterFragment center = exchangeTab(home);
		View cash = page(center, ExchangeCash2Fragment.class).getView();
		waitFor(() -> "兑换现金".equals(text(cash, R.id.exchange_cash_now_btn)));
		click(cash, R.id.exchange_cash_now_btn);
		// The success alert is dismissed before the records button in the center's title bar is
		// tapped.
		waitForAlert().dismiss();

		click(center.getView(), R.id.top_right_img);
		ExchangeRecordActivity records = next(home, ExchangeRecordActivity.class);
		PullToRefreshListView_FootLoad list = list(records.getWindow().getDecorView(), R.id.list_record);
		// The withdrawal made last is listed first, then the gift exchange, then the failed
		// withdrawal.
		waitFor(() -> rows(list) == 3);
		String[][] expected = { { "提现到微信", "-10.00元", "提现成功" }, { "兑换:手机话费10元", "-10.00元", "兑换成功" },
				{ "提现到微信", "-5.00元", "提现失败" } };
		// Both successes share one colour and the failure has its own, read from resources so the
		// comparison matches what the adapter sets.
		int[] colours = { R.color.exchange_cash_success_text, R.color.exchange_cash_success_text,
				R.color.exchange_cash_faild_text };
		for (int i = 0; i < 3; i++) {
			View row = row(list, i);
			assertEquals(expected[i][0], text(row, R.id.exchange_record_des));
			assertEquals(expected[i][1], text(row, R.id.exchange_sum));
			assertEquals(expected[i][2], text(row, R.id.exchange_result));
			assertEquals(records.getResources().getColor(colours[i]),
					((TextView) row.findViewById(R.id.exchange_result)).getCurrentTextColor());
		}
	}

	@Test
	public void recordsOfUserWithoutAnyShowNoDataText() throws Exception {
		// This account has no records, so the list holds no rows and the no-data text is shown in
		// its place.
		HomeActivity home = login(APPRENTICE, "123456");
		click(exchangeTab(home).getView(), R.id.top_right_img);
		ExchangeRecordActivity records = next(home, ExchangeRecordActivity.class);
		TextView noData = (TextView) records.findViewById(R.id.progress_refresh_nodata);
		waitFor(() -> noData.isShown());
		assertEquals("您还没有兑换记录", noData.getText().toString());
		assertEquals(0, rows(list(records.getWindow().getDecorView(), R.id.list_record)));
	}

	@Test
	public void myTabShowsProfileAndUnverifiedHint() throws Exception {
		View my = myTab(loginAsDemo());
		assertEquals("演示用户", text(my, R.id.nick_name));
		assertEquals("10001", text(my, R.id.my_id_text));
		// The shadow drawable keeps the resource id it was made from, which tells which head
		// picture the profile got.
		assertEquals(R.drawable.sign_men_icon,
				shadowOf(my.findViewById(R.id.head_portrait).getBackground()).getCreatedFromResId());
		// While the user is unverified, the verification row's hint shows the verify_hint string
		// in the red_hint colour.
		TextView hint = (TextView) my.findViewById(R.id.id_verification_layout).findViewById(R.id.text_hint);
		assertEquals(my.getResources().getString(R.string.verify_hint), hint.getText().toString());
		assertEquals(my.getResources().getColor(R.color.red_hint), hint.getCurrentTextColor());
	}

	@Test
	public void myEarningsShowTotalAndPageTheRevenueList() throws Exception {
		// Five reads of 1.00 on top of the demo total of 7.00 give the 12.00 shown; the first page
		// holds ten revenue rows, the newest being one of these 1.00 share reads.
		earnByReads(5);
		HomeActivity home = loginAsDemo();
		click(myTab(home), R.id.my_earn_layout);
		CheckEarnActivity earn = next(home, CheckEarnActivity.class);
		assertEquals("12.00", text(earn, R.id.ce_num_tv));
		PullToRefreshListView_FootLoad list = (PullToRefreshListView_FootLoad) earn.findViewById(R.id.ce_listview);
		waitFor(() -> rows(list) == 10);
		assertEquals("分享收益", text(row(list, 0), R.id.item_title));
		assertEquals(" + 1.00", text(row(list, 0), R.id.item_benefit_num));

		// toEnd reports a scroll that reached the last item, which makes the list load its second
		// page with one more, older row of 0.50.
		toEnd(list);
		waitFor(() -> rows(list) == 11);
		assertEquals(" + 0.50", text(row(list, 10), R.id.item_benefit_num));
	}

	@Test
	public void feedbackRowStartsFeedbackChooser() throws Exception {
		HomeActivity home = loginAsDemo();
		click(myTab(home), R.id.feed_back_layout);
		// The chooser is read straight from home's started intents, since it is not an app screen
		// to open with next.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("意见反馈", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
	}

	@Test
	public void aboutRowShowsAppNameAndVersion() throws Exception {
		HomeActivity home = loginAsDemo();
		click(myTab(home), R.id.about_us_layout);
		assertEquals("魔力宝库 1.0", text(next(home, AboutActivity.class), R.id.about_version));
	}

	@Test
	public void clearCacheRowRemovesReadMarksAndCacheFiles() throws Exception {
		HomeActivity home = loginAsDemo();
		// A read mark and a file in the cache directory are planted first; after the row is tapped
		// and its toast appears, both must be gone.
		LocalStateDA.getInst(home).setReadStateRead("item_share_earning_", "1001");
		File cached = new File(home.getCacheDir(), "page.tmp");
		assertTrue(cached.createNewFile());
		click(myTab(home), R.id.clear_cache_layout);
		waitForToast(home.getString(R.string.clear_cache_cleared));
		assertFalse(LocalStateDA.getInst(home).isRead("item_share_earning_", "1001"));
		assertFalse(cached.exists());
	}

	// ---- the screens ----

	private ExchangeCashCenterFragment exchangeTab(HomeActivity home) {
		// The tab's fragment lives in home's support fragment manager and is picked out by class.
		click(home, R.id.home_tab_exchange);
		return find(home.getSupportFragmentManager(), ExchangeCashCenterFragment.class);
	}

	private View myTab(HomeActivity home) {
		click(home, R.id.home_tab_my);
		return find(home.getSupportFragmentManager(), MyWeiJuFragment.class).getView();
	}

	/** The exchange tab's gift page, opened by its switch button. */
	private ExchangeGiftFragment gifts(HomeActivity home) {
		ExchangeCashCenterFragment center = exchangeTab(home);
		// The right half of the center's switch button shows the gift page.
		click(center.getView(), R.id.top_switch_button_right);
		return page(center, ExchangeGiftFragment.class);
	}

	private <T extends Fragment> T page(ExchangeCashCenterFragment center, Class<T> type) {
		// The pages are looked up among the center's children only after
		// ExchangeCash2Fragment.INIT_WAIT_TIME of looper time has passed.
		idle(ExchangeCash2Fragment.INIT_WAIT_TIME);
		return find(center.getChildFragmentManager(), type);
	}

	private <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
		// Gives the first fragment of the class and fails the test when there is none.
		for (Fragment fragment : fm.getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Waits for the dialog fragment with the tag and gives its view. */
	private View dialogView(FragmentManager fm, String tag) {
		// Both the fragment and its view must exist: a dialog fragment has no view until the
		// looper has run its creation.
		waitFor(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
		return fm.findFragmentByTag(tag).getView();
	}

	private AlertDialog waitForAlert() {
		// Progress dialogs shown while a request runs are also AlertDialogs, so they are skipped
		// until the real alert appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private String texts(View view) {
		// Walks the tree depth first, joining each TextView's text with a line break, so contains
		// can find a tip anywhere in the layout; other leaves add nothing.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
		}
		return all.toString();
	}

	private PullToRefreshListView_FootLoad list(View root, int pullId) {
		return (PullToRefreshListView_FootLoad) root.findViewById(pullId);
	}

	// ---- money moved at the backend, as a user and the user's friends do ----

	/** The demo user asks the share link of a 1.00 yuan article; friends open it the given times. */
	private void earnByReads(int reads) throws Exception {
		// Each get is one more reader of the demo user's link, so the number of reads is the
		// number of yuan added.
		String link = readLink(backend.demoPhone(), "1003");
		for (int i = 0; i < reads; i++) {
			get(link);
		}
	}

	private void verifyDemo() throws Exception {
		// Step 1 makes the backend issue a code, which lastCode reads back for step 2 together
		// with the URL-encoded name.
		String cookie = session(backend.demoPhone(), backend.demoPassword());
		post(cookie, "member.php?mod=verify", "steps=1");
		post(cookie, "member.php?mod=verify", "steps=2&member_name=" + URLEncoder.encode("张三", "UTF-8")
				+ "&member_key=" + backend.lastCode(backend.demoPhone()));
	}

	private void post(String cookie, String path, String form) throws Exception {
		// A status of 0 is the backend's success; anything else fails the test at the step that
		// caused it.
		assertEquals(0, call(cookie, path, form).get("status").getAsInt());
	}

}
