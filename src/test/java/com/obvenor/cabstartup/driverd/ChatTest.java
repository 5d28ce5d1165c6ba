/*
 * Tests the chat inbox and the conversation screen against the in-memory server store. openInbox
 * logs in, waits until the dashboard has filled the app's profile email, taps the drawer entry and
 * builds ChatInbox from the started intent. It keeps that inbox in a field that open, pull and
 * refresh then use. message() writes rows to the store as the server would keep them, and
 * Platform.push delivers the chat pushes that refer to them by chat_id. The @After step resets
 * ChatActivity1's static flags, which would otherwise carry over into the next test.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtenia.driver.chat.ChatActivity1;
import com.ixtenia.driver.chat.ChatInbox;
import com.ixtenia.driver.chat.ChatMessage;
import com.ixtenia.driver.chat.ModelConversationList;
import com.ixtenia.driver.chat.TimeConversion;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The chat inbox and the chat conversation, from the dashboard's drawer. */
public class ChatTest extends AppTest {

	/**
	 * Set by openInbox, or directly by a test; open, pull and refresh need it set first.
	 */
	private ChatInbox inbox;

	@After
	public void leaveChat() {
		ChatActivity1.isChatRunning = false;
		ChatActivity1.isFromCalling = false;
		ChatActivity1.isFromInbox = false;
	}

	@Test
	public void inboxListsConversationsPageByPageAndOpensOne() throws Exception {
		// 14 older conversations besides the seed's 4: 18, more than a page of 15
		String[] more = {"1,3", "1,4", "1,5", "1,6", "1,7", "1,103", "1,104", "1,2,4", "1,2,5", "1,2,6", "1,2,7", "1,3,4", "1,3,5", "1,3,6"};
		// The day of the month is 20 - i, so i=0 gets day 20 and i=13 gets day 7, and each added
		// row is older than the one before it.
		for (int i = 0; i < more.length; i++) {
			message(DRIVER_EMAIL, more[i], "old " + i, String.format("2024-04-%02d 10:00:00", 20 - i));
		}
		ListView list = list(openInbox());
		// The first page shows 15 rows.
		assertEquals(15, list.getCount());
		assertEquals("Emma Estate,Mike Mpv", name(list, 0));
		assertEquals("Emma Estate,Erin Farfield", name(list, 14));
		assertTrue(shown(list), shown(list).startsWith("Emma Estate,Mike Mpv\n09:00 AM 03 May 2024\nEmma Estate\n"));

		// Each pull asks for the next page; here it adds the remaining 3 rows, for 18.
		pull();
		waitFor(() -> list.getCount() == 18);
		assertEquals("Mike Mpv,Eve Executive", name(list, 15));
		assertEquals("Mike Mpv,Sam Saloon", name(list, 17));
		assertFalse(refresh().isRefreshing());
		pull(); // the last page: nothing more
		waitFor(() -> !refresh().isRefreshing());
		assertEquals(18, list.getCount());

		// The conversation opened here holds three messages, so open waits for a count of 3.
		ChatActivity1 chat = open("Alice Rider", 3).get();
		assertEquals("Alice Rider", text(chat, R.id.heading));
		assertTrue(shown(messages(chat)).contains("Hi, I am at the front door"));
	}

	@Test
	public void conversationShowsWhoSentWhatAndSendsText() throws Exception {
		openInbox();
		ChatActivity1 chat = open("Alice Rider", 3).get();
		String screen = shown(messages(chat));
		assertTrue(screen, screen.contains("Alice Rider  01/05/2024 07:58:00 AM\nHi, I am at the front door\n"
				+ "Tom Tester  01/05/2024 07:59:00 AM\nOn my way, two minutes\nAlice Rider  01/05/2024 08:00:00 AM\nThanks!"));
		// View type 0 is a received message and 1 is one the driver sent, as the type helper
		// documents.
		assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(type(chat, 0), type(chat, 1), type(chat, 2)));

