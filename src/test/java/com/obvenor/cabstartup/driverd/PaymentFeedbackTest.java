/*
 * Tests the payment slip and the passenger rating screens after a ride. rideEnded builds the state
 * of a finished trip in prefs and in the server store, then returns the transaction id. Each test
 * opens the slip or the feedback screen in one of three ways: from a GCM push, from a tapped
 * notification or from a direct intent. Assertions read the slip's formatted amounts and date, the
 * feedback stored on the booking, and the toasts shown on validation or failure. Two tests hold
 * the store's monitor while screens are destroyed, so the server's answers only arrive afterwards.
 * The After hook tears down the boarding screen and clears the static availability flag.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** The payment slip after the passenger paid, and rating the passenger. */
public class PaymentFeedbackTest extends AppTest {

	private static final String REF = "REF1001", PASSENGER = "alice@passengers.example";

	/**
	 * Kept in a field so leaveTheTrip can destroy the boarding screen even when an assertion fails
	 * midway.
	 */
	private ActivityController<ActivityBoardPassenger> board;

	@After
	public void leaveTheTrip() {
		if (board != null) {
			board.pause().stop().destroy();
		}
		// doAvailable is static and would outlive the test, so it is reset here to keep tests
		// independent.
		ActivityIxteNiaDriver.doAvailable = false;
	}

	@Test
	public void paymentPushShowsTheSlipOfThatPaymentThenSkipsTheRating() throws Exception {
		String trans = rideEnded();
		// Fee and tax are written to the driver's record under the store's lock before the slip
		// asks for them.
		synchronized (store()) {
			JSONObject fee = store().driver(DRIVER_EMAIL).getJSONObject("curr_fee_tax");
			fee.put("tax", "0.75").put("fee", "1.20");
		}
		board = Robolectric.buildActivity(ActivityBoardPassenger.class).setup();
		// The push arrives while the boarding screen is open, so it leads straight to the slip and
		// finishes that screen.
		Platform.push("Message", "Passenger payment done", "trans_id", trans);
		advance(500);
		PaymentDetailsActivity slip = next(board.get(), PaymentDetailsActivity.class);
		assertTrue(board.get().isFinishing());
		waitFor(() -> text(slip, R.id.final_ammount).length() > 0 && text(slip, R.id.date).length() > 0);
		assertEquals("Passenger: Alice Rider", text(slip, R.id.tv_name));
		// The final amount is price 14.50 + tip 0 + tax 0.75 + fee 1.20 = 16.45. The total line
		// prints the price-plus-tip sum without its trailing zero, as 14.5.
		assertEquals(" 14.50 £", text(slip, R.id.price_amount));
		assertEquals(" 0 £", text(slip, R.id.tip_ammount));
		assertEquals(" 14.5 £", text(slip, R.id.total_ammount));
		assertEquals("0.75 £", text(slip, R.id.tax_ammount));
		assertEquals("1.20 £", text(slip, R.id.other_charges_ammount));
		assertEquals(" 16.45 £", text(slip, R.id.final_ammount));
		String paid = store().payment(trans).getString("paymentDate");
		// The shown date is the server's paymentDate, reformatted from 24-hour yyyy-MM-dd HH:mm:ss
		// into a US month-name, 12-hour form.
		assertEquals(new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(paid)),
				text(slip, R.id.date));

