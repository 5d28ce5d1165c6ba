/*
 * Tests cancelling a boarding with a reason and resuming an unfinished trip, using Robolectric
 * activities and the in-memory server store that AppTest provides. acceptCall pushes a passenger
 * call, slides to accept it, pushes the passenger's confirmation and hands off to openBoard.
 * openBoard builds the boarding screen from the intent the previous screen started, and keeps its
 * controller in board. Each test destroys that controller before building the dashboard, as when
 * the driver leaves the screen. booking() and driverStatus() read the store under its lock,
 * because the app's requests write it while the tests poll it.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Cancelling boarding with a reason, and resuming an unfinished trip, from an accepted call on. */
public class CancelResumeTest extends AppTest {

	/**
	 * dialogWith finds a shown dialog by this text; null means no dialog offered to resume the
	 * trip.
	 */
	private static final String RESUME = "Your last trip is unfinished. Do you want to resume it?";

	/**
	 * Set by openBoard, so tests can destroy the current boarding screen before opening the
	 * dashboard.
	 */
	private ActivityController<ActivityBoardPassenger> board;

	@Before
	public void driverOnDuty() {
		loggedIn();
		// A static flag of the dashboard, set here because static fields outlive a single test.
		ActivityIxteNiaDriver.doAvailable = false;
	}

	@Test
	public void cancellingFromTheMenuCancelsWithThatReasonAndGoesBackAvailable() {
		ActivityBoardPassenger b = acceptCall();
		tap(b.findViewById(R.id.bCancelBoarding));
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Checks the menu item's title before choosing it, since the title is the reason that is
		// sent.
		assertEquals("Traffic block", menu.getMenu().findItem(R.id.cancel_boarding_item_traffic_block).getTitle().toString());
		// performIdentifierAction runs the item's handler as a tap on it would.
		menu.getMenu().performIdentifierAction(R.id.cancel_boarding_item_traffic_block, 0);
		waitFor(b::isFinishing);
		assertEquals("cancelled", booking().optString("status"));
		assertEquals("2", booking().optString("message_id"));
		assertEquals("Traffic block", booking().optString("cancel_reason"));

		// With the boarding screen gone, the dashboard opened next must make the driver available
		// and must not offer the cancelled trip.
		board.pause().stop().destroy();
		next(b, ActivityIxteNiaDriver.class);
		waitFor(() -> "available".equals(driverStatus()));
		assertNull("a cancelled trip is offered for resuming", dialogWith(RESUME));
	}

	@Test
	public void theCancelScreenSendsTheCheckedReason() throws Exception {
		synchronized (store()) {
			booking().put("status", "accepted");
		}
		// The cancel screen reads the booking reference from preferences, so it must be stored
		// before the activity is built.
		prefs().edit().putString("refference_id", "REF1001").commit();
		ActivityCancelBoarding screen = Robolectric.buildActivity(ActivityCancelBoarding.class).setup().get();
		// Checking a reason alone sends the cancellation; the screen then finishes without a
		// confirm step.
		screen.findViewById(R.id.rbPassengerNotSeen).performClick();
		waitFor(screen::isFinishing);
		assertEquals("cancelled", booking().optString("status"));
		assertEquals("Passenger not found", booking().optString("cancel_reason"));
	}

	@Test
	public void aTripLeftAfterArrivingResumesFromTheDrawerAtStartTrip() {
		ActivityBoardPassenger b = acceptCall();
		// The first tap on this button marks the arrival at the passenger.
		tap(b.findViewById(R.id.bBoardingNot));
		waitFor(() -> "arrived".equals(booking().optString("status")));
		board.pause().stop().destroy();

		ActivityIxteNiaDriver dash = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup().get();
		View entry = dash.findViewById(R.id.txt_last_trip);
		assertEquals(View.VISIBLE, entry.getVisibility());
		// Counts the shown dialogs before the tap, so the next assertion proves that the tap
		// itself showed a new one.
		int dialogs = ShadowDialog.getShownDialogs().size();
		entry.performClick();
		assertTrue(ShadowDialog.getShownDialogs().size() > dialogs);
		dialogWith(RESUME).findViewById(R.id.positive).performClick();
		// Accepting finishes the dashboard and starts the boarding screen, which openBoard builds
		// from the started intent.
		assertTrue(dash.isFinishing());

		b = openBoard(dash);
		// The trip was left at arrival, so the resumed screen offers the next step.
		assertEquals("Start trip", text(b, R.id.bBoardingNot));
		tap(b.findViewById(R.id.bBoardingNot));
		waitFor(() -> "started".equals(booking().optString("status")));
	}

