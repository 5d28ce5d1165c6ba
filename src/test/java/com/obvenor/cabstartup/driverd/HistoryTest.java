/*
 * Opens trip history from the dashboard's drawer and directly, checks rows, the next page loaded
 * by a pull-down swipe, the empty view, and the chat and call buttons on a row. One test lets the
 * server fail after the screen is destroyed and waits for the AsyncTask pool to go idle. Rows are
 * built through the adapter's getView, with and without a view to reuse.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixtenia.driver.chat.ChatActivity1;
import com.ixtenia.driver.history.ActivityHistory;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The driver's finished trips, from the dashboard's drawer, page by page. */
public class HistoryTest extends AppTest {

	/** A row's chat button leaves ChatActivity1's static flag set for a chat screen these tests do not open. */
	@After
	public void resetChatFlag() {
		ChatActivity1.isFromInbox = false;
	}

	@Test
	public void drawerHistoryListsTripsPageByPageWithChatAndCall() {
		loggedIn();
		Activity dashboard = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup().get();
		// The dashboard stores userId once its profile load is done; the drawer is used only after
		// that.
		waitFor(() -> !prefs().getString("userId", "").isEmpty());
		dashboard.findViewById(R.id.back).performClick();
		dashboard.findViewById(R.id.history).performClick();
		Activity history = next(dashboard, DriverHistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.driver_history_list);
		// The first page holds ten trips.
		waitFor(() -> list.getCount() == 10);
		// newest first; the total is the trip's payment plus the stored fee (1) and tax (2)
		assertEquals("Dan Walker\nTrip ID: 3012\n2024-05-12 19:18:00\nFrom:  40 Abingdon Road, Oxford\nTo:  8 North Parade, Oxford\n"
				+ "Total:  17  £\nCall\nChat", shown(row(list, 0)));

		// The pull-down loads the next page; advance lets the refresh run before the count is
		// checked.
		swipe(history);
		advance(3000);
		// Twelve rows in all, the newest trip still first and the oldest last.
		waitFor(() -> list.getCount() == 12);
		assertTrue(shown(row(list, 0)).startsWith("Dan Walker\nTrip ID: 3012"));
		assertTrue(shown(row(list, 11)).startsWith("Alice Rider\nTrip ID: 3001"));

		row(list, 0).findViewById(R.id.chat_btn).performClick();
		Intent chat = shadowOf(history).getNextStartedActivity();
		assertEquals(ChatActivity1.class.getName(), chat.getComponent().getClassName());
		// The chat goes to the driver's own id followed by the rider's.
		assertEquals("1,104", chat.getStringExtra("RECIVER_IDS"));
		assertEquals("Dan Walker", chat.getStringExtra("name"));
		row(list, 0).findViewById(R.id.call_btn).performClick();
		Intent call = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// Calling opens the dialer with the rider's number, not a direct call.
		assertEquals("tel:07700900104", call.getDataString());
	}

	@Test
	public void noTripsShowsTheEmptyViewAndASwipeLoadsNothing() {
		loggedIn();
		// A driver with no trips shows the noTrips view, and a swipe still adds no rows.
		prefs().edit().putString("driver_email", "sam@drivers.example").commit();
		Activity history = Robolectric.buildActivity(DriverHistoryActivity.class).setup().get();
		View empty = history.findViewById(R.id.noTrips);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		swipe(history);
		advance(3000);
		waitFor(() -> true);
		assertEquals(0, ((ListView) history.findViewById(R.id.driver_history_list)).getCount());
	}

	@Test
	public void historyLeftBeforeTheServerFailsLetsItsAnswerGo() {
		loggedIn();
		// A null booking makes the server fail; the lock holds the answer until the activity is
		// destroyed.
		synchronized (store()) { // the server fails, once the screen is gone
			store().bookings().add(null);
			Robolectric.buildActivity(DriverHistoryActivity.class).setup().pause().stop().destroy();
		}
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Passes once the pool has no running task, so the failed answer has been handled on the
		// closed screen.
		waitFor(() -> pool.getActiveCount() == 0);
		waitFor(() -> true);
	}

	@Test
	public void activityHistoryListsTheFirstPageWithTripIdsAndOpensChat() {
		loggedIn();
		prefs().edit().putString("userId", "1").commit();
		ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.lv_history);
		waitFor(() -> list.getCount() == 10);
		assertTrue(shown(row(list, 0)).startsWith("Dan Walker\nTrip ID: 3012\n"));
		assertTrue(shown(row(list, 9)).startsWith("Carol Hail\nTrip ID: 3003\n"));
		row(list, 1).findViewById(R.id.chat_btn).performClick();
		assertEquals("1,103", shadowOf(history).getNextStartedActivity().getStringExtra("RECIVER_IDS"));
		// Dan's row, once his picture shows, reused for Carol, who has none
		View reused = row(list, 0);
		waitFor(() -> avatar(reused) != R.drawable.avatar_user);
		// Reusing the first row, whose picture has loaded, for a rider with no picture must reset
		// it to avatar_user.
		assertEquals(R.drawable.avatar_user, avatar(list.getAdapter().getView(9, reused, list)));
	}

	private static View row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row.
		return list.getAdapter().getView(i, null, list);
	}

	private static int avatar(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.user_imgView)).getDrawable()).getCreatedFromResId();
	}

	/** A finger dragged down the list (at its top), as a user pulls for more. */
	private static void swipe(Activity history) {
		View layout = history.findViewById(R.id.swipeContainer);
		long t = SystemClock.uptimeMillis();
		// x stays at 50 while y goes 100, 150, 250 and 300: a 200-pixel drag down, ending in
		// ACTION_UP.
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_UP, 300}}) {
			MotionEvent ev = MotionEvent.obtain(t, t, e[0], 50, e[1], 0);
			layout.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}
}
