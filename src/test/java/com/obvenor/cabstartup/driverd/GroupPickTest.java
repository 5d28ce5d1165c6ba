/*
 * Opens the chat with a seeded location and sign-in, presses its group button, and drives
 * NearDriversActivity by ticking rows, scrolling as needed, and pressing Done. The result intent
 * is handed back to the chat with receiveResult, and a message is then sent by touch so the store
 * shows which receivers it went to. ChatActivity1 keeps static flags, set before each chat opens
 * and cleared after each test.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ixtenia.driver.chat.ChatActivity1;
import com.ixtenia.driver.chat.NearDriversActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The chat's group button → NearDriversActivity → the checked drivers back to the chat. */
public class GroupPickTest extends AppTest {

	/**
	 * The flags are static, so without this reset they would carry into later tests.
	 */
	@After
	public void leaveChat() {
		ChatActivity1.isChatRunning = false;
		ChatActivity1.isFromInbox = false;
	}

	@Test
	public void groupButtonReturnsTheCheckedDrivers() throws Exception {
		// Copies of driver 7 with ids 8 to 10, each 0.001° further south (id 8 at 51.6645), so the
		// list scrolls.
		synchronized (store()) { // three more drivers, just past Erin: the list is longer than the screen
			for (int id = 8; id <= 10; id++) {
				store().drivers().add(new JSONObject(store().driverById("7").toString()).put("txtb_id", "" + id)
						.put("txtb_email", "d" + id + "@drivers.example").put("txtb_name", "Driver " + id).put("txtb_latit", "" + (51.6725 - id / 1000.0)));
			}
		}
		ChatActivity1 chat = chatWithEmma();
		// Row 0 is ticked twice and so ends unticked, leaving ids 3 and 8 in the result.
		Intent result = pick(chat, 0, 6, 1, 0); // Emma, Driver 8 (scrolled to: the row Emma's left), Mike, Emma again
		assertEquals("3, 8", result.getStringExtra("RECIVER_IDS"));
		// Once a group is picked the chat starts with no messages shown.
		assertEquals(0, ((ListView) chat.findViewById(R.id.messagesContainer)).getCount());
		// Sent messages go to the sender's own id followed by the picked ids.
		assertEquals("1,3,8", send(chat, "Hello group"));
	}

	@Test
	public void aNewPickStartsUnchecked() throws Exception {
		ChatActivity1 chat = chatWithEmma();
		pick(chat, 0, 2);
		// Only the row of this second pick is returned, as pick() also asserts every visible box
		// starts unticked.
		assertEquals("5", pick(chat, 3).getStringExtra("RECIVER_IDS"));
		assertEquals("1,5", send(chat, "Just Bill"));
	}

	/** The driver at the seed position, logged in, with the profile the dashboard's get_driver sets, in the chat with Emma opened from the inbox. */
	private ChatActivity1 chatWithEmma() {
		loggedIn();
		((App) app).setmEmail(DRIVER_EMAIL);
		((App) app).setmName("Tom Tester");
		((App) app).setmId("1");
		// GPS is enabled and set to a fixed point, which the list's order of drivers is checked
		// against.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.7520);
		here.setLongitude(-1.2577);
		shadowOf(lm).simulateLocation(here);
		ChatActivity1.isFromInbox = true;
		Intent open = new Intent(app, ChatActivity1.class).putExtra("RECIVER_IDS", "1,2").putExtra("name", "Emma Estate");
		ChatActivity1 chat = Robolectric.buildActivity(ChatActivity1.class, open).setup().get();
		// The chat with the seeded partner shows its two stored messages before the test goes on.
		waitFor(() -> ((ListView) chat.findViewById(R.id.messagesContainer)).getCount() == 2);
		return chat;
	}

	/** Taps the group button, taps these rows' check boxes, taps Done and hands the result back to the chat. */
	private static Intent pick(ChatActivity1 chat, int... rows) {
		chat.findViewById(R.id.group).performClick();
		ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
		NearDriversActivity near = Robolectric.buildActivity(NearDriversActivity.class, request.intent).setup().get();
		ListView list = (ListView) near.findViewById(R.id.lv_drivers);
		waitFor(() -> list.getCount() > 0);
		advance(50);
		assertTrue(shown(list), shown(list).startsWith("Emma Estate\nemma@drivers.example\nMike Mpv\nmike@drivers.example\nEve Executive"));
		for (int i = 0; i < list.getChildCount(); i++) {
			assertFalse(check(list, i).isChecked());
		}
		for (int row : rows) {
			// A ListView has children only for visible rows, so it scrolls by one row's height
			// until the wanted row is on screen.
			while (row > list.getLastVisiblePosition() || row < list.getFirstVisiblePosition()) {
				list.scrollListBy((row < list.getFirstVisiblePosition() ? -1 : 1) * list.getChildAt(0).getHeight());
				advance(20);
			}
			check(list, row).performClick();
		}
		near.findViewById(R.id.txtDone).performClick();
		assertTrue(near.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(near).getResultCode());
		// The chat receives the same result intent, as it would when the picker closes.
		shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(near).getResultIntent());
		return shadowOf(near).getResultIntent();
	}

	private static CheckBox check(ListView list, int row) {
		// Children are indexed from the first visible row, so the row number is shifted by it.
		return (CheckBox) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.chk);
	}

	/** Sends a text in the chat and answers the conversation the server stored it in. */
	private static String send(ChatActivity1 chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
		View button = chat.findViewById(R.id.chatSendButton);
		// Press and release are delivered as touch events, 50 ms apart, rather than a click.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(() -> "Message sent.".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (store()) {
			for (JSONObject c : store().chats()) {
				if (c.getString("txtb_msg").equals(text)) {
					// txtb_rid holds the receivers of the stored message; null is returned when no
					// stored message has this text.
					return c.getString("txtb_rid");
				}
			}
		}
		return null;
	}
}
