/*
 * Robolectric tests of the account flows: start, login, registration, password find and change,
 * identity check, logout, a lost session, the answer handler, the saved user and the phone check.
 * They drive real screens by typing and clicking, and check the latest toast, the started intents,
 * the results passed between screens and the backend object, which hands out codes and holds users
 * and passwords. loginAsDemo logs in a demo user whose password starts as 123456. Results between
 * screens are fed back by hand with receiveResult.
 */
package com.dalvivan.molibaoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.dalvivan.molibaoku.activity.HomeActivity;
import com.dalvivan.molibaoku.activity.IdVerificationActivity;
import com.dalvivan.molibaoku.activity.LoginActivity;
import com.dalvivan.molibaoku.activity.PwdFindActivity;
import com.dalvivan.molibaoku.activity.PwdModifyActivity;
import com.dalvivan.molibaoku.activity.Register1Activity;
import com.dalvivan.molibaoku.activity.Register2Activity;
import com.dalvivan.molibaoku.activity.SettingActivity;
import com.dalvivan.molibaoku.beans.LoginBean;
import com.dalvivan.molibaoku.fragment.ExchangeCashCenterFragment;
import com.dalvivan.molibaoku.fragment.HomeFragment;
import com.dalvivan.molibaoku.fragment.ImmediatelyEarningFragment;
import com.dalvivan.molibaoku.fragment.MyWeiJuFragment;
import com.dalvivan.molibaoku.util.VerificationActivity;
import com.dalvivan.molibaoku.views.NotifyLoginDialog;
import com.google.gson.JsonObject;
import com.loopj.android.http.PersistentCookieStore;
import com.shenyuan.project.util.HttpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Start, log in, register, find and change the password, identity check, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

	@Test
	public void startOpensLoginAndWithSavedLoginGoesStraightHome() throws Exception {
		// With no saved login the first launch stays on the login screen.
		Activity first = launch();
		assertTrue(first instanceof LoginActivity);
		assertFalse(first.isFinishing());
		loginAsDemo();

		// With a saved login the launch finishes itself and starts Home.
		Activity again = launch();
		assertTrue(again.isFinishing());
		HomeActivity home = next(again, HomeActivity.class);
		Class<?>[] tabs = { HomeFragment.class, ImmediatelyEarningFragment.class,
				ExchangeCashCenterFragment.class, MyWeiJuFragment.class };
		int[] tabIds = { R.id.home_tab_home, R.id.home_tab_earn, R.id.home_tab_exchange, R.id.home_tab_my };
		// Tab ids and fragment classes pair by index: clicking the i-th tab must leave the i-th
		// class as the visible fragment.
		for (int i = 0; i < tabs.length; i++) {
			click(home, tabIds[i]);
			assertEquals(tabs[i], shown(home).getClass());
		}
	}

	@Test
	public void loginRefusesMissingOrInvalidInputAndShowsWrongPasswordMessage() throws Exception {
		Activity login = launch();
		// Each case is phone, password and the name of the string resource expected as the latest
		// toast; for example 1380013800 has only ten digits, so it is refused as invalid.
		String[][] cases = { { "", "123456", "notice_phone_empty" }, { "1380013800", "123456", "notice_phone_invalid" },
				{ backend.demoPhone(), "", "notice_pwd_empty" } };
		for (String[] c : cases) {
			type(login, R.id.login_name_edit, c[0]);
			type(login, R.id.login_pwd_edit, c[1]);
			click(login, R.id.login_login_btn);
			// The cases hold resource names, so each one is looked up by name here.
			int id = login.getResources().getIdentifier(c[2], "string", login.getPackageName());
			assertEquals(login.getString(id), ShadowToast.getTextOfLatestToast());
		}
		// The phone field still holds the demo phone from the last case; only the password
		// changes.
		type(login, R.id.login_pwd_edit, "wrong");
		click(login, R.id.login_login_btn);
		waitForToast("手机号或密码错误");
		// A refused login starts no screen and saves no login.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(LoginManager.getInst().isLogin());
	}

	@Test
	public void registerSendsBothStepsAndLandsNewUserHome() throws Exception {
		String phone = "13700137000";
		Activity login = launch();
		click(login, R.id.login_register_btn);
		Register1Activity register1 = next(login, Register1Activity.class);
		type(register1, R.id.register1_name_edit, phone);
		type(register1, R.id.register1_pwd_edit, "pass77");
		click(register1, R.id.register1_next_btn);
		Register2Activity register2 = next(register1, Register2Activity.class);
		// Kept so Register2's result can be handed to Register1 by hand below.
		IntentForResult request = shadowOf(register1).getNextStartedActivityForResult();
		// The code typed is the last one the backend issued for this phone.
		type(register2, R.id.register2_code_edit, backend.lastCode(phone));
		click(register2, R.id.register2_submit_btn);
		next(register2, HomeActivity.class);
		assertTrue(register2.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register2).getResultCode());
		// Register1 closes itself once it gets RESULT_OK.
		shadowOf(register1).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(register1.isFinishing());

		// The app's saved user must match the backend's new user by phone and id.
		assertEquals(phone, App.getInst().getLoginBean().getMobile_phone());
		JsonObject user = backend.user(phone);
		assertNotNull(user);
		assertEquals(user.get("id").getAsString(), App.getInst().getLoginBean().getId());
	}

	@Test
	public void findPasswordCountsDownChecksCodeAndSetsNewPassword() throws Exception {
		String phone = backend.demoPhone();
		Activity login = launch();
		click(login, R.id.login_forget_tv);
		PwdFindActivity find = next(login, PwdFindActivity.class);
		type(find, R.id.pf_phone_edit, phone);
		click(find, R.id.pf_requsetcode_btn);
		// Right after the request the button shows a 60-second countdown.
		assertEquals("60秒后重新获取", text(find, R.id.pf_requsetcode_btn));
		waitFor(() -> backend.lastCode(phone) != null);
		// Idling 61 seconds, just past the countdown, brings back the normal button label.
		idle(61000);
		assertEquals(find.getString(R.string.requestcode), text(find, R.id.pf_requsetcode_btn));

		// A code may begin with 0; it must reach the backend as typed.
		while (!backend.lastCode(phone).startsWith("0")) {
			// Each call asks the backend for a fresh code for this phone.
			call(null, "member.php?mod=changepwd", "steps=1&member_phone=" + phone);
		}
		type(find, R.id.pf_code_edit, backend.lastCode(phone));
		click(find, R.id.pf_next_btn);
		PwdModifyActivity modify = next(find, PwdModifyActivity.class);
		IntentForResult request = shadowOf(find).getNextStartedActivityForResult();
		// The value typed here becomes the new password, as the login at the end shows.
		type(modify, R.id.pm_oldpwd_edit, "newpass1");
		click(modify, R.id.pm_commit_btn);
		waitFor(modify::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
		shadowOf(find).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(find.isFinishing());

		login(phone, "newpass1");
		assertTrue(LoginManager.getInst().isLogin());
	}

	@Test
	public void changePasswordFromSettingsRefusesWrongOldPasswordThenChangesIt() throws Exception {
		SettingActivity setting = settings(loginAsDemo());
		click(setting, R.id.setting_modify_pwd);
		PwdModifyActivity modify = next(setting, PwdModifyActivity.class);
		// Opened from settings in change mode; 0 would mean the extra is absent.
		assertEquals(PwdModifyActivity.MODIFYPWD, modify.getIntent().getIntExtra(PwdModifyActivity.BOOTTYPE, 0));

		// A wrong old password leaves the screen open and the stored password at 123456.
		type(modify, R.id.pm_oldpwd_edit, "000000");
		type(modify, R.id.pm_newpwd_edit, "654321");
		click(modify, R.id.pm_commit_btn);
		waitForToast("原密码错误");
		assertFalse(modify.isFinishing());
		assertEquals("123456", backend.demoPassword());

		// The new-password field still holds 654321, so only the old password is typed again.
		type(modify, R.id.pm_oldpwd_edit, "123456");
		click(modify, R.id.pm_commit_btn);
		waitFor(modify::isFinishing);
		assertEquals("654321", backend.demoPassword());
	}

	@Test
	public void identityCheckVerifiesUserAndMyTabShowsVerifiedHint() throws Exception {
		String phone = backend.demoPhone();
		HomeActivity home = loginAsDemo();
		click(home, R.id.home_tab_my);
		click(home, R.id.id_verification_layout);
		IdVerificationActivity check = next(home, IdVerificationActivity.class);
		click(check, R.id.idver_code_btn);
		waitFor(() -> backend.lastCode(phone) != null);
		type(check, R.id.idver_name, "张三");
		type(check, R.id.idver_code, backend.lastCode(phone));
		click(check, R.id.idver_submitBtn);
		waitFor(check::isFinishing);

		// Home must resume to redraw the My tab with the verified hint.
		comeBack(home);
		assertEquals(home.getString(R.string.verified_hint),
				text(home.findViewById(R.id.id_verification_layout), R.id.text_hint));
		JsonObject user = backend.user(phone);
		// The backend marks the user verified and keeps the real name typed.
		assertEquals("1", user.get("is_verify").getAsString());
		assertEquals("张三", user.get("truename").getAsString());
	}

	@Test
	public void logoutFromSettingsOpensLoginClosesHomeAndForgetsLogin() throws Exception {
		HomeActivity home = loginAsDemo();
		SettingActivity setting = settings(home);
		click(setting, R.id.setting_logout_btn);
		next(setting, LoginActivity.class);
		assertTrue(setting.isFinishing());
		// Home stays open until the settings result reaches it.
		assertFalse(home.isFinishing());
		// Hands Home the settings result, which makes Home finish.
		shadowOf(home).receiveResult(setting.getIntent(), shadowOf(setting).getResultCode(), null);
		assertTrue(home.isFinishing());
		// The saved login is gone, so a new launch stays on the login screen.
		Activity again = launch();
		assertTrue(again instanceof LoginActivity);
		assertFalse(again.isFinishing());
	}

	@Test
	public void deadSessionOpensLoginPromptWhoseLoginButtonLogsOut() throws Exception {
		HomeActivity home = loginAsDemo();
		PersistentCookieStore store = new PersistentCookieStore(App.getInst());
		// An empty cookie store drops the session, so the user refresh below gets the backend's
		// no-login answer.
		store.clear();
		HttpUtil.getClient().setCookieStore(store);
		App.getInst().updateLoginBean();
		String tag = NotifyLoginDialog.class.getSimpleName();
		// The no-login answer makes the app add its login prompt to Home.
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment prompt = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks the button click posted.
		idle(0);

		assertTrue(started(home).containsAll(Arrays.asList(HomeActivity.class.getName(), LoginActivity.class.getName())));
		// The Home started here is the one that closes, not a second one left under the login screen.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, home.getPackageManager()
				.getActivityInfo(new ComponentName(home, HomeActivity.class), 0).launchMode);
		assertTrue(home.isFinishing());
		// The prompt flag is reset once the prompt is handled.
		assertFalse(App.isShowLoginDialog);
		assertFalse(LoginManager.getInst().isLogin());
	}

	@Test
	public void answerHandlerSplitsOnStatusAndPassesDataAsJsonText() throws Exception {
		List<String> calls = new ArrayList<String>();
		MyJsonHttpResponseHandler handler = new MyJsonHttpResponseHandler() {
			@Override
			public void onDataSuccess(int status, String mod, String message, String data, JSONObject obj) {
				calls.add("ok " + status + " " + mod + " " + message + " " + data);
			}

			@Override
			public void onDataFailure(int status, String mod, String message, String data, JSONObject obj) {
				calls.add("fail " + status + " " + mod + " " + message + " " + data);
			}
		};
		// Status 0 goes to onDataSuccess and any other status to onDataFailure; data reaches them
		// as JSON text, so an object, an array and an empty string arrive as written, and the
		// empty data leaves a trailing space in the third line.
		handler.onSuccess(200, null, new JSONObject("{status:0,mod:'login',message:'m',data:{id:'7'}}"));
		handler.onSuccess(200, null, new JSONObject("{status:0,mod:'x',message:'',data:[1,2]}"));
		handler.onSuccess(200, null, new JSONObject("{status:-99,mod:'userinfo',message:'请先登录',data:''}"));
		handler.onSuccess(200, null, new JSONObject("{status:3,mod:'tixian',message:'少',data:{a:1}}"));
		assertEquals("ok 0 login m {\"id\":\"7\"}", calls.get(0));
		assertEquals("ok 0 x  [1,2]", calls.get(1));
		assertEquals("fail -99 userinfo 请先登录 ", calls.get(2));
		assertEquals("fail 3 tixian 少 {\"a\":1}", calls.get(3));
	}

	@Test
	public void savedUserIsReadBackWhenTheAppHoldsNoCopy() throws Exception {
		loginAsDemo();
		// Dropping the in-memory copy makes getLoginBean read the saved user back.
		App.getInst().mLoginBean = null;
		LoginBean bean = App.getInst().getLoginBean();
		assertEquals("10001", bean.getId());
		assertEquals(backend.demoPhone(), bean.getMobile_phone());
		assertEquals("7.00", bean.getDue_money());
	}

	@Test
	public void checkMobileAcceptsOnlyElevenDigitNumbersStartingWithOne() {
		assertTrue(VerificationActivity.checkMobile("13800138000"));
		// Refused: ten digits, twelve digits, a first digit of 2, a letter, and the empty string.
		String[] refused = { "1380013800", "138001380001", "23800138000", "1380013800a", "" };
		for (String phone : refused) {
			// The phone is the assert message, so a failure names the case.
			assertFalse(phone, VerificationActivity.checkMobile(phone));
		}
	}

	/** The My tab's settings row opens the settings screen. */
	private SettingActivity settings(HomeActivity home) {
		click(home, R.id.home_tab_my);
		click(home, R.id.setting_layout);
		return next(home, SettingActivity.class);
	}

	/**
	 * Drains the activity's queue of started intents, so a later call sees only later starts.
	 */
	private List<String> started(Activity from) {
		List<String> names = new ArrayList<String>();
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	private Fragment shown(HomeActivity home) {
		// Skips null entries and returns the first visible fragment, or null when none is visible.
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			if (fragment != null && fragment.isVisible()) {
				return fragment;
			}
		}
		return null;
	}
}
