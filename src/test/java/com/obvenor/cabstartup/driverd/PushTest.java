/*
 * Sends GCM pushes through Platform.push and checks what the app does with each. Account status
 * pushes update the dashboard label and the stored AccountStatus. Admin and verification pushes
 * post notifications whose content intents open AdminNotification, and a chat push stores sender
 * and message in prefs. Any of these pushes while logged out leaves notifications and prefs
 * untouched. opened taps a notification by building the activity from its saved intent, then
 * returns the text of the dialog it shows.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Account status, admin message and verification pushes. */
public class PushTest extends AppTest {

	@Test
	public void accountStatusPushTurnsTheDashboardStatus() {
		loggedIn();
		prefs().edit().putString("AccountStatus", "Activated").commit();
		ActivityIxteNiaDriver a = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup().get();
		assertEquals("Active", text(a, R.id.txt_ac_active));
		// Platform.push runs the receiver and any services it started to completion, so the label
		// can be checked straight after.
		Platform.push("Message", "Account Status", "status", "Deactivated");
		assertEquals("Deactive", text(a, R.id.txt_ac_active));
		assertEquals("Deactivated", prefs().getString("AccountStatus", ""));
		Platform.push("Message", "Account Status", "status", "Activated");
		assertEquals("Active", text(a, R.id.txt_ac_active));
	}

	@Test
	public void adminMessageNotificationOpensItsText() {
		loggedIn();
		Platform.push("Message", "Cabstartup Message", "data", "Roadworks on the ring road");
		// The verification push posts under a different notification id, so the admin message is
		// still there to be opened.
		Platform.push("Message", "Account verification Status", "status", "verified");
		assertEquals("Cab Startup Admin\nRoadworks on the ring road\nOK", opened(3545));
	}

	@Test
	public void verificationPushTellsVerifiedFromNot() {
		loggedIn();
		Platform.push("Message", "Account verification Status", "status", "verified");
		assertTrue(opened(2489).contains(app.getString(R.string.account_verified)));
		Platform.push("Message", "Account verification Status", "status", "rejected");
		assertTrue(opened(2489).contains(app.getString(R.string.account_unverified)));
	}

	@Test
	public void pushesWhileLoggedOutDoNothing() {
		// login_status false is the logged-out state. AccountStatus is seeded so the test can show
		// that the status push did not change it.
		prefs().edit().putBoolean("login_status", false).putString("AccountStatus", "Activated").commit();
		Platform.push("Message", "Cabstartup Message", "data", "hello");
		Platform.push("Message", "Account verification Status", "status", "verified");
		Platform.push("Message", "Account Status", "status", "Deactivated");
		assertEquals(0, shadowOf(notifications()).size());
		assertEquals("Activated", prefs().getString("AccountStatus", ""));
	}

	@Test
	public void chatPushKeepsTheMessage() {
		loggedIn();
		Platform.push("Message", "Chat", "Type", "text", "chat_id", "1");
		// The chat message reaches prefs asynchronously, so the test waits for it.
		waitFor(() -> prefs().contains("message"));
		assertEquals("Alice Rider: Hi, I am at the front door", prefs().getString("sender", "") + ": " + prefs().getString("message", ""));
	}

	/** Taps the notification: opens the activity of its content intent and gives what its dialog shows. */
	private String opened(int id) {
		Notification n = shadowOf(notifications()).getNotification(id);
		// The pending intent is unwrapped to the intent it would start, which must target
		// AdminNotification.
		Intent target = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AdminNotification.class.getName(), target.getComponent().getClassName());
		Robolectric.buildActivity(AdminNotification.class, target).setup();
		return shown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
