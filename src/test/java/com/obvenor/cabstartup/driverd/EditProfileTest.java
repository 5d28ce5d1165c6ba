/*
 * Drives the four-step profile editor under Robolectric, from the dashboard's profile button
 * through each step's next button to step four's submit, and checks both the screens and the
 * record the test server stores. openProfile seeds the prefs and waits for step one to fill, step
 * presses next and returns the activity that press started, select and pickExpiry change inputs,
 * and submit waits for step four's loader to close. Each step's fields are read only while that
 * step's activity is live, so the order of calls follows the screens. Tests lock the shared store
 * to change seed data or to hold back a server answer, as the upload test does.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.models.SignUpData;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The driver edits the profile in four steps, from the dashboard drawer's profile entry, filled from
 * the server's record (get_driver, vehicle types) and sent back with tag=update_driver_info.
 */
public class EditProfileTest extends AppTest {

	/** The seed driver whose car is from 2019. */
	private static final String SAM = "sam@drivers.example";

	@Test
	public void editedProfileIsStoredOnTheServer() throws Exception {
		// Three years ahead, so the expiry is always in the future and accepted, unlike the 2020
		// date tried first.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 3;
		// Fields are read-only until the step's edit_profile button is pressed, so every edit
		// below starts with that click.
		ProfileActivityOne one = openProfile();
		one.findViewById(R.id.edit_profile).performClick();
		((EditText) one.findViewById(R.id.full_name)).setText("Tom Tested");
		((EditText) one.findViewById(R.id.etUserNameLogin)).setText("tom@test.example");
		((EditText) one.findViewById(R.id.etPasswordLogin)).setText("secret2");
		((EditText) one.findViewById(R.id.repeat_password)).setText("secret2");

		// The step-one values travel inside the intent step two is started with, so step one need
		// not stay open.
		ProfileTwoActivity two = step(one, ProfileTwoActivity.class);
		two.findViewById(R.id.edit_profile).performClick();
		select(two, R.id.car_brand, "Honda");
		select(two, R.id.car_model, "Civic");
		select(two, R.id.manufacture, "2016");
		two.findViewById(R.id.wifi).performClick(); // the driver had wifi: now off
		two.findViewById(R.id.flag_france).performClick(); // French: now on

		ProfileActivityThree three = step(two, ProfileActivityThree.class);
		// Step three shows the stored expiry before any edit, which lets the rejected pick below
		// be checked as leaving it unchanged.
		assertEquals("15/5/2027", text(three, R.id.expiry));
		three.findViewById(R.id.edit_profile).performClick();
		pickExpiry(three, 2020, 0, 1);
		// A past date raises the error_expire toast, and the field keeps its old value.
		assertEquals(three.getString(R.string.error_expire), ShadowToast.getTextOfLatestToast());
		assertEquals("15/5/2027", text(three, R.id.expiry));
		// DatePicker months start at 0, so month 5 is June: the field shows month/day/year as
		// "6/15/year", while the server stores day/month/year, as checked further down.
		pickExpiry(three, year, 5, 15);
		assertEquals("6/15/" + year, text(three, R.id.expiry).trim());
		three.findViewById(R.id.upload1).performClick();
		// The upload dialog's camera choice starts a capture; receiveResult answers it with a
		// 40×40 bitmap in the "data" extra.
		ShadowDialog.getLatestDialog().findViewById(R.id.profile_take_picture).performClick();
		shadowOf(three).receiveResult(shadowOf(three).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
		// The d_lic box is ticked once the licence upload is done, which the test takes as the
		// sign that the new file is on the server.
		waitFor(() -> ((CheckBox) three.findViewById(R.id.d_lic)).isChecked());

		ProfileActivityFour four = step(three, ProfileActivityFour.class);
		assertEquals("Example Bank", text(four, R.id.bank_name));
		((EditText) four.findViewById(R.id.bank_name)).setText("Other Bank");
		submit(four);

		assertEquals("Profile Updated Successfully", ShadowToast.getTextOfLatestToast());
		// On success step four starts the dashboard.
		assertEquals(ActivityIxteNiaDriver.class.getName(), shadowOf(four).getNextStartedActivity().getComponent().getClassName());
		assertEquals("tom@test.example", prefs().getString("driver_email", ""));
		assertNull(prefs().getString("driver_password", null)); // remember-me is not ticked
		// The record is read back from the store, so these checks cover what was sent, not what
		// the screens show.
		JSONObject d = store().driverById("1");
		assertEquals("Tom Tested|tom@test.example|m|secret2", d.getString("txtb_name") + "|" + d.getString("txtb_email") + "|"
				+ d.getString("txtb_gender") + "|" + d.getString("txtb_password"));
		assertEquals("Honda Civic 2016 saloon OX15 TST", vehicle(d));
		assertEquals("n|y|n|n|y|n", d.getString("serv_status"));
		assertEquals("n|y|n|y", d.getString("lang_status")); // german|french|spanish|english, as step two reads it
		// The licence field must now point at a newly uploaded file under the server's uploads
		// path, not at the seed's own file name.
		assertTrue(d.getString("drivinglicense").matches("http://localhost:8765/demo-admin/uploads/.+")
				&& !d.getString("drivinglicense").endsWith("drivinglicense_1.jpg"));
		assertEquals("15/6/" + year, d.getString("drivinglicenseexp")); // day/month/year, the month as picked
		// A field the test never touched keeps its seed value.
		assertEquals("1/1/2027", d.getString("taxilicenseexp"));
		assertEquals("Other Bank|Tom Tester", d.getString("bankTitle") + "|" + d.getString("accountTitle"));
	}

	/** Steps shown with the record's values and sent on untouched leave the record as it was (flags and a car from 2019 included). */
	@Test
	public void prefilledStepsSentUntouchedKeepTheRecord() throws Exception {
		// Held so that the server, which works on the same store, cannot read the record halfway
		// through the change.
		synchronized (store()) {
			store().driver(SAM).put("lang_status", "n|y|n|n").put("serv_status", "n|n|y|y|n|y");
		}
		// A text snapshot, because the JSONObject itself is updated in place by the submit.
		String before = store().driver(SAM).toString();
		ProfileActivityOne one = openProfile(SAM);
		assertEquals("Sam Saloon|Male|United Kingdom|Oxford", text(one, R.id.full_name) + "|" + selected(one, R.id.gender) + "|"
				+ selected(one, R.id.country) + "|" + text(one, R.id.city));
		ProfileTwoActivity two = step(one, ProfileTwoActivity.class);
		assertEquals("Honda Civic 2019 saloon OX19 SAL", selected(two, R.id.car_brand) + " " + selected(two, R.id.car_model) + " "
				+ selected(two, R.id.manufacture) + " " + selected(two, R.id.car_type) + " " + text(two, R.id.reg_no));
		ProfileActivityFour four = step(step(two, ProfileActivityThree.class), ProfileActivityFour.class);
		submit(four);

		assertEquals("Profile Updated Successfully", ShadowToast.getTextOfLatestToast());
		// Re-parsing the snapshot gives a separate object to compare field by field.
		JSONObject d = store().driver(SAM), seed = new JSONObject(before);
		for (String k : new String[] {"txtb_name", "txtb_gender", "txtb_country", "txtb_city", "txtb_password", "lang_status", "serv_status",
				"drivinglicense", "drivinglicenseexp", "mottestexp", "sortCode", "txtb_businesscard"}) {
			// The key is the message, so a failure names the field that changed.
			assertEquals(k, seed.getString(k), d.getString(k));
		}
		// vehicle() joins the car fields, covering brand, model, year, type and registration in
		// one comparison.
		assertEquals(vehicle(seed), vehicle(d));
	}

	/** The server refuses an e-mail another account has: the app says so and stays signed in as before. */
	@Test
	public void emailOfAnotherDriverIsRefused() throws Exception {
		ProfileActivityOne one = openProfile();
		one.findViewById(R.id.edit_profile).performClick();
		((EditText) one.findViewById(R.id.etUserNameLogin)).setText("emma@drivers.example");
		ProfileActivityFour four = step(step(step(one, ProfileTwoActivity.class), ProfileActivityThree.class), ProfileActivityFour.class);
		submit(four);

		// The server's refusal is shown as this toast text.
		assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
		// Nothing is started, so the driver stays on step four.
		assertNull(shadowOf(four).getNextStartedActivity());
		// The signed-in e-mail in prefs is not replaced by the refused one.
		assertEquals(DRIVER_EMAIL, prefs().getString("driver_email", ""));
		assertEquals("Tom Tester", store().driverById("1").getString("txtb_name"));
	}

	/** Step one holds back a repeat password that differs; a gallery pick it cannot read leaves no image to send. */
	@Test
	public void stepOneHoldsBackAMistypedRepeatAndAnUnreadablePick() throws Exception {
		ProfileActivityOne one = openProfile();
		one.findViewById(R.id.edit_profile).performClick();
		((EditText) one.findViewById(R.id.etPasswordLogin)).setText("newpass1");
		((EditText) one.findViewById(R.id.repeat_password)).setText("newpass2");
		// With passwords that differ, next sets an error on the repeat field instead of moving on.
		one.findViewById(R.id.next).performClick();
		assertEquals(one.getString(R.string.error_again_password), String.valueOf(((EditText) one.findViewById(R.id.repeat_password)).getError()));
		assertNull(shadowOf(one).getNextStartedActivity());

		// A content URI that returns three bytes, which are not an image.
		Uri picked = Uri.parse("content://com.example.files/photo.jpg"); // from an app that answers no orientation query
		shadowOf(one.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		one.findViewById(R.id.signup_photo_et).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.profile_from_file).performClick();
		// The gallery result carries the URI as the intent's data, not as an extra.
		shadowOf(one).receiveResult(shadowOf(one).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		// The button keeps its "Upload Image" label, showing no picture was taken from the pick.
		assertEquals("Upload Image", text(one, R.id.signup_photo_et));
		((EditText) one.findViewById(R.id.repeat_password)).setText("newpass1");
		one.findViewById(R.id.next).performClick();
		// "transf" carries the collected step-one values to step two.
		SignUpData data = shadowOf(one).getNextStartedActivity().getParcelableExtra("transf");
		// String concatenation prints a null image as "null", so this checks the new password and
		// that no image is held.
		assertEquals("newpass1|null", data.getStep1().getPassword() + "|" + data.getStep1().getImage());
	}

	/** Without the driver's record (get_driver finds none) step one does not go on to steps that start from it. */
	@Test
	public void stepOneWithoutTheRecordStays() throws Exception {
		// Built directly rather than through the dashboard, because openProfile waits for a filled
		// name, which never arrives without a record.
		loggedIn();
		prefs().edit().putString("driver_email", "gone@drivers.example").commit();
		ProfileActivityOne one = Robolectric.buildActivity(ProfileActivityOne.class).setup().get();
		waitFor(() -> !loading(one));
		one.findViewById(R.id.edit_profile).performClick();
		((EditText) one.findViewById(R.id.full_name)).setText("Gone Driver");
		((EditText) one.findViewById(R.id.etUserNameLogin)).setText("gone@drivers.example");
		((EditText) one.findViewById(R.id.phone_number)).setText("07700900123");
		((EditText) one.findViewById(R.id.address)).setText("1 High Street");
		((EditText) one.findViewById(R.id.city)).setText("Oxford");
		// Every field is filled, so the missing record is the only thing that can keep step one
		// from going on.
		select(one, R.id.gender, "Male");
		select(one, R.id.country, "United Kingdom");
		one.findViewById(R.id.next).performClick();
		// error_try_agian is shown and no next step is started.
		assertEquals(one.getString(R.string.error_try_agian), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(one).getNextStartedActivity());
	}

	/** Steps two and three opened without the extras they fill from: a brand can still be picked, and next goes on. */
	@Test
	public void stepsWithoutTheirServerExtrasGoOn() throws Exception {
		ProfileActivityOne one = openProfile();
		one.findViewById(R.id.next).performClick();
		Intent toTwo = shadowOf(one).getNextStartedActivity();
		// A copy, so toTwo keeps its taxiDetails for the full step two built below.
		Intent noDetails = new Intent(toTwo);
		noDetails.removeExtra("taxiDetails");
		ProfileTwoActivity bare = Robolectric.buildActivity(ProfileTwoActivity.class, noDetails).setup().get();
		bare.findViewById(R.id.edit_profile).performClick();
		// select throws AssertionError when an item is missing, so these lines pass only if the
		// bare screen still offers the brand and model.
		select(bare, R.id.car_brand, "Honda");
		select(bare, R.id.car_model, "Civic");

		ProfileTwoActivity two = Robolectric.buildActivity(ProfileTwoActivity.class, toTwo).setup().get();
		settle();
		two.findViewById(R.id.next).performClick();
		Intent toThree = shadowOf(two).getNextStartedActivity();
		// Step three is started without serverData, the extra it fills from.
		toThree.removeExtra("serverData");
		ProfileActivityThree three = Robolectric.buildActivity(ProfileActivityThree.class, toThree).setup().get();
		// Step four opens with an empty bank name instead of a seed value.
		assertEquals("", text(step(three, ProfileActivityFour.class), R.id.bank_name));
	}

	/** After a rotation the upload's loader is gone: next waits for the running upload, then goes on. */
	@Test
	public void nextWaitsForARunningUpload() throws Exception {
		ProfileTwoActivity two = step(openProfile(), ProfileTwoActivity.class);
		two.findViewById(R.id.next).performClick();
		// The controller is kept so the activity can be recreated as a rotation would.
		ActivityController<ProfileActivityThree> c = Robolectric.buildActivity(ProfileActivityThree.class, shadowOf(two).getNextStartedActivity()).setup();
		ProfileActivityThree three = c.get();
		three.findViewById(R.id.edit_profile).performClick();
		pickExpiry(three, Calendar.getInstance().get(Calendar.YEAR) + 2, 5, 15);
		ProfileActivityThree turned;
		// The server answers only after this lock is released, so the upload stays running until
		// the block ends.
		synchronized (store()) { // the server holds the upload's answer
			three.findViewById(R.id.upload1).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.profile_take_picture).performClick();
			shadowOf(three).receiveResult(shadowOf(three).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
			// The recreated activity has no loader dialog up for the upload that is still running.
			turned = c.recreate().get();
			turned.findViewById(R.id.next).performClick();
			// Instead of moving on, next shows please_wait and starts nothing.
			assertEquals(turned.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(turned).getNextStartedActivity());
		}
		ProfileActivityThree after = turned;
		// Once the lock is released the upload finishes, its box is ticked on the recreated
		// screen, and next is then allowed.
		waitFor(() -> ((CheckBox) after.findViewById(R.id.d_lic)).isChecked());
		step(after, ProfileActivityFour.class);
	}

	/** The dashboard's drawer profile icon opens step one, which fills itself from get_driver and the vehicle types. */
	private ProfileActivityOne openProfile() {
		return openProfile(DRIVER_EMAIL);
	}

	/**
	 * Logs in, sets the e-mail the profile is loaded for, then opens step one from the dashboard's
	 * profile button.
	 */
	private ProfileActivityOne openProfile(String email) {
		loggedIn();
		prefs().edit().putString("driver_email", email).commit();
		ActivityIxteNiaDriver dashboard = Robolectric.buildActivity(ActivityIxteNiaDriver.class).setup().get();
		dashboard.findViewById(R.id.profile).performClick();
		ProfileActivityOne one = next(dashboard, ProfileActivityOne.class);
		// Waits for both the name filled from get_driver and the loader gone, so no late answer
		// overwrites the test's edits.
		waitFor(() -> text(one, R.id.full_name).length() > 0 && !loading(one));
		settle();
		return one;
	}

	/**
	 * Presses next on one step and builds the activity that press started, settled so its spinners
	 * are ready.
	 */
	private static <T extends Activity> T step(Activity from, Class<T> to) {
		from.findViewById(R.id.next).performClick();
		T a = next(from, to);
		settle();
		return a;
	}

	private static void submit(ProfileActivityFour four) {
		four.findViewById(R.id.next).performClick();
		// The submit's loader closes when the server has answered, after which the toast and store
		// can be checked.
		waitFor(() -> !loading(four));
	}

	/**
	 * The month is 0-based, as DatePickerDialog expects.
	 */
	private static void pickExpiry(Activity three, int year, int month, int day) {
		three.findViewById(R.id.expiry).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static void select(Activity a, int spinner, String item) {
		Spinner s = (Spinner) a.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			// Items are matched with equals, so only an item equal to the given string is found.
			if (item.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				settle();
				return;
			}
		}
		// Fails the test when the spinner does not offer the item.
		throw new AssertionError(item + " is not offered");
	}

	private static String selected(Activity a, int spinner) {
		// String.valueOf prints an empty selection as "null".
		return String.valueOf(((Spinner) a.findViewById(spinner)).getSelectedItem());
	}

	private static String vehicle(JSONObject d) {
		// optString gives "" for a missing field, so records without some car fields still
		// compare.
		return d.optString("txtb_brand") + " " + d.optString("txtb_model") + " " + d.optString("txtb_year") + " " + d.optString("txtb_vtype")
				+ " " + d.optString("txtb_regno");
	}

	/** Whether a dialog of that screen (its loader) is up. */
	private static boolean loading(Activity a) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			// A dialog's context may wrap the activity in ContextWrappers, so the chain is walked
			// down to its base before comparing.
			while (c != a && c instanceof ContextWrapper) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			// Only a dialog still showing counts, since getShownDialogs also lists dialogs shown
			// earlier.
			if (c == a && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Lets the screen lay out, so the spinners report their selections. */
	private static void settle() {
		// Moves the clock by 100 ms so queued layout and selection callbacks run.
		advance(100);
		waitFor(() -> true);
	}
}