	@Test
	public void aTripLeftAfterStartingResumesAtTheEndOfRideStep() {
		ActivityBoardPassenger b = acceptCall();
		tap(b.findViewById(R.id.bBoardingNot));
		waitFor(() -> "arrived".equals(booking().optString("status")));
		// The second tap starts the trip.
		tap(b.findViewById(R.id.bBoardingNot));
		waitFor(() -> text(b, R.id.heading).equals("Trip in progress"));
		board.pause().stop().destroy();

		ActivityIxteNiaDriver dash = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup().get();
		// No drawer tap here: building the dashboard shows the resume dialog by itself.
		dialogWith(RESUME).findViewById(R.id.positive).performClick();
		ActivityBoardPassenger resumed = openBoard(dash);
		assertEquals("Trip in progress", text(resumed, R.id.heading));
		assertEquals(View.VISIBLE, resumed.findViewById(R.id.bEndOfRide).getVisibility());
		assertEquals(View.GONE, resumed.findViewById(R.id.bBoardingNot).getVisibility());
	}

	@Test
	public void decliningTheResumeForgetsTheTripAndMakesTheDriverAvailable() {
		acceptCall();
		board.pause().stop().destroy();

		ActivityIxteNiaDriver dash = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup().get();
		dialogWith(RESUME).findViewById(R.id.negative).performClick();
		waitFor(() -> "available".equals(driverStatus()));
		assertEquals(View.GONE, dash.findViewById(R.id.txt_last_trip).getVisibility());
		// Declining starts no boarding screen.
		assertNull(shadowOf(dash).getNextStartedActivity());
		// A second dashboard must not show the dialog again for the declined trip.
		Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup();
		assertNull("the declined trip is offered again", dialogWith(RESUME));
	}

	/** The passenger's call is accepted by sliding, and the passenger's confirmation opens the boarding screen. */
	private ActivityBoardPassenger acceptCall() {
		// Push extras come in key-value pairs.
		Platform.push("Message", "Passenger Calling", "txtb_email", "alice@passengers.example", "refference_id", "REF1001",
				"Call_Type", "Normal_Booking");
		ActivityCallingDriver calling = openCall();
		waitFor(() -> text(calling, R.id.tv_name_calling).equals("Alice Rider"));
		slide(calling.findViewById(R.id.call_picker));
		// Sliding sends the acceptance; the app then shows a dialog while it waits for the
		// passenger's confirmation.
		waitFor(() -> dialogWith("Waiting for the passenger to confirm.") != null);
		Platform.push("Message", "Accept Response Received Successfully");
		// Lets the work scheduled by the confirmation push run.
		advance(1000);
		return openBoard(calling);
	}

	private ActivityBoardPassenger openBoard(Activity from) {
		// getNextStartedActivity consumes the started intent; its class is checked before the
		// screen is built from it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(ActivityBoardPassenger.class.getName(), intent.getComponent().getClassName());
		board = Robolectric.buildActivity(ActivityBoardPassenger.class, intent).setup();
		return board.get();
	}

	private static JSONObject booking() {
		synchronized (store()) {
			return store().booking("REF1001");
		}
	}

	private static String driverStatus() {
		synchronized (store()) {
			return store().driver(DRIVER_EMAIL).optString("loginStatus");
		}
	}
}
