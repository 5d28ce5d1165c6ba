package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtenia.driver.widgets.CallingLoader;

import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import standin.Store;

/**
 * Base of the app's tests: plays the host around the app's own classes. It starts the stand-in server once
 * (reset to its seed before each test), waits for network answers while running the main looper, and opens
 * the screens the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public static final String DRIVER_EMAIL = "driver@test.example";
	public static final String DRIVER_PASSWORD = "secret1";

	private static StandInServer server;

	protected Context app;

	@Before
	public void startServer() {
		app = RuntimeEnvironment.getApplication();
		server().reset();
		// the host's media player plays any sound the app names (Robolectric knows none by default)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	/** The app keeps a trip's state in statics, which outlive a screen: a new test starts with none. */
	@After
	public void resetTripStatics() {
		ActivityIxteNiaDriver.doAvailable = false;
		ActivityBoardPassenger.activityBoardPassStatus = false;
		ActivityBoardPassenger.journey_after_boarding = false;
	}

	/** An answer still on its way when a test ends would reach the next test's main looper: it is dropped. */
	@After
	public void dropPendingAnswers() {
		((App) app).getRequestQueue().cancelAll(request -> true);
	}

	public static synchronized StandInServer server() {
		if (server == null) {
			server = StandInServer.start(8765);
		}
		return server;
	}

	protected static Store store() {
		return server().store();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The prefs a login leaves (ActivityLogin), for tests that begin behind the login. */
	protected void loggedIn() {
		prefs().edit().putString("driver_email", DRIVER_EMAIL).putBoolean("login_status", true)
				.putString("currency", "£").putString("tax", "2").putString("fee", "1").commit();
	}

	/** Runs the main looper (and the services the app started) until the condition holds; real time passes for the network. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Platform.runStartedServices();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the app's request queue has delivered every answer. */
	protected void answered() {
		Set<?> pending = ReflectionHelpers.getField(((App) app).getRequestQueue(), "mCurrentRequests");
		waitFor(pending::isEmpty);
	}

	/** Lets the app's timers run for that long. */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Opens the screen the activity started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to open, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Opens the screen the application started last (from a service or a receiver). */
	public static <T extends Activity> T nextFromApp(Class<T> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to open, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * Opens the call screen the push started, as nextFromApp does, but first stops the loader of dots: running, it
	 * restarts itself from onAnimationEnd, and the host's Choreographer (which moves the clock on each frame) never idles.
	 */
	protected ActivityCallingDriver openCall() {
		Intent intent = shadowOf((Application) app).getNextStartedActivity();
		assertEquals(ActivityCallingDriver.class.getName(), intent.getComponent().getClassName());
		ActivityController<ActivityCallingDriver> call = Robolectric.buildActivity(ActivityCallingDriver.class, intent).create();
		CallingLoader loader = ReflectionHelpers.getField(call.get(), "loader");
		loader.cancel();
		return call.start().postCreate(null).resume().visible().get();
	}

	/** A finger's tap: some of the screens' buttons listen to touches. */
	protected static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Drags the call's accept handle right past half the screen, as a finger does. */
	protected static void slide(View v) {
		long t = SystemClock.uptimeMillis();
		float to = 10 + v.getResources().getDisplayMetrics().widthPixels * 0.6f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, 10, 0));
	}

	/** The last dialog on screen that shows this text, or null. */
	protected static Dialog dialogWith(String text) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && shown(d.getWindow().getDecorView()).contains(text))
				found = d;
		return found;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts a screen shows, in layout order. */
	public static String shown(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
