package com.dalvivan.molibaoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivan.molibaoku.activity.HomeActivity;
import com.dalvivan.molibaoku.views.PullToRefreshListView_FootLoad;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.shenyuan.project.util.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stub.backend.Backend;

/**
 * What the tests and the start share: the backend stand-in, in process on a free port with
 * httputil.base pointing at it, and driving the app's screens as a user would.
 */
public abstract class AppTestSupport {

	protected Backend backend;
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void startBackend() {
		backend = Backend.start(0);
		System.setProperty("httputil.base", backend.baseUrl());
		App.isShowLoginDialog = false;
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Lets the main looper run, time passing, until the condition holds (20 s at most). */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			idle(20);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the given time pass on the main looper. */
	protected void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the launcher activity that the manifest names, as Android does. */
	protected Activity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return open(launcher, intent);
	}

	/** Creates, starts and resumes the activity for the intent. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The user comes back to the activity from a screen it opened. */
	protected void comeBack(Activity activity) {
		controllers.get(activity).pause().stop().restart().start().resume();
		idle(0);
	}

	/** The system re-creates the activity, as on a configuration change. */
	protected void recreate(Activity activity) {
		ActivityController<?> controller = controllers.remove(activity).recreate();
		controllers.put(controller.get(), controller);
		idle(0);
	}

	/** Waits for the activity that from starts next, checks its class, and opens it. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** Starts the app and logs in as the user given. */
	protected HomeActivity login(String phone, String password) throws Exception {
		Activity login = launch();
		type(login, R.id.login_name_edit, phone);
		type(login, R.id.login_pwd_edit, password);
		click(login, R.id.login_login_btn);
		HomeActivity home = next(login, HomeActivity.class);
		// Home's own requests answer now, so that none lands after a later step.
		ThreadPoolExecutor requests = (ThreadPoolExecutor) HttpUtil.getClient().getThreadPool();
		waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
		idle(0);
		return home;
	}

	protected HomeActivity loginAsDemo() throws Exception {
		return login(backend.demoPhone(), backend.demoPassword());
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected void click(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	protected void click(View root, int id) {
		root.findViewById(id).performClick();
		idle(0);
	}

	protected String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected String text(View root, int id) {
		TextView view = (TextView) root.findViewById(id);
		assertNotNull(view);
		return view.getText().toString();
	}

	/** Waits for a toast with the text. */
	protected void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The rows the list shows, its own header and footer left out. */
	protected int rows(PullToRefreshListView_FootLoad list) {
		ListView view = list.getRefreshableView();
		return view.getAdapter() == null ? 0
				: view.getAdapter().getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount();
	}

	/** The row the list's adapter builds for the item at index. */
	protected View row(PullToRefreshListView_FootLoad list, int index) {
		ListView view = list.getRefreshableView();
		return view.getAdapter().getView(index + view.getHeaderViewsCount(), null, view);
	}

	/** Taps the row built for the item at index. */
	protected void tap(PullToRefreshListView_FootLoad list, View row, int index) {
		ListView view = list.getRefreshableView();
		view.performItemClick(row, index + view.getHeaderViewsCount(), 0);
		idle(0);
	}

	/** The list reports that a scroll ended with its last item in sight. */
	protected void toEnd(PullToRefreshListView_FootLoad list) {
		ListView view = list.getRefreshableView();
		int count = view.getAdapter().getCount();
		list.onScroll(view, 0, count, count);
		list.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle(0);
	}

	/** Logs in over plain HTTP, as another phone would, and gives the session cookie. */
	protected String session(String phone, String password) throws Exception {
		HttpURLConnection c = connect(backend.baseUrl() + "/api1.1/member.php?mod=login", null,
				"mobile_phone=" + phone + "&password=" + password);
		read(c);
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	/** Calls the backend over plain HTTP, a POST when form is given, and gives its answer. */
	protected JsonObject call(String cookie, String path, String form) throws Exception {
		return new JsonParser().parse(read(connect(backend.baseUrl() + "/api1.1/" + path, cookie, form)))
				.getAsJsonObject();
	}

	/** The read link the user with the phone gets when sharing the article. */
	protected String readLink(String phone, String aid) throws Exception {
		return call(session(phone, "123456"), "weixin.php?mod=share&aid=" + aid, null).getAsJsonObject("data")
				.get("url").getAsString();
	}

	/** Opens a link as its reader would, with no session, and gives the page. */
	protected String get(String url) throws Exception {
		return read(connect(url, null, null));
	}

	private HttpURLConnection connect(String url, String cookie, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}

	private String read(HttpURLConnection c) throws Exception {
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").hasNext() ? in.next() : "";
		}
	}
}
