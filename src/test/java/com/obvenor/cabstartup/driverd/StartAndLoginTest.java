/*
 * Covers the first screens of the driver app under Robolectric: the splash's routing, logging in
 * with and without remember-me, the refusals made by the login screen and by the server, and
 * asking for a password reset. Each test builds its activities fresh and reads the outcome from
 * the shared preferences, the shadow application's started intents and services, toasts, dialogs
 * and the server's store. noNetwork switches connectivity off for the rest of a test, so it is
 * called only after the steps that need the network.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.ixtenia.driver.otherclasses.ServiceGetLocations;
import com.ixtenia.driver.otherclasses.Singleton;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** App start and routing, log in, lost password. */
public class StartAndLoginTest extends AppTest {

	@Test
	public void splashWaitsForRegistrationThenRoutesByLoginStatus() {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// The splash starts the location service at once, before any screen opens.
		assertEquals(ServiceGetLocations.class.getName(), host().peekNextStartedService().getComponent().getClassName());
		advance(2000); // the registration has not come back yet: the splash asks again and waits
		assertNull(host().peekNextStartedActivity());
		// Once the started services have run, the registrar reports a registration and its id
		// reaches the Singleton, so the next wait can route.
		Platform.runStartedServices();
		assertTrue(GCMRegistrar.isRegistered(app));
		assertEquals(GCMRegistrar.getRegistrationId(app), Singleton.getInstance().getRegId());
		advance(2000);
		// With nobody logged in the splash opens the login screen and finishes itself.
		next(splash, ActivityLogin.class);
		assertTrue(splash.isFinishing());

		loggedIn();
		prefs().edit().putBoolean("journey_running", true).commit();
		ActivitySplash again = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		waitFor(() -> true);
		advance(2000);
		// A logged-in driver goes straight to the dashboard activity.
		next(again, ActivityIxteNiaDriver.class);
		// The default true makes a removed key fail too, so the splash must store false.
		assertFalse(prefs().getBoolean("journey_running", true));
	}

	@Test
	public void splashWithoutNetworkShowsDialogAndCloses() {
		noNetwork();
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		waitFor(() -> true);
		// Even after four seconds no screen opens; the splash shows the no-internet alert and
		// finishes only once it is confirmed.
		advance(4000);
		assertNull(host().peekNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Internet not available", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(splash::isFinishing);
	}

	@Test
	public void loginStoresThePrefsOpensDashboardAndRemembers() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// Ticks remember-me before logging in, so the second login screen below comes up filled
		// and ticked.
		login.findViewById(R.id.checkBox1).performClick();
		clickLogin(login, DRIVER_EMAIL, DRIVER_PASSWORD);
		waitFor(login::isFinishing);
		next(login, ActivityIxteNiaDriver.class);
		assertEquals(DRIVER_EMAIL, prefs().getString("driver_email", null));
		assertTrue(prefs().getBoolean("login_status", false));
		// Currency, tax and fee come from the login answer into three preferences, checked
		// together in one string.
		assertEquals("£ 1.50 2.00", prefs().getString("currency", null) + " " + prefs().getString("tax", null) + " "
				+ prefs().getString("fee", null));
		assertEquals("Activated", prefs().getString("AccountStatus", null));
		// AccountStatus keeps the server's text while account_status is a separate boolean, false
		// here.
		assertFalse(prefs().getBoolean("account_status", true));
		assertTrue(store().driver(DRIVER_EMAIL).getBoolean("loggedIn"));

		ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		assertEquals(DRIVER_EMAIL, text(again, R.id.etUserNameLogin));
		assertEquals(DRIVER_PASSWORD, text(again, R.id.etPasswordLogin));
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
	}