		((EditText) chat.findViewById(R.id.messageEdit)).setText("Running late, sorry");
		// The send button acts on touch down and up rather than on a click, because the same
		// button records a voice message when the field is empty.
		touch(chat.findViewById(R.id.chatSendButton), MotionEvent.ACTION_DOWN);
		touch(chat.findViewById(R.id.chatSendButton), MotionEvent.ACTION_UP);
		waitFor(() -> "Message sent.".equals(ShadowToast.getTextOfLatestToast()));
		// The last stored row of the conversation is the one just sent.
		JSONObject sent = last("1,101");
		assertEquals(DRIVER_EMAIL + " text Running late, sorry", sent.getString("txtb_sid") + " " + sent.getString("chat_type") + " " + sent.getString("txtb_msg"));
		assertEquals("", text(chat, R.id.messageEdit));

		chat.findViewById(R.id.back).performClick();
		// Reopening shows four messages; the one sent is at index 3 and is marked outgoing (isIn
		// false).
		ChatActivity1 again = open("Alice Rider", 4).get();
		ChatMessage back = (ChatMessage) messages(again).getItemAtPosition(3);
		assertEquals("Tom Tester Running late, sorry false", back.getSender() + " " + back.getMessage() + " " + back.isIn());
		assertEquals(1, type(again, 3));
	}

	@Test
	public void emptyFieldRecordsAVoiceMessageThatIsSentAndPlays() throws Exception {
		openInbox();
		ChatActivity1 chat = open("Alice Rider", 3).get();
		View send = chat.findViewById(R.id.chatSendButton);
		View panel = chat.findViewById(R.id.main_audio);
		// Bytes that record writes to the recorder's output file, so that the upload can be
		// compared with them.
		byte[] sound = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

		record(chat, send, sound);
		// Cancelling hides the panel; record has already shown that nothing was sent, since the
		// store still held 3 messages.
		chat.findViewById(R.id.cancel).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		record(chat, send, sound);
		chat.findViewById(R.id.ok).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		waitFor(() -> "Message sent.".equals(ShadowToast.getTextOfLatestToast()));
		// Only the confirmed recording was sent, so the conversation now holds 4 messages.
		assertEquals(4, store().chats("1,101").size());
		JSONObject sent = last("1,101");
		assertEquals("voice", sent.getString("chat_type"));
		// Adding 9 skips the nine characters of "/uploads/", which leaves the file name that keys
		// the store's uploads.
		String file = sent.getString("txtb_msg").substring(sent.getString("txtb_msg").indexOf("/uploads/") + 9);
		assertTrue(Arrays.equals(sound, store().uploads().get(file).data));

		chat.findViewById(R.id.back).performClick();
		ChatActivity1 again = open("Alice Rider", 4).get();
		assertEquals(sent.getString("txtb_msg"), ((ChatMessage) messages(again).getItemAtPosition(3)).getMessage());
		TextView voice = find(messages(again), "Voice message");
		voice.performClick();
		// Playing switches the icon to pause; after 300 ms of advanced time it is back to play.
		waitFor(() -> icon(voice) == android.R.drawable.ic_media_pause);
		advance(300);
		assertEquals(android.R.drawable.ic_media_play, icon(voice));
	}

	@Test
	public void pushedMessageShowsInTheOpenChatOrAsANotification() throws Exception {
		openInbox();
		ActivityController<ChatActivity1> open = open("Alice Rider", 3);
		// The push carries only the chat_id of a row already written to the store by message().
		Platform.push("Message", "Chat", "Type", "text", "chat_id", message("alice@passengers.example", "1,101", "Are you near?", "2024-05-05 10:00:00"));
		waitFor(() -> shown(messages(open.get())).contains("Alice Rider  05/05/2024 10:00:00 AM\nAre you near?"));
		// A message for the conversation that is open shows in its list and posts no notification.
		assertNull(notification());

		// another conversation's message while this one is open
		Platform.push("Message", "Chat", "Type", "text", "chat_id", message("bob@passengers.example", "1,102", "Found it?", "2024-05-05 10:01:00"));
		waitFor(() -> notification() != null);
		// The title and the text are joined with a space to be checked in one assertion.
		assertEquals("Message from Passenger Bob Fare", notification().extras.getString(Notification.EXTRA_TITLE) + " " + notification().extras.getString(Notification.EXTRA_TEXT));
		assertFalse(shown(messages(open.get())).contains("Found it?"));

		// Once the chat is destroyed, a message for that same conversation becomes a notification,
		// whose content intent opens the chat.
		open.pause().stop().destroy();
		Platform.push("Message", "Chat", "Type", "text", "chat_id", message("alice@passengers.example", "1,101", "Still there?", "2024-05-05 10:02:00"));
		waitFor(() -> notification().extras.getString(Notification.EXTRA_TEXT).equals("Alice Rider"));
		ChatActivity1 chat = Robolectric.buildActivity(ChatActivity1.class, shadowOf(notification().contentIntent).getSavedIntent()).setup().get();
		assertEquals("Alice Rider", text(chat, R.id.heading));
		waitFor(() -> messages(chat).getCount() == 5); // the history's five, the pushed one among them once
		ChatMessage pushed = (ChatMessage) messages(chat).getItemAtPosition(4);
		assertEquals("Alice Rider Still there? true", pushed.getSender() + " " + pushed.getMessage() + " " + pushed.isIn());
	}

	@Test
	public void aChatShownAgainTakesOnlyItsOwnPushes() throws Exception {
		openInbox();
		ActivityController<ChatActivity1> alice = open("Alice Rider", 3);
		Platform.push("Message", "Chat", "Type", "text", "chat_id", message("bob@passengers.example", "1,102", "Found it?", "2024-05-05 10:01:00"));
		waitFor(() -> notification() != null);
		alice.pause(); // the driver taps the notification, reads Bob's chat and goes back to Alice's
		ActivityController<ChatActivity1> bob = Robolectric.buildActivity(ChatActivity1.class, shadowOf(notification().contentIntent).getSavedIntent()).setup();
		waitFor(() -> messages(bob.get()).getCount() == 2);
		bob.pause();
		alice.resume();
		bob.stop().destroy();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Platform.push("Message", "Chat", "Type", "text", "chat_id", message("bob@passengers.example", "1,102", "Still looking", "2024-05-05 10:03:00"));
		waitFor(() -> notification() != null);
		// Alice's chat was resumed after Bob's had been open, and it must not take a push meant
		// for Bob's conversation.
		assertFalse(shown(messages(alice.get())).contains("Still looking"));
	}

	@Test
	public void inboxOpenedOfflineLoadsOnARefreshOnlineAndOpensTheRowTapped() throws Exception {
		message("gone@passengers.example", "1,999", "Bye", "2024-05-02 11:00:00"); // with a passenger whose account is gone
		loggedIn();
		ActivityIxteNiaDriver dashboard = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup().get();
		waitFor(() -> ((App) dashboard.getApplication()).getmEmail() != null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		dashboard.findViewById(R.id.inbox).performClick();
		shadowOf(cm).setActiveNetworkInfo(null); // the signal drops as the inbox opens
		inbox = next(dashboard, ChatInbox.class);
		// With no network, a pull does not refresh: the spinner is already stopped afterwards.
		pull();
		assertFalse(refresh().isRefreshing());
		shadowOf(cm).setActiveNetworkInfo(online);
		// Online, the pull loads the list.
		pull();
		waitFor(() -> !refresh().isRefreshing());
		ListView list = list(inbox);
		assertEquals(4, list.getCount());
		// Lets the rows lay out, so that getChildAt finds the tapped row.
		advance(50);
		assertEquals("Alice Rider", name(list, 3));
		list.performItemClick(list.getChildAt(3), 3, 3);
		// The tap starts the chat with the row's conversation id in the RECIVER_IDS extra.
		assertEquals("1,101", shadowOf(inbox).getNextStartedActivity().getStringExtra("RECIVER_IDS"));
	}

	@Test
	public void timeConversionGivesTheDateAndTheTime() {
		// Calendar months count from zero; hour 21 comes out as 09 PM, and the date part puts the
		// day before the month.
		String ms = String.valueOf(new GregorianCalendar(2024, Calendar.MAY, 3, 21, 15, 30).getTimeInMillis());
		assertEquals("03/05/2024 09:15:30 PM", TimeConversion.getDate(ms) + " " + TimeConversion.getTime(ms));
	}

	/** Logged in, through the dashboard (whose get_driver fills the app's profile) to the drawer's inbox. */
	private ChatInbox openInbox() {
		loggedIn();
		ActivityIxteNiaDriver dashboard = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup().get();
		// The inbox is opened only after the dashboard's get_driver answer has set the app's
		// email.
		waitFor(() -> ((App) dashboard.getApplication()).getmEmail() != null);
		dashboard.findViewById(R.id.inbox).performClick();
		inbox = next(dashboard, ChatInbox.class);
		// Waits for the first rows, then gives them 50 ms to lay out.
		waitFor(() -> list(inbox).getCount() > 0);
		advance(50);
		return inbox;
	}

	/** Taps the inbox row with that name; waits until the conversation shows that many messages. */
	private ActivityController<ChatActivity1> open(String name, int count) {
		ListView list = list(inbox);
		for (int i = 0; i < list.getCount(); i++) {
			if (name(list, i).equals(name)) {
				// Child views exist only for visible rows, so the position is offset by the first
				// visible one.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
			}
		}
		// The conversation is built from the intent that the row tap started.
		ActivityController<ChatActivity1> chat = Robolectric.buildActivity(ChatActivity1.class, shadowOf(inbox).getNextStartedActivity()).setup();
		waitFor(() -> messages(chat.get()).getCount() == count);
		advance(50);
		return chat;
	}

	/** Holds the send button with the field empty while the microphone gives that sound, then lets go. */
	private static void record(ChatActivity1 chat, View send, byte[] sound) throws Exception {
		touch(send, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.main_audio).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.ok).getVisibility());
		// Reads the activity's private recorder field to reach its shadow.
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(chat, "recorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		// Writes the sound to the recorder's output path, where a real recording would leave its
		// file.
		Files.write(Paths.get(recorder.getOutputPath()), sound);
		touch(send, MotionEvent.ACTION_UP);
		// After the button is released, the confirm button shows and nothing has been sent yet.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.ok).getVisibility());
		assertEquals(3, store().chats("1,101").size());
	}

	/** A message that another user sent (through their app), as the server stores it; answers its chat_id. */
	private static String message(String from, String conversation, String text, String time) throws JSONException {
		synchronized (store()) {
			// The id is 100 plus the number of stored rows, so with 20 rows it is "120"; ids stay
			// unique while rows are only added.
			String id = String.valueOf(100 + store().chats().size());
			store().chats().add(new JSONObject().put("chat_id", id).put("txtb_rid", conversation).put("txtb_sid", from)
					.put("chat_type", "text").put("txtb_msg", text).put("time", time));
			return id;
		}
	}

	private static JSONObject last(String conversation) {
		List<JSONObject> chats = store().chats(conversation);
		return chats.get(chats.size() - 1);
	}

	/**
	 * Drags the inbox down from its top, past the refresh distance. The spinner's view animation then ends as a
	 * draw pass ends it (Robolectric steps view animations but never calls View.onAnimationEnd), and the refresh runs.
	 */
	private void pull() {
		SwipeRefreshLayout layout = refresh();
		// Each step is 40 dp converted to pixels by the display density, so the eight moves drag
		// the list down 320 dp.
		float x = layout.getWidth() / 2f, step = 40 * layout.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 8; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * step, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 10 + 8 * step, 0));
		// Releasing past the refresh distance starts the refresh.
		assertTrue(layout.isRefreshing());
		// Lets the spinner's animation run before its end is called by reflection on the child
		// found by class name; the 3000 ms then let the refresh's request and its answer be
		// handled.
		advance(300);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
				ReflectionHelpers.callInstanceMethod(layout.getChildAt(i), "onAnimationEnd");
			}
		}
		advance(3000);
	}

	private SwipeRefreshLayout refresh() {
		return (SwipeRefreshLayout) inbox.findViewById(R.id.swipe_container);
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// An event at (5, 5), inside the view's bounds.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
	}

	private static ListView list(ChatInbox inbox) {
		return (ListView) inbox.findViewById(R.id.conversation_list);
	}

	private static String name(ListView list, int position) {
		return ((ModelConversationList) list.getItemAtPosition(position)).getName();
	}

	private static ListView messages(ChatActivity1 chat) {
		return (ListView) chat.findViewById(R.id.messagesContainer);
	}

	/** 1: a message the driver sent (green row), 0: a received one. */
	private static int type(ChatActivity1 chat, int position) {
		return messages(chat).getAdapter().getItemViewType(position);
	}

	private static TextView find(View v, String text) {
		// Depth-first search of the view tree for the first TextView with exactly this text; null
		// when there is none.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static int icon(TextView v) {
		// Index 0 of the compound drawables is the left one, which holds the play or pause icon.
		return shadowOf(v.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private Notification notification() {
		// Looks up the notification posted under id 12345; null when none is posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12345);
	}
}