		slip.findViewById(R.id.btn_skip).performClick();
		ActivityFeedback feedback = next(slip, ActivityFeedback.class);
		assertEquals("Amount paid:  16.45 £", text(feedback, R.id.feedback_pAmount_tv));
		feedback.findViewById(R.id.btn_skip).performClick();
		assertTrue(feedback.isFinishing());
		assertEquals(ActivityIxteNiaDriver.class.getName(), shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());
		// Skipping the rating must leave no feedback on the booking.
		assertFalse(store().booking(REF).has("feedback"));
	}

	@Test
	public void paymentPushWithTheTripClosedOpensThatSlipFromTheNotification() throws Exception {
		String trans = rideEnded();
		Platform.push("Message", "Passenger payment done", "trans_id", trans);
		// With no boarding screen open, the push only posts a notification. Its content intent is
		// unwrapped and opened as a tap would open it.
		Intent tapped = shadowOf(shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.getNotification(42001).contentIntent).getSavedIntent();
		PaymentDetailsActivity slip = Robolectric.buildActivity(PaymentDetailsActivity.class, tapped).setup().get();
		waitFor(() -> text(slip, R.id.final_ammount).length() > 0);
		assertEquals(" 14.50 £", text(slip, R.id.price_amount));
	}

	@Test
	public void aSlipLeftBeforeItsAnswersArriveLetsThemGo() throws Exception {
		Intent intent = new Intent(app, PaymentDetailsActivity.class).putExtra("trans_id", rideEnded());
		Store server = store();
		synchronized (server) { // the server answers once the screen is gone
			// Setup sends the slip's requests, but the store cannot answer while this block holds
			// its lock, so the screen is destroyed before any reply arrives.
			Robolectric.buildActivity(PaymentDetailsActivity.class, intent).setup().pause().stop().destroy();
		}
		// Once the lock is released, the store's answers reach a screen that is already gone.
		answered();
		synchronized (server) {
			server.driver(DRIVER_EMAIL).remove("curr_fee_tax"); // the server then fails the fee and tax request
			ActivityController<PaymentDetailsActivity> slip = Robolectric.buildActivity(PaymentDetailsActivity.class, intent).setup();
			// The loop waits on the store's monitor, which frees the lock so the slip's first
			// answer can arrive. It then idles the main looper to apply that answer, and ends once
			// the passenger name shows.
			while (text(slip.get(), R.id.tv_name).isEmpty()) {
				server.wait(20); // lets the server answer the slip; the fee and tax request then waits
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The slip is destroyed while the fee and tax request is still blocked on the lock, so
			// that request's failing answer arrives only after the screen is gone.
			slip.pause().stop().destroy();
		}
		answered();
	}

	@Test
	public void ratingNeedsStarsAndAComment() throws Exception {
		rideEnded();
		// The paid amount is passed as an extra, just as the slip passes it.
		ActivityFeedback f = Robolectric.buildActivity(ActivityFeedback.class,
				new Intent(app, ActivityFeedback.class).putExtra("paidAmmount", "18 £")).setup().get();
		waitFor(() -> "Alice Rider".equals(text(f, R.id.txt_passenger_name)));
		EditText comment = (EditText) f.findViewById(R.id.et_comment);

		comment.setText("Friendly and on time");
		// Sending with a comment but no stars is refused with a toast.
		f.findViewById(R.id.btn_send).performClick();
		assertEquals("Please! give some rating", ShadowToast.getTextOfLatestToast());
		((RatingBar) f.findViewById(R.id.rtbPassengerRating)).setRating(4);
		comment.setText("");
		f.findViewById(R.id.btn_send).performClick();
		// With stars but an empty comment, the field shows an error, the screen stays open and
		// nothing is stored.
		assertEquals("This field must not be empty", String.valueOf(comment.getError()));
		assertFalse(f.isFinishing());
		assertFalse(store().booking(REF).has("feedback"));

		comment.setText("Friendly and on time");
		f.findViewById(R.id.btn_send).performClick();
		// Once both are given, the feedback is sent, the screen finishes after the server answers
		// and the dashboard is started.
		waitFor(f::isFinishing);
		assertEquals("FeedBack Added Successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityIxteNiaDriver.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
		JSONObject rating = store().booking(REF).getJSONObject("feedback");
		assertEquals("4.0", rating.getString("txtb_stars"));
		assertEquals("Friendly and on time", rating.getString("txtb_comments"));
		// The rating is stored on the booking with rater "d", the driver as txtb_did and the
		// passenger as txtb_pid.
		assertEquals("d", rating.getString("txtb_ratedby"));
		assertEquals(DRIVER_EMAIL, rating.getString("txtb_did"));
		assertEquals(PASSENGER, rating.getString("txtb_pid"));
	}

	@Test
	public void aFailedPassengerLookupClosesTheLoaderAndSaysSo() throws Exception {
		rideEnded();
		synchronized (store()) {
			// A null entry at the head of the passenger list makes the store's lookup fail.
			store().passengers().add(0, null); // a broken record: the server answers 500
		}
		Robolectric.buildActivity(ActivityFeedback.class).setup();
		// The loader dialog must close even on failure, and a generic error toast follows.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The boarded trip as it stands when the passenger pays: the prefs the call screen left, and the booking
	 * accepted, started and ended on the server (which made its payment). Answers the payment's transactionID.
	 */
	private String rideEnded() throws JSONException {
		// The prefs mirror what the call screen stores for a boarded trip. The three store calls
		// then take the booking through accept, start and end, and the end call creates the
		// payment whose transactionID is returned.
		loggedIn();
		prefs().edit().putString("passenger_email", PASSENGER).putString("refference_id", REF)
				.putString("txtb_email_singleton", PASSENGER).putString("name_singleton", "Alice Rider").commit();
		Map<String, String> ids = new HashMap<String, String>();
		ids.put("txtb_pid", PASSENGER);
		ids.put("txtb_did", DRIVER_EMAIL);
		ids.put("refference_id", REF);
		ids.put("Call_Type", "Normal_Booking");
		// No uploads go with these calls, so an empty map is passed.
		Map<String, Store.Upload> none = new HashMap<String, Store.Upload>();
		store().call("driver_response_to_passenger_call", ids, none);
		store().call("start_boarding_by_driver", ids, none);
		return store().call("end_boarding_by_driver", ids, none).getString("transactionID");
	}
}
