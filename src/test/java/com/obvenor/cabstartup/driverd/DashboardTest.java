/*
 * Tests the dashboard: the profile, the availability button, nearby drivers on the map, location
 * updates, the drawer and logging out, all against the in-memory server store. dashboard() builds
 * the screen and waits until the calls count shows, which marks that the profile answer has
 * arrived. fromSplash goes through the splash screen, runs the services it started and gives a GPS
 * fix before it reaches the dashboard. The @Before and @After steps reset static state (the
 * journey flag and ServiceGetLocations' position) that location code reads and that would
 * otherwise leak between tests.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixtenia.driver.chat.ChatActivity1;
import com.ixtenia.driver.otherclasses.ServiceDriverLocationUpdate;
import com.ixtenia.driver.otherclasses.ServiceGetLocations;
import com.ixtenia.driver.utils.Dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The dashboard (profile, availability, nearby drivers, location updates, log out). */
public class DashboardTest extends AppTest {

	/**
	 * The GPS position used in these tests; the nearby counts depend on where the store's drivers
	 * stand around it.
	 */
	private static final double LAT = 51.7520, LNG = -1.2577;

	/** A trip of an earlier test can leave the journey flag up: the location service then sends the trip's positions. */
	@Before
	public void noJourney() {
		ActivityBoardPassenger.JOURNEY_STARTED = false;
	}

	@After
	public void forgetPosition() {
		// A position left by one test would otherwise be the next test's starting position.
		ServiceGetLocations.LATITUDE = 0;
		ServiceGetLocations.LONGITUDE = 0;
	}

	@Test
	public void profileShowsTheDriversOwnData() throws Exception {
		synchronized (store()) {
			JSONObject d = store().driver(DRIVER_EMAIL);
			d.put("rating", "3.5");
			// The currency on the driver's fee record is what the dashboard saves to the
			// "currency" preference.
			d.getJSONObject("curr_fee_tax").put("currency", "€");
		}
		loggedIn();
		// A "Deactivated" account status in preferences shows as "Deactive" on the profile.
		prefs().edit().putString("AccountStatus", "Deactivated").commit();
		ActivityIxteNiaDriver a = dashboard();
		assertEquals("12", text(a, R.id.calls));
		assertEquals(3.5f, ((RatingBar) a.findViewById(R.id.rating_bar)).getRating(), 0.01);
		assertEquals("Tom Tester", ((App) a.getApplication()).getmName());
		assertEquals("Deactive", text(a, R.id.txt_ac_active));
		waitFor(() -> "€".equals(prefs().getString("currency", "")));
		// The profile picture loads asynchronously, so the test waits for it.
		waitFor(() -> ((ImageView) a.findViewById(R.id.driver_dp)).getDrawable() != null);
	}

