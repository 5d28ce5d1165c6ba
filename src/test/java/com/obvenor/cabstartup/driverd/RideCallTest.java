/*
 * Tests the incoming ride call and the advance booking call from the GCM push onwards.
 * driverOnDuty logs in, clears the static availability flag and puts the driver at a fixed GPS
 * fix. ring or advanceCall then pushes a call and opens the screen it started. Tests slide the
 * accept handle or press the reject and receive buttons, and advance the clock. They then check
 * the booking and driver status in the store, the dialogs shown and the screen started next.
 * booking and driverStatus read the store under its lock because the store answers on another
 * thread.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.ixtenia.driver.otherclasses.Singleton;
import com.ixtenia.driver.widgets.CallingLoader;
import com.ixtenia.driver.widgets.SlideToUnlock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

/** The incoming ride call and the advance booking call, from the push on. */
public class RideCallTest extends AppTest {

	@Before
	public void driverOnDuty() {
		loggedIn();
		// doAvailable is static, and clearing it lets tests assert whether a call made the driver
		// available.
		ActivityIxteNiaDriver.doAvailable = false;
		// the driver stands at its seed position
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.7520);
		here.setLongitude(-1.2577);
		here.setTime(System.currentTimeMillis());
		// The distance texts the tests expect, such as "0.290 Km away", depend on this fix.
		shadowOf(lm).simulateLocation(here);
	}

	@Test
	public void acceptingACallOpensTheBoardingScreenWithThatBooking() {
		ActivityCallingDriver calling = ring();
		String screen = shown(calling.getWindow().getDecorView());
		for (String s : new String[]{"12 Market Street, Oxford", "Oxford Railway Station, Oxford", "0.290 Km away",
				"Two suitcases, please help with the boot", "12"})
			assertTrue(screen, screen.contains(s));
		assertEquals(4.5f, ((RatingBar) calling.findViewById(R.id.ratingBar1)).getRating(), 0.01f);
		assertEquals("12", text(calling, R.id.etTime));
		// The ringtone player is read from the private _mpSound field. A short clip may already
		// have finished, so completed playback counts as ringing too.
		State ring = shadowOf((MediaPlayer) ReflectionHelpers.getField(calling, "_mpSound")).getState();
		assertTrue("not ringing: " + ring, ring == State.STARTED || ring == State.PLAYBACK_COMPLETED);

		slide(calling.findViewById(R.id.call_picker));
		// Sliding sends the acceptance: the booking turns accepted and the screen waits in a
		// dialog for the passenger to confirm.
		waitFor(() -> dialogWith("Waiting for the passenger to confirm.") != null);
		assertEquals("accepted", booking("REF1001").optString("status"));

		// The passenger's confirmation push then leads on to the boarding screen.
		Platform.push("Message", "Accept Response Received Successfully");
		advance(1000);
		ActivityBoardPassenger board = next(calling, ActivityBoardPassenger.class);
		String boarding = shown(board.getWindow().getDecorView());
		assertTrue(boarding, boarding.contains("Alice Rider") && boarding.contains("Oxford Railway Station, Oxford"));
	}

	@Test
	public void aPassengerWhoConfirmsAfterTheCallTimerRanOutIsStillBoarded() {
		ActivityCallingDriver calling = ring();
		slide(calling.findViewById(R.id.call_picker));
		waitFor(() -> dialogWith("Waiting for the passenger to confirm.") != null);
		// 21 seconds passes the 20-second call timer. Because the driver already accepted, the
		// screen must stay open and must not make the driver available.
		advance(21000);
		assertFalse(calling.isFinishing());
		assertFalse(ActivityIxteNiaDriver.doAvailable);
		Platform.push("Message", "Accept Response Received Successfully");
		advance(1000);
		next(calling, ActivityBoardPassenger.class);
	}

	@Test
	public void aCallWhoseBookingDetailsHaveNoDistanceStillShows() {
		// REF0000's details carry no distance, which the screen must show as 0.000 Km.
		Platform.push("Message", "Passenger Calling", "txtb_email", "alice@passengers.example", "refference_id", "REF0000",
				"Call_Type", "Normal_Booking");
		ActivityCallingDriver calling = openCall();
		waitFor(() -> text(calling, R.id.tvDistanceCalling).equals("0.000 Km away"));
	}

	@Test
	public void theCallScreensLoaderStopsWhenCancelled() {
		Platform.push(CALL);
		Intent intent = shadowOf((Application) app).getNextStartedActivity();
		// create without start leaves the loader built, and cancelling it must stop its animation
		// set.
		CallingLoader loader = ReflectionHelpers.getField(Robolectric.buildActivity(ActivityCallingDriver.class, intent).create().get(), "loader");
		loader.cancel();
		assertFalse(loader.getmAnimatorSet().isStarted());
	}

	@Test
	public void aSliderMadeWithItsListenerUnlocksOnceForADragPastItsEnd() {
		View handle = new View(app);
		handle.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
		int[] unlocks = {0};
		new SlideToUnlock(handle, () -> unlocks[0]++);
		long t = SystemClock.uptimeMillis();
		// The moves land more than 0.6 of the screen width beyond the touch-down point. For a 480
		// px screen, past = 10 + 288 = 298, so the moves go to 318, 338 and 358 and the release is
		// at 358.
		float past = 10 + handle.getResources().getDisplayMetrics().widthPixels * 0.6f;
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 3; i++)
			handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, past + 20 * i, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, past + 60, 10, 0));
		// Several moves past the end plus the release must unlock exactly once.
		assertEquals(1, unlocks[0]);
	}

	@Test
	public void rejectingTellsTheServerAndOnlyThenCanTheNextCallRing() {
		ActivityCallingDriver calling = ring();
		Platform.push(CALL);
		// While a call rings, a second call push must not start another call screen.
		assertNull("a second call opened over the ringing one", shadowOf((Application) app).getNextStartedActivity());

		calling.findViewById(R.id.bCallRej).performClick();
		waitFor(calling::isFinishing);
		assertEquals("rejected", booking("REF1001").optString("status"));
		assertEquals(DRIVER_EMAIL, booking("REF1001").optString("rejected_by"));
		// After the rejection is recorded, the same call can ring again.
		ring();
	}

	@Test
	public void anUnansweredCallClosesAfter20SecondsAndTheDriverIsMadeAvailable() {
		ActivityCallingDriver calling = ring();
		// At 19 s the call is still open; by 20.5 s it has closed, and the booking is left as
		// calling.
		advance(19000);
		assertFalse(calling.isFinishing());
		advance(1500);
		assertTrue(calling.isFinishing());
		assertEquals("calling", booking("REF1001").optString("status"));

		// Opening the dashboard afterwards marks the driver available on the server, after which a
		// new call can ring.
		Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup();
		waitFor(() -> "available".equals(driverStatus()));
		ring();
	}

	@Test
	public void acceptingACallThatIsGoneShowsTheServersMessageAndCloses() throws Exception {
		ActivityCallingDriver calling = ring();
		synchronized (store()) {
			// The booking is cancelled on the server before the driver accepts, so the acceptance
			// is refused.
			booking("REF1001").put("status", "cancelled");
		}
		slide(calling.findViewById(R.id.call_picker));
		waitFor(() -> dialogWith("Booking Is No Longer Available") != null);
		dialogWith("Booking Is No Longer Available").findViewById(R.id.positive).performClick();
		assertTrue(calling.isFinishing());
		// Dismissing that dialog closes the call, makes the driver available and sets
		// incomming_call in prefs.
		assertTrue(ActivityIxteNiaDriver.doAvailable);
		assertTrue(prefs().getBoolean("incomming_call", false));
	}

	@Test
	public void anAdvanceBookingCallShowsItsDetailsAndAcceptingConfirmsIt() {
		ActivityAdvanceCallingDriver call = advanceCall("ADV2001");
		String screen = shown(call.getWindow().getDecorView());
		for (String s : new String[]{"Bob Fare", "3 Park End, Oxford", "Business Park, Oxford", "2030-06-01 09:30:00",
				"Advance_Booking", "(4)", "0.534 Km away"})
			assertTrue(screen, screen.contains(s));

		call.findViewById(R.id.bCallReceive).performClick();
		waitFor(() -> dialogWith("Advance Booking has been confirmed!") != null);
		assertEquals("confirmed", booking("ADV2001").optString("status"));
		((AlertDialog) dialogWith("Advance Booking has been confirmed!")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(call::isFinishing);
	}

	@Test
	public void rejectingAnAdvanceBookingCancelsItAndOneNoLongerPendingShowsAnError() {
		advanceCall("ADV2001").findViewById(R.id.bCallRej).performClick();
		waitFor(() -> dialogWith("Advance Booking has been cancelled!") != null);
		assertEquals("cancelled", booking("ADV2001").optString("status"));

		// ADV2002 is already confirmed, so accepting it shows an error and its status stays
		// confirmed.
		advanceCall("ADV2002").findViewById(R.id.bCallReceive).performClick();
		waitFor(() -> dialogWith("Sorry, There was an error!") != null);
		assertEquals("confirmed", booking("ADV2002").optString("status"));
	}

	@Test
	public void anAdvanceCallScreenOpenedAgainWithoutItsDetailsStillShows() {
		// With no cached advance booking details in the singleton, a screen opened from the intent
		// alone must still show, with a 0.000 Km distance.
		Singleton.getInstance().setJsonAdvanceBookingDetails(null);
		ActivityAdvanceCallingDriver call = Robolectric.buildActivity(ActivityAdvanceCallingDriver.class, new Intent(app,
				ActivityAdvanceCallingDriver.class).putExtra("refference_id", "ADV2001").putExtra("Call_Type", "Advance_Booking")).setup().get();
		assertEquals("0.000 Km away", text(call, R.id.tvDistanceCalling));
	}

	/**
	 * The extras of a normal booking call, as key, value pairs for Platform.push.
	 */
	private static final String[] CALL = {"Message", "Passenger Calling", "txtb_email", "alice@passengers.example",
			"refference_id", "REF1001", "Call_Type", "Normal_Booking"};

	/** The passenger's call arrives and its screen has loaded the booking. */
	private ActivityCallingDriver ring() {
		Platform.push(CALL);
		ActivityCallingDriver calling = openCall();
		// The screen loads the booking from the server, so the test waits until the passenger name
		// shows.
		waitFor(() -> text(calling, R.id.tv_name_calling).equals("Alice Rider"));
		return calling;
	}

	private ActivityAdvanceCallingDriver advanceCall(String ref) {
		Platform.push("Message", "Advance_Booking_Call", "refference_id", ref, "Call_Type", "Advance_Booking");
		// The advance call screen may be started after the push returns, so the test waits until
		// that start is recorded.
		waitFor(() -> shadowOf((Application) app).peekNextStartedActivity() != null);
		return nextFromApp(ActivityAdvanceCallingDriver.class);
	}

	private static JSONObject booking(String ref) {
		// Reads take the store's lock because the server thread writes to it.
		synchronized (store()) {
			return store().booking(ref);
		}
	}

	private static String driverStatus() {
		synchronized (store()) {
			return store().driver(DRIVER_EMAIL).optString("loginStatus");
		}
	}
}
