package com.obvenor.cabstartup.driverd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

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
