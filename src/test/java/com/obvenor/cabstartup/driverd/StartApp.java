/*
 * Runs the app by hand as one JUnit test: the preferences are restored from a file, the splash is
 * launched and followed screen by screen, an optional login is typed in, and the preferences are
 * written back. follow polls the shadow application for the next started intent, builds that
 * activity with it and prints what it shows. The file holds one line per preference: the value's
 * simple type name, the key and the value, separated by tabs.
 */
package com.obvenor.cabstartup.driverd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches the manifest's launcher, ActivitySplash, against the stand-in
 * server, lets its timers run until it opens the next screen, and prints that screen. With -Dlogin=email:password
 * it logs in on the login screen. The app's preferences are kept in target/app-data between launches.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		// The app.data system property can name another file than the default.
		File saved = new File(System.getProperty("app.data", "target/app-data/prefs.txt"));
		restore(saved);
		Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		Activity screen = follow(splash);
		String login = System.getProperty("login", "");
		// Split at the first colon, so the password may contain colons but the email may not.
		if (screen instanceof ActivityLogin && login.contains(":")) {
			((EditText) screen.findViewById(R.id.etUserNameLogin)).setText(login.substring(0, login.indexOf(':')));
			((EditText) screen.findViewById(R.id.etPasswordLogin)).setText(login.substring(login.indexOf(':') + 1));
			screen.findViewById(R.id.bLoginLogin).performClick();
			screen = follow(screen);
		}
		save(saved);
	}

	/** Runs the app until the screen opens another one, then opens and prints it. */
	private Activity follow(Activity from) {
		Intent[] next = new Intent[1];
		// The limit is 20 seconds of wall-clock time; each round also advances the app's clock by
		// 500 ms, so the app's timers run well ahead of real time.
		long end = System.currentTimeMillis() + 20000;
		while (next[0] == null && System.currentTimeMillis() < end) {
			advance(500);
			waitFor(() -> true);
			next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			sleep(100);
		}
		// If nothing opened, the current screen's contents are printed and it stays the current
		// screen.
		if (next[0] == null) {
			System.out.println("No screen opened after " + from.getClass().getSimpleName() + ". It shows:\n"
					+ shown(from.getWindow().getDecorView()));
			return from;
		}
		Activity screen;
		try {
			// The next activity is built from the started intent, so it receives that intent's
			// extras.
			screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// About two seconds of rounds let the new screen settle before it is printed.
		for (int i = 0; i < 20; i++) {
			waitFor(() -> true);
			sleep(100);
		}
		System.out.println("Opened: " + screen.getClass().getSimpleName() + "\nIt shows:\n" + shown(screen.getWindow().getDecorView()));
		return screen;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private void restore(File f) throws Exception {
		if (!f.exists()) {
			return;
		}
		SharedPreferences.Editor ed = prefs().edit();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			// The limit of 3 keeps tabs inside a value; a line with fewer than two tabs throws.
			String[] p = line.split("\t", 3);
			switch (p[0]) {
			case "Boolean": ed.putBoolean(p[1], Boolean.parseBoolean(p[2])); break;
			case "Integer": ed.putInt(p[1], Integer.parseInt(p[2])); break;
			case "Long": ed.putLong(p[1], Long.parseLong(p[2])); break;
			case "Float": ed.putFloat(p[1], Float.parseFloat(p[2])); break;
			// Any other type name, String included, is read back as a string.
			default: ed.putString(p[1], p[2]);
			}
		}
		ed.commit();
	}

	private void save(File f) throws Exception {
		List<String> lines = new ArrayList<>();
		for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
			// Sets are skipped, since the line format has no way to write a string set back.
			if (e.getValue() != null && !(e.getValue() instanceof java.util.Set)) {
				// The value is written with toString, which the parse calls in restore read back.
				lines.add(e.getValue().getClass().getSimpleName() + "\t" + e.getKey() + "\t" + e.getValue());
			}
		}
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
	}
}