	/** A remembered login, unticked: the password goes in the body (the URL shows no password) and is kept nowhere after. */
	@Test
	public void loginWithoutRememberMeKeepsThePasswordOutOfTheUrlAndThePrefs() throws Exception {
		// The screen starts as remembered, with filled fields and the box ticked, so the click
		// below unticks it.
		prefs().edit().putBoolean("remember_me", true).putString("driver_email_permanant", DRIVER_EMAIL)
				.putString("driver_password", DRIVER_PASSWORD).commit();
		synchronized (store()) {
			store().driver(DRIVER_EMAIL).remove("curr_fee_tax"); // a driver with no fee set: the answer has none
		}
		// The handler may be called on the request thread while the test reads the list, hence the
		// copy-on-write list.
		List<URI> asked = new CopyOnWriteArrayList<>();
		CookieHandler.setDefault(new CookieHandler() { // the host's HTTP client shows it each URL it opens
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
				asked.add(uri);
				return Collections.emptyMap();
			}

			public void put(URI uri, Map<String, List<String>> headers) {
			}
		});
		try {
			ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
			login.findViewById(R.id.checkBox1).performClick();
			login.findViewById(R.id.bLoginLogin).performClick();
			waitFor(login::isFinishing);
		} finally {
			// Reset in finally so later tests are not reported to this handler, even when the
			// login fails.
			CookieHandler.setDefault(null);
		}
		assertTrue(store().driver(DRIVER_EMAIL).getBoolean("loggedIn"));
		// At least one URL carries tag=login in its query and none holds the password; the list of
		// URLs is the failure message.
		assertTrue(asked.toString(), asked.stream().anyMatch(u -> u.getQuery().contains("tag=login"))
				&& asked.stream().noneMatch(u -> u.toString().contains(DRIVER_PASSWORD)));
		assertNull(prefs().getString("driver_password", null));
		ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// Nothing is prefilled after an unticked login: both fields together give "".
		assertEquals("", text(again, R.id.etUserNameLogin) + text(again, R.id.etPasswordLogin));
		assertFalse(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void loginChecksFieldsAndShowsTheServersError() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// An invalid email is refused on the screen as the field's error.
		clickLogin(login, "driver@", DRIVER_PASSWORD);
		assertEquals("Email Address not valid", error(login, R.id.etUserNameLogin));
		clickLogin(login, DRIVER_EMAIL, "12345");
		assertEquals("Password must be greater than 6 characters", error(login, R.id.etPasswordLogin));

		// "secret9" passes the length check and reaches the server, whose refusal shows in the
		// login error dialog.
		clickLogin(login, DRIVER_EMAIL, "secret9");
		assertEquals("Incorrect password", loginError());
		// Cancelling closes the dialog and leaves the login screen open and the driver logged out,
		// both in the preferences and in the store.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_login).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
		assertFalse(prefs().getBoolean("login_status", false));
		assertFalse(store().driver(DRIVER_EMAIL).getBoolean("loggedIn"));

		noNetwork();
		clickLogin(login, DRIVER_EMAIL, DRIVER_PASSWORD);
		// Without a network the same dialog shows the internet error and no screen opens.
		assertEquals(app.getString(R.string.error_internet), loginError());
		assertNull(host().peekNextStartedActivity());
	}

	@Test
	public void lostPasswordShowsTheServersMessage() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.lost_password).performClick();
		LostPasswordActivity lost = next(login, LostPasswordActivity.class);
		// The reset answer is toasted and the store marks the driver as having been sent one.
		assertEquals("A password reset link has been sent to " + DRIVER_EMAIL, askReset(lost, DRIVER_EMAIL));
		assertTrue(store().driver(DRIVER_EMAIL).has("passwordResetSent"));
		// An unknown email is refused with a message that names it.
		assertEquals("No account is registered with nobody@test.example", askReset(lost, "nobody@test.example"));
	}

	@Test
	public void lostPasswordScreenSurvivesARotation() throws Exception {
		// Recreated straight away, the screen must still send the request.
		LostPasswordActivity lost = Robolectric.buildActivity(LostPasswordActivity.class).setup().recreate().get();
		assertEquals("A password reset link has been sent to " + DRIVER_EMAIL, askReset(lost, DRIVER_EMAIL));
	}

	private static ShadowApplication host() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private void noNetwork() {
		// Mobile and wifi both report disconnected and there is no active network, so either way
		// of asking about connectivity reads offline.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false,
					NetworkInfo.State.DISCONNECTED));
		}
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static void clickLogin(Activity login, String email, String password) {
		((EditText) login.findViewById(R.id.etUserNameLogin)).setText(email);
		((EditText) login.findViewById(R.id.etPasswordLogin)).setText(password);
		login.findViewById(R.id.bLoginLogin).performClick();
	}

	private static String error(Activity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		// Returns null when the field shows no error, instead of throwing.
		return e == null ? null : e.toString();
	}

	/** The login error dialog's text, once it shows. */
	private static String loginError() {
		// The latest dialog may first be another one, so the wait also needs it showing and
		// holding the error text view.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.login_error_msg) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(R.id.login_error_msg)).getText().toString();
	}

	private static String askReset(Activity lost, String email) {
		// Cleared first so the toast read is this request's answer; on this screen the send button
		// has the id bRegisterLogin.
		ShadowToast.reset();
		((EditText) lost.findViewById(R.id.etUserNameLogin)).setText(email);
		lost.findViewById(R.id.bRegisterLogin).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
