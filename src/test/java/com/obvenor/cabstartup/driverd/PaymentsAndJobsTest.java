/*
 * Tests the received-payments list, reached from the dashboard drawer or opened directly. It also
 * covers the payment list fragment, hosted in a bare FragmentActivity, and the advance-booking
 * jobs list. Rows are built straight through each adapter's getView and read with shown, avatar
 * and via. Tests that lock the store while destroying a screen make its request answer, or fail,
 * only after the screen is gone. answered then lets that reply through.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zalnevan.PaymentListFragment;
import com.ixtenia.driver.jobs.ActivityJobs;
import com.models.PaymentListData;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The driver's received payments (drawer) and advance-booking jobs. */
public class PaymentsAndJobsTest extends AppTest {

	@Test
	public void drawerReceivedPaymentsListsTheDriversPaymentsWithFeeAndTax() {
		loggedIn();
		Activity dashboard = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup().get();
		// The back view opens the drawer, where the payments entry leads to PaymentHistory.
		dashboard.findViewById(R.id.back).performClick();
		dashboard.findViewById(R.id.txt_payments).performClick();
		Activity payments = next(dashboard, PaymentHistory.class);
		ListView list = (ListView) payments.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// The list must hold one row per payment the store keeps for this driver.
		assertEquals(store().payments(DRIVER_EMAIL).size(), list.getCount());
		// newest first; amount = payment + stored fee (1) + tax (2), at most two decimals, none when zero
		View card = row(list, 0), cash = row(list, 3);
		assertEquals("Dan Walker\nMay 12, 2024\nAmount: 17\nPaid by \nInvoice no.: TXN5004\nTransaction Successful.", shown(card));
		assertEquals("Alice Rider\nMay 09, 2024\nAmount: 14.8\nPaid by \nInvoice no.: TXN5001\nTransaction Successful.", shown(cash));
		// The payment method shows only as the icon drawn at the end of the "Paid by" text, which
		// is why that text is empty in both rows.
		assertEquals(R.drawable.ic_card, via(card));
		assertEquals(R.drawable.ic_cash, via(cash));
		assertEquals(View.GONE, payments.findViewById(R.id.noPayments).getVisibility());
		assertEquals("Received Payments", text(payments, R.id.heading));
	}

	@Test
	public void aDriverWithoutPaymentsSeesTheEmptyView() {
		loggedIn();
		// Pointing driver_email at a driver with no payments makes the store answer an empty list.
		prefs().edit().putString("driver_email", "sam@drivers.example").commit();
		Activity payments = Robolectric.buildActivity(PaymentHistory.class).setup().get();
		View empty = payments.findViewById(R.id.noPayments);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) payments.findViewById(R.id.list)).getCount());
	}

	@Test
	public void aRecycledPaymentRowOfAPassengerWithoutAPictureShowsTheDefaultAvatar() {
		loggedIn();
		Activity payments = Robolectric.buildActivity(PaymentHistory.class).setup().get();
		ListView list = (ListView) payments.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		View dan = row(list, 0);
		// The first row starts with the default avatar and switches once its download shows.
		// Waiting for that leaves a row whose image is no longer the default, ready to be
		// recycled.
		waitFor(() -> avatar(dan) != R.drawable.avatar_user);
		// Searches the adapter for the passenger without a picture; the loop assumes that entry is
		// present.
		int carol = 0;
		while (!"Carol Hail".equals(((PaymentListData) list.getAdapter().getItem(carol)).getTxtb_name()))
			carol++;
		// Passing the recycled row as convertView checks that the adapter resets the image instead
		// of keeping the previous passenger's picture.
		assertEquals(R.drawable.avatar_user, avatar(list.getAdapter().getView(carol, dan, list)));
	}

	@Test
	public void paymentListFragmentListsTheDriversPaymentsAndOutlivesItsScreen() {
		loggedIn();
		// Each call of withPaymentList builds a fresh host with its own fragment.
		ListView list = (ListView) withPaymentList().get().findViewById(R.id.list);
		waitFor(() -> list.getCount() > 0);
		assertEquals(store().payments(DRIVER_EMAIL).size(), list.getCount());
		assertEquals("Dan Walker", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());

		synchronized (store()) { // the server answers once the screen is gone
			// A second host is built and destroyed inside the lock, so its fragment's request is
			// answered only after it is gone.
			withPaymentList().pause().stop().destroy();
		}
		answered();
	}

	@Test
	public void receivedPaymentsLeftBeforeTheServerFailsLetItsAnswerGo() {
		loggedIn();
		synchronized (store()) { // the server fails, once the screen is gone
			// A null payment in the store makes that request fail.
			store().payments().add(null);
			Robolectric.buildActivity(PaymentHistory.class).setup().pause().stop().destroy();
		}
		answered();
	}

	private static ActivityController<FragmentActivity> withPaymentList() {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		// Adding to android.R.id.content and executing pending transactions attaches the fragment
		// at once, so its views exist when the caller gets the host.
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PaymentListFragment()).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		return host;
	}

	@Test
	public void advanceBookingJobsListsTheDriversAdvanceBookings() {
		loggedIn();
		// nothing in the app opens ActivityJobs, so it is started directly
		Activity jobs = Robolectric.buildActivity(ActivityJobs.class).setup().get();
		ListView list = (ListView) jobs.findViewById(R.id.lv_jobs);
		waitFor(() -> list.getAdapter() != null);
		// The driver has exactly two advance bookings. Their order is not fixed, so both rows are
		// joined and searched.
		assertEquals(2, list.getCount());
		String rows = shown(row(list, 0)) + "\n" + shown(row(list, 1));
		assertTrue(rows, rows.contains("Name: Bob Fare\nStatus: pending\nDate & Time: 2030-06-01 09:30:00\nCross Street: 3 Park End, Oxford\n"
				+ "Destination: " + store().booking("ADV2001").optString("end_address") + "\nETS to Pick Up Location: 25 mins"));
		assertTrue(rows, rows.contains("Name: Carol Hail\nStatus: confirmed\nDate & Time: 2030-06-02 18:00:00\n"));
	}

	private static View row(ListView list, int i) {
		// A null convertView makes the adapter inflate a fresh row.
		return list.getAdapter().getView(i, null, list);
	}

	/** The resource the row's picture was made from (-1 once a downloaded one shows). */
	private static int avatar(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
	}

	/** The resource of the payment method's icon drawn after "Paid by". */
	private static int via(View row) {
		// Index 2 of getCompoundDrawables is the right-hand drawable.
		return shadowOf(((TextView) row.findViewById(R.id.payment)).getCompoundDrawables()[2]).getCreatedFromResId();
	}
}