	@Test
	public void carButtonFlipsAvailabilityBothWays() throws Exception {
		loggedIn();
		ActivityIxteNiaDriver a = dashboard();
		assertEquals("Unavailable", text(a, R.id.bCarButton));
		a.findViewById(R.id.bCarButton).performClick();
		waitFor(() -> "available".equals(store().driver(DRIVER_EMAIL).optString("loginStatus")) && text(a, R.id.bCarButton).equals("Available"));
		assertTrue(prefs().getBoolean("account_status", false));
		a.findViewById(R.id.bCarButton).performClick();
		waitFor(() -> "notavailable".equals(store().driver(DRIVER_EMAIL).optString("loginStatus")) && text(a, R.id.bCarButton).equals("Unavailable"));
		assertFalse(prefs().getBoolean("account_status", true));
		// Turning unavailable also shows a warning dialog.
		assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.unavailable_warning)));
	}

	@Test
	public void nearbyDriversFollowTheRadiusAndTheirPositions() throws Exception {
		loggedIn();
		ActivityIxteNiaDriver a = fromSplash();
		// Six drivers are within the starting radius and three within 4 km.
		waitFor(() -> text(a, R.id.driver_near_button).equals("6 Drivers Near"));
		radius(a, "4");
		waitFor(() -> text(a, R.id.driver_near_button).equals("3 Drivers Near"));
		a.findViewById(R.id.bMapIxteNiaDriver).performClick();
		GoogleMap map = ((MapFragment) a.getFragmentManager().findFragmentById(R.id.frMapIxteniaDriver)).getMap();
		List<String> names = new ArrayList<String>();
		for (Marker m : map.getMarkers())
			names.add(m.getTitle() + "@" + m.getPosition().latitude + "," + m.getPosition().longitude);
		// Marker order follows the server's list, and each marker's position is the driver's
		// stored coordinates.
		assertEquals("[Emma Estate@51.7565,-1.2577, Mike Mpv@51.752,-1.2359, Eve Executive@51.725,-1.2577]", names.toString());
		Marker mike = map.getMarkers().get(1);
		assertTrue(shown(map.showInfoWindow(mike)).contains("Name:Mike Mpv"));
		synchronized (store()) {
			// Moving one driver's longitude closer to the driver brings it within 4 km, and the
			// poll that the 10 s advance triggers raises the count from 3 to 4.
			store().driver("bill@drivers.example").put("txtb_longi", "-1.2570");
		}
		advance(10000);
		waitFor(() -> text(a, R.id.driver_near_button).equals("4 Drivers Near"));
		// Clicking a marker's info window opens a chat with that driver's conversation id.
		map.clickInfoWindow(mike);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity1.class.getName(), chat.getComponent().getClassName());
		assertEquals("1,3", chat.getStringExtra("RECIVER_IDS"));

		radius(a, "1");
		waitFor(() -> text(a, R.id.driver_near_button).equals("2 Drivers Near"));
		// the radius chosen stays chosen on the next opening
		ActivityIxteNiaDriver again = dashboard();
		waitFor(() -> text(again, R.id.driver_near_button).equals("2 Drivers Near"));
	}

	@Test
	public void gpsFixesReachTheServer() throws Exception {
		loggedIn();
		fromSplash();
		advance(2000);
		// The 2 s advance lets the location service send the fix to the server.
		waitFor(() -> !store().locations(DRIVER_EMAIL).isEmpty());
		assertEquals(LAT, last()[0], 1e-9);
		fix(51.7600, -1.2500);
		advance(2000);
		// Waits until the new fix has reached the server.
		waitFor(() -> last()[0] == 51.7600);
		assertEquals(-1.2500, last()[1], 1e-9);
		assertEquals("51.76", store().driver(DRIVER_EMAIL).optString("txtb_latit"));
	}

	@Test
	public void logoutEndsTheSessionOnBothSides() throws Exception {
		synchronized (store()) {
			store().driver(DRIVER_EMAIL).put("loggedIn", true);
		}
		loggedIn();
		ActivityIxteNiaDriver a = dashboard();
		// The back button opens the drawer, which holds the log out entry.
		a.findViewById(R.id.back).performClick();
		a.findViewById(R.id.layout_logout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(shown(confirm.getWindow().getDecorView()).contains(a.getString(R.string.logout_msg)));
		confirm.findViewById(R.id.positive).performClick();
		waitFor(a::isFinishing);
		assertNotNull(next(a, ActivityLogin.class));
		assertFalse(prefs().getBoolean("login_status", true));
		// Logging out leaves the stored email as an empty string rather than removing it.
		assertEquals("", prefs().getString("driver_email", null));
		assertFalse(store().driver(DRIVER_EMAIL).optBoolean("loggedIn"));
	}

	@Test
	public void backClosesAnOpenDrawerFirst() {
		loggedIn();
		ActivityIxteNiaDriver a = dashboard();
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		a.findViewById(R.id.back).performClick();
		// The drawer slides over frames, so time must be stepped before checking whether it is
		// open.
		frames(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		a.onBackPressed();
		frames(drawer);
		assertFalse(a.isFinishing());
		assertFalse(drawer.isDrawerOpen(Gravity.START));
	}

	@Test
	public void resumingAddsNoRequestQueueNorStatusReceiver() {
		loggedIn();
		ActivityController<ActivityIxteNiaDriver> c = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup();
		// Counts Volley dispatcher threads before the pause and resume cycles; an equal count
		// afterwards proves that no new request queue was started.
		long threads = volleyThreads();
		c.pause().resume().pause().resume();
		assertEquals(threads, volleyThreads());
		assertEquals(1, shadowOf((Application) app).getReceiversForIntent(new Intent("ACCOUNT_STATUS_CHECK_ACTION")).size());
	}

	@Test
	public void driverTheServerNoLongerKnowsGetsTheDashboard() {
		loggedIn();
		// An email the store has no driver for.
		prefs().edit().putString("driver_email", "gone@test.example").commit();
		ActivityIxteNiaDriver a = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup().get();
		Dialogs loader = ReflectionHelpers.getField(a, "mDialogs");
		// The dashboard must close its loading dialog and stay open even when the driver is
		// unknown.
		waitFor(() -> !loader.isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void locationServiceSamplesOnceHoweverOftenStartedAndStopsWithItsEnd() {
		ServiceGetLocations.LATITUDE = LAT;
		ServiceGetLocations.LONGITUDE = LNG;
		ServiceController<ServiceDriverLocationUpdate> s = Robolectric.buildService(ServiceDriverLocationUpdate.class).create();
		s.startCommand(0, 1);
		// Two starts, as when the dashboard is opened twice.
		s.startCommand(0, 2); // each opening of the dashboard starts it
		String before = ReflectionHelpers.getField(s.get(), "LatLngString");
		advance(1000);
		String samples = ReflectionHelpers.getField(s.get(), "LatLngString");
		// The 1000 ms advance at one sample each 200 ms gives 1000 / 200 = 5 new entries,
		// separated by "||".
		assertEquals(5, samples.split("\\|\\|").length - before.split("\\|\\|").length); // one each 200 ms
		// After the service is destroyed, 3 s of advanced time add no samples.
		s.destroy();
		advance(3000);
		assertEquals(samples, ReflectionHelpers.getField(s.get(), "LatLngString"));
	}

	@Test
	public void nearbyDriversPollOneAtATimeAlsoAfterAFailureAndNotAfterTheScreen() throws Exception {
		ServiceGetLocations.LATITUDE = LAT;
		ServiceGetLocations.LONGITUDE = LNG;
		loggedIn();
		ActivityController<ActivityIxteNiaDriver> c = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup();
		ActivityIxteNiaDriver a = c.get();
		waitFor(() -> text(a, R.id.driver_near_button).equals("6 Drivers Near"));
		radius(a, "4");
		waitFor(() -> text(a, R.id.driver_near_button).equals("3 Drivers Near"));
		radius(a, "10");
		waitFor(() -> text(a, R.id.driver_near_button).equals("6 Drivers Near"));
		AtomicInteger polls = new AtomicInteger();
		synchronized (store()) {
			// a record the server skips; it counts the polls, and the first that reads it fails (the server answers 500)
			store().drivers().add(new JSONObject() {
				@Override
				public String optString(String name) {
					// Counts each read of the latitude key; the first read throws, and later reads
					// return an empty string.
					if (name.equals("txtb_latit") && polls.incrementAndGet() == 1)
						throw new IllegalStateException("stand-in fault");
					return "";
				}
			});
		}
		// The first poll fails; only one poll has read the record after 10 s.
		advance(10000);
		waitFor(() -> polls.get() > 0);
		settle();
		assertEquals(1, polls.get());
		// After the failure, the next interval still polls once more.
		advance(10000);
		waitFor(() -> polls.get() > 1);
		settle();
		assertEquals(2, polls.get());
		// Destroying the dashboard stops the polling, so the count stays at 2.
		c.pause().stop().destroy();
		advance(10000);
		settle();
		assertEquals(2, polls.get());
	}

	/** Lets the app take in the answers to what it asked, for a second of real time. */
	private static void settle() {
		// Waits in real time, because the answers are handled on other threads.
		long until = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > until);
	}

	/** A second of frames: the drawer slides on each (the host draws none). */
	private static void frames(DrawerLayout drawer) {
		// 60 frames of 16 ms cover about 960 ms; computeScroll moves the drawer a step on each
		// frame.
		for (int i = 0; i < 60; i++) {
			advance(16);
			drawer.computeScroll();
		}
	}

	private static long volleyThreads() {
		// Counts live NetworkDispatcher threads; a new Volley request queue would start new ones.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
	}

	private ActivityIxteNiaDriver dashboard() {
		ActivityIxteNiaDriver a = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup().get();
		// A non-empty calls count marks that the profile answer has been applied.
		waitFor(() -> !text(a, R.id.calls).isEmpty());
		return a;
	}

	/** The app's start, logged in: the splash starts the location service, gets a fix, opens the dashboard. */
	private ActivityIxteNiaDriver fromSplash() {
		Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// Runs the services that the splash started, so the location service is running before the
		// fix is given.
		Platform.runStartedServices();
		fix(LAT, LNG);
		advance(2000);
		ActivityIxteNiaDriver a = next(splash, ActivityIxteNiaDriver.class);
		waitFor(() -> !text(a, R.id.calls).isEmpty());
		return a;
	}

	private void fix(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider must be enabled for the simulated fix to be delivered.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		// Runs the looper tasks posted by the fix.
		advance(0);
	}

	private static void radius(Activity a, String km) {
		Spinner s = (Spinner) a.findViewById(R.id.radius_spinner);
		// Selects the entry by its text; the 100 ms advance lets the selection listener act.
		for (int i = 0; i < s.getCount(); i++)
			if (km.equals(s.getItemAtPosition(i)))
				s.setSelection(i);
		advance(100);
	}

	private static double[] last() {
		List<double[]> l = store().locations(DRIVER_EMAIL);
		// Gives zeros when nothing has been sent yet, so the waits compare instead of throwing.
		return l.isEmpty() ? new double[2] : l.get(l.size() - 1);
	}
}
