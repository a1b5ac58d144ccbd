package com.dalvivan.molibaoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.dalvivan.molibaoku.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.backend.Backend;

/**
 * What the job tests and the start share: the backend stand-in, in process on a free port with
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
		return next(login, HomeActivity.class);
	}

	protected HomeActivity loginAsDemo() throws Exception {
		return login(backend.demoPhone(), backend.demoPassword());
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	protected String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		assertNotNull(view);
		return view.getText().toString();
	}

	/** Waits for a toast with the text. */
	protected void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
