/*
 * Drives the driver's boarding screen through a booked trip against the test server's store.
 * acceptedAndOpen replays what an accepted call leaves behind and opens the screen. Each test then
 * taps buttons, feeds GPS fixes and sends pushes, and checks the map's markers and polylines, the
 * labels, the dialogs and the booking's status in the store. Reads of the store lock it, since the
 * server answers requests on its own thread. After each test the screen is destroyed and the
 * trip's statics are reset, and the last test checks the route parser on its own.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixtenia.driver.chat.ChatActivity1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import DrawRoute.DirectionsJSONParser;
import standin.Store;

/** Boarding the passenger and driving, on ActivityBoardPassenger, with the booking REF1001 accepted. */
public class BoardingTest extends AppTest {

	/**
	 * The booking and passenger the store holds; the pick-up and destination coordinates are where
	 * the booking's markers are expected.
	 */
	private static final String REF = "REF1001", PASSENGER = "alice@passengers.example";
	private static final double PICK_UP_LAT = 51.7540, PICK_UP_LNG = -1.2550, DEST_LAT = 51.7610, DEST_LNG = -1.2150;

	/**
	 * Kept so that leaveTheTrip can destroy the screen a test opened; it stays null when a test
	 * fails before opening it.
	 */
	private ActivityController<ActivityBoardPassenger> controller;

	@After
	public void leaveTheTrip() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// statics the trip sets, which outlive the screen
		ReflectionHelpers.setStaticField(ActivityBoardPassenger.class, "showMap", false);
		ActivityBoardPassenger.startRide = false;
		ActivityIxteNiaDriver.doAvailable = false;
	}

	@Test
	public void driverArrivesStartsFollowsTheRoutesAndEndsTheRide() throws Exception {
		ActivityBoardPassenger a = acceptedAndOpen();
		GoogleMap map = map(a);
		assertTrue(shown(a.getWindow().getDecorView()).contains("Alice Rider"));
		assertTrue(text(a, R.id.tvAddressBoardPassenger).endsWith("Miles, away Oxford Railway Station, Oxford"));
		assertTrue(hasMarker(map, PICK_UP_LAT, PICK_UP_LNG));

		// The fix comes before the route button, so the route is drawn from it; the second tap
		// hides the route again.
		at(51.7500, -1.2500);
		tap(a.findViewById(R.id.bRoute));
		waitFor(() -> map.getPolylines().size() == 1);
		assertRoute(map.getPolylines().get(0).getPoints(), 51.7500, -1.2500, PICK_UP_LAT, PICK_UP_LNG);
		tap(a.findViewById(R.id.bRoute));
		assertTrue(map.getPolylines().isEmpty());

		// The label changes to Start trip at once, before the server confirms, so the wait that
		// follows checks that the server recorded the arrival.
		tap(a.findViewById(R.id.bBoardingNot));
		assertEquals("Start trip", text(a, R.id.bBoardingNot));
		waitFor(() -> "arrived".equals(status()));

		Platform.push("Message", "Passenger Boarding");
		// Half a second of main-looper time lets the push's handling reach the screen and show its
		// dialog.
		advance(500);
		Dialog boarded = ShadowDialog.getLatestDialog();
		assertTrue(shown(boarded.getWindow().getDecorView()).contains("The passenger has boarded."));
		boarded.findViewById(R.id.positive).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.bRouteRight).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bRoute).getVisibility());
		// After boarding, the map swaps the pick-up marker for the destination marker, and the
		// route button gives way to the one on the right.
		assertTrue(hasMarker(map, DEST_LAT, DEST_LNG));
		assertFalse(hasMarker(map, PICK_UP_LAT, PICK_UP_LNG));

		tap(a.findViewById(R.id.bBoardingNot));
		waitFor(() -> a.findViewById(R.id.bEndOfRide).getVisibility() == View.VISIBLE);
		assertEquals("started", status());
		assertEquals("Trip in progress", text(a, R.id.heading));
		assertEquals(View.GONE, a.findViewById(R.id.bBoardingNot).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bCancelBoarding).getVisibility());

		// Worked example: from this fix to the destination the km helper gives about 1.99 km
		// (about 1.00 km north and 1.72 km east), and the shown distance must match it within
		// 0.02.
		at(51.7520, -1.2400);
		advance(500);
		String left = text(a, R.id.estimated_distance);
		assertTrue(left, left.endsWith(" km"));
		assertEquals(km(51.7520, -1.2400, DEST_LAT, DEST_LNG), Double.parseDouble(left.replace(" km", "")), 0.02);
		tap(a.findViewById(R.id.bRouteRight));
		waitFor(() -> map.getPolylines().size() == 1);
		assertRoute(map.getPolylines().get(0).getPoints(), 51.7520, -1.2400, DEST_LAT, DEST_LNG);
		tap(a.findViewById(R.id.bRouteRight));

		// Ending shows the waiting-for-payment dialog at once; the store then records the booking
		// as ended, with a payment of 14.50 for it.
		tap(a.findViewById(R.id.bEndOfRide));
		assertEquals(View.GONE, a.findViewById(R.id.bEndOfRide).getVisibility());
		assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Waiting for the passenger's payment."));
		waitFor(() -> "ended".equals(status()));
		JSONObject pay = store().payments(DRIVER_EMAIL).get(0);
		assertEquals(REF, pay.getString("refference_id"));
		assertEquals("14.50", pay.getString("paymentAmount"));
	}

	@Test
	public void arrivalRefusedByTheServerPutsTheButtonBack() throws Exception {
		ActivityBoardPassenger a = acceptedAndOpen();
		synchronized (store()) {
			store().booking(REF).put("status", "cancelled");
		}
		tap(a.findViewById(R.id.bBoardingNot));
		assertEquals("Start trip", text(a, R.id.bBoardingNot));
		waitFor(() -> "I have arrived".equals(text(a, R.id.bBoardingNot)));
		assertEquals("cancelled", status());
	}

	@Test
	public void passengerEndsThenCancelsTheRide() throws Exception {
		ActivityBoardPassenger a = acceptedAndOpen();
		// The passenger's end of ride hides the boarding buttons, and its OK leaves the screen
		// open; only the later cancellation sets account_status, finishes the screen and opens the
		// dashboard.
		Platform.push("Message", "Passenger End Ride");
		advance(500);
		assertEquals(View.GONE, a.findViewById(R.id.bBoardingNot).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bCancelBoarding).getVisibility());
		Dialog ended = ShadowDialog.getLatestDialog();
		assertTrue(shown(ended.getWindow().getDecorView()).contains("The passenger has ended the ride."));
		ended.findViewById(R.id.positive).performClick();
		assertFalse(a.isFinishing());

		Platform.push("Message", "Passenger Boarding Cancelled");
		advance(500);
		Dialog cancelled = ShadowDialog.getLatestDialog();
		assertTrue(shown(cancelled.getWindow().getDecorView()).contains("The passenger has cancelled the ride."));
		assertTrue(prefs().getBoolean("account_status", false));
		cancelled.findViewById(R.id.positive).performClick();
		assertTrue(a.isFinishing());
		assertEquals(ActivityIxteNiaDriver.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callAndChatReachThePassenger() throws Exception {
		ActivityBoardPassenger a = acceptedAndOpen();
		tap(a.findViewById(R.id.call));
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:07700900101", dial.getData().toString());
		tap(a.findViewById(R.id.chat));
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity1.class.getName(), chat.getComponent().getClassName());
		// 1,101 joins the driver id set in acceptedAndOpen with the passenger id the screen
		// loaded.
		assertEquals("1,101", chat.getStringExtra("RECIVER_IDS"));
	}

	@Test
	public void routeWithoutAPositionIsNotDrawn() throws Exception {
		ActivityBoardPassenger a = acceptedAndOpen();
		// No fix was given, so the route has no start: a toast appears, no line is drawn and no
		// dialog is left open.
		tap(a.findViewById(R.id.bRoute));
		waitFor(() -> "Unable to draw route".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(map(a).getPolylines().isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aBookingWithoutADropOffStillFollowsTheDriver() throws Exception {
		// An empty drop-off must not stop the screen from placing the driver's own marker at the
		// fix.
		synchronized (store()) {
			store().booking(REF).put("end_points", "");
		}
		ActivityBoardPassenger a = acceptedAndOpen();
		at(51.7500, -1.2500);
		assertTrue(hasMarker(map(a), 51.7500, -1.2500));
	}

	@Test
	public void decliningThePassengersEndOfRideTellsTheServer() throws Exception {
		ActivityBoardPassenger a = acceptedAndOpen();
		// Starting the trip in the store directly makes the status started, so the final check
		// shows that declining leaves it unchanged.
		store().call("start_boarding_by_driver", params("txtb_did", DRIVER_EMAIL, "refference_id", REF), new HashMap<String, Store.Upload>());
		DialogCancelRide ask = new DialogCancelRide(a, a);
		ask.show();
		ask.findViewById(R.id.btn_cancel).performClick();
		waitFor(() -> store().booking(REF).has("end_ride_declined"));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("started", status());
	}

	@Test
	public void directionsParserJoinsTheDecodedStepsOfEachRoute() throws Exception {
		// Each route's steps are joined in order into one path: the first route has two steps and
		// five points in all, the second has one step and two points.
		JSONObject reply = new JSONObject().put("routes", new JSONArray()
				.put(route("_p~iF~ps|U_ulLnnqC_mqNvxq`@", "b_vmEaa|y[gcA}c@"))
				.put(route("olzzHncsFwcAwyE")));
		List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(reply);
		assertEquals(2, routes.size());
		assertPoints(routes.get(0), 38.5, -120.2, 40.7, -120.95, 43.252, -126.453, -33.86882, 151.20929, -33.8579, 151.2152);
		assertPoints(routes.get(1), 51.75, -1.25, 51.761, -1.215);
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * The state an accepted call leaves (ActivityCallingDriver's prefs from get_normal_booking_details, the booking
	 * accepted on the server, the push "Accept Response Received Successfully"), then the boarding screen it opens.
	 */
	private ActivityBoardPassenger acceptedAndOpen() throws JSONException {
		loggedIn();
		((App) app).setmId("1"); // the dashboard keeps the driver's id from get_driver
		Map<String, Store.Upload> none = new HashMap<String, Store.Upload>();
		// The details reply is made with the driver at 51.75,-1.25, and its fields are copied into
		// the *_singleton prefs the way the call screen stores them.
		JSONObject d = store().call("get_normal_booking_details", params("refference_id", REF, "txtb_dlocations", "51.75,-1.25"), none);
		prefs().edit().putString("passenger_email", PASSENGER).putString("refference_id", REF)
				.putString("end_address_singleton", d.getString("end_address")).putString("name_singleton", d.getString("txtb_name"))
				.putString("start_points_singleton", d.getString("start_points")).putString("end_points_singleton", d.getString("end_points"))
				.putString("pass_distance_singleton", d.getString("pass_distence")).putString("txtb_email_singleton", d.getString("txtb_email"))
				.putString("fbid_singleton", d.getString("fbid")).commit();
		// Accepting on the server, then sending the acceptance push, recreates what happens after
		// the driver accepts the call.
		store().call("driver_response_to_passenger_call", params("txtb_pid", PASSENGER, "txtb_did", DRIVER_EMAIL,
				"Call_Type", "Normal_Booking", "refference_id", REF, "travel_time", "5"), none);
		Platform.push("Message", "Accept Response Received Successfully");
		controller = Robolectric.buildActivity(ActivityBoardPassenger.class).setup();
		// passengerId 101 in the prefs shows that the screen has loaded the passenger's details.
		waitFor(() -> "101".equals(prefs().getString("passengerId", "")));
		return controller.get();
	}

	private static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		// Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private static String status() {
		// Locked because the server thread changes the booking while the test reads it.
		synchronized (store()) {
			return store().booking(REF).optString("status");
		}
	}

	private static GoogleMap map(ActivityBoardPassenger a) {
		return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.frMapBoarding)).getMap();
	}

	private static boolean hasMarker(GoogleMap map, double lat, double lng) {
		for (Marker m : map.getMarkers()) {
			// A tolerance of 1e-9 degrees asks for a marker at exactly these coordinates.
			if (Math.abs(m.getPosition().latitude - lat) < 1e-9 && Math.abs(m.getPosition().longitude - lng) < 1e-9) {
				return true;
			}
		}
		return false;
	}

	/** A GPS fix, as the device reports it. */
	private void at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Accuracy, time and elapsed real time make the fix complete, which LocationManager needs
		// before delivering it; idling then hands the fix to the screen's listener.
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertRoute(List<LatLng> points, double fromLat, double fromLng, double toLat, double toLng) {
		// More than two points means a real path was drawn; its ends must lie within 1e-5 degrees,
		// about a metre, of the two places.
		assertTrue(points.size() > 2);
		assertEquals(fromLat, points.get(0).latitude, 1e-5);
		assertEquals(fromLng, points.get(0).longitude, 1e-5);
		assertEquals(toLat, points.get(points.size() - 1).latitude, 1e-5);
		assertEquals(toLng, points.get(points.size() - 1).longitude, 1e-5);
	}

	private static JSONObject route(String... stepPolylines) throws JSONException {
		JSONArray steps = new JSONArray();
		for (String p : stepPolylines) {
			steps.put(new JSONObject().put("polyline", new JSONObject().put("points", p)));
		}
		// Matches the routes, legs, steps and polyline.points nesting that DirectionsJSONParser
		// walks, with one leg per route.
		return new JSONObject().put("legs", new JSONArray().put(new JSONObject().put("steps", steps)));
	}

	private static void assertPoints(List<HashMap<String, String>> path, double... latLng) {
		// The expected values are flat lat, lng pairs, so there are half as many points as
		// numbers.
		assertEquals(latLng.length / 2, path.size());
		for (int i = 0; i < path.size(); i++) {
			assertEquals(latLng[2 * i], Double.parseDouble(path.get(i).get("lat")), 1e-9);
			assertEquals(latLng[2 * i + 1], Double.parseDouble(path.get(i).get("lng")), 1e-9);
		}
	}

	/** Great-circle distance in km. */
	private static double km(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula with an Earth radius of 6371 km, where h is the squared half-chord.
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}
}
