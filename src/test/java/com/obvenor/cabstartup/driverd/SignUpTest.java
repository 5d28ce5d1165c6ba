/*
 * Drives the driver sign-up screens under Robolectric, from the login screen through the profile,
 * car, document and bank steps, and checks both what each screen refuses and what reaches the
 * server's store. The helpers toStep2, toStep3 and toStep4 build on one another: each fills its
 * screen and returns the next activity, so a test can start at any step. Camera and gallery picks
 * are answered by hand through the shadow activity, and the provider registered before each test
 * answers the gallery path's orientation query. Tests that change the store's data or hold its
 * threads back lock the store object first.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.Zalnevan.SignUpStep3;
import com.Zalnevan.SignUpStep4;
import com.ixtenia.driver.utils.Utils;
import com.models.SignUpData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sign up in four steps (photo, car, six documents with expiry dates, bank), then log in as the new driver. */
public class SignUpTest extends AppTest {

	/**
	 * EMAIL must not be registered yet, unlike DRIVER_EMAIL, which the server refuses as already
	 * taken.
	 */
	private static final String EMAIL = "jane@drivers.example", PASSWORD = "janepass";
	/**
	 * UPLOADS, EXPIRIES and DOCUMENTS are parallel: index i gives the upload button, the date
	 * field and the store key of the same document.
	 */
	private static final int[] UPLOADS = { R.id.upload1, R.id.upload2, R.id.upload3, R.id.upload4, R.id.upload5, R.id.upload6 };
	private static final int[] EXPIRIES = { R.id.expiry, R.id.expiry2, R.id.expiry3, R.id.expiry4, R.id.expiry5, R.id.expiry6 };
	private static final String[] DOCUMENTS = { "drivinglicense", "taxilicense", "taxiinsurance", "numberplatebadge", "taxifitness", "mottest" };
	/**
	 * Two years on from the current year, so every expiry picked with it lies after today, which
	 * step 3 requires.
	 */
	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 2;

	/**
	 * Counts gallery picks within one test, giving each picked image its own Uri; JUnit makes a
	 * new instance for each test, so the count restarts at zero.
	 */
	private int pictures;

	/** The gallery's side of a pick: the media store answers the picked image's orientation. */
	@Before
	public void mediaStore() {
		// Registered for the "media" authority only, so gallery Uris under other authorities find
		// no orientation here.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(projection);
				// Whatever column is asked for, the single row holds 90; MatrixCursor.addRow
				// throws unless the projection has exactly one column.
				c.addRow(new Object[] { 90 });
				return c;
			}
			public String getType(Uri uri) { return "image/png"; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
	}

	@Test
	public void signUpInFourStepsThenLogIn() throws Exception {
		// toStep4 has already uploaded the photo and all six documents, so only the bank form is
		// left to fill.
		SignUpStep4Activity step4 = toStep4(EMAIL);
		fillStep4(step4);
		step4.findViewById(R.id.next).performClick();
		// The registration answer comes back later, so the test waits until the latest dialog is
		// one with a positive button before reading its message.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.positive) != null);
		Dialog verify = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.user_verify), ((TextView) verify.findViewById(R.id.message)).getText().toString());
		verify.findViewById(R.id.positive).performClick();
		// Confirming the verify message takes step 4 to the dashboard; the driver is then logged
		// in with the email saved but no password kept in the preferences.
		next(step4, ActivityIxteNiaDriver.class);
		assertEquals(EMAIL, prefs().getString("driver_email", null));
		assertTrue(prefs().getBoolean("login_status", false));
		assertNull(prefs().getString("driver_password", null));

		// Each fields call joins store values with bars in the order named, so one assert covers a
		// whole step.
		JSONObject d = store().driver(EMAIL);
		assertEquals("Jane Driver|07700900123|f|janepass|2 Mill Lane|Leeds|United Kingdom", fields(d, "txtb_name", "txtb_contactno",
				"txtb_gender", "txtb_password", "txtb_address", "txtb_city", "txtb_country"));
		// serv_status and lang_status hold flag lists that contain bars themselves, so the last
		// ten entries belong to those two fields; they hold four y's, as many as the toggles
		// toStep3 clicks.
		assertEquals("Toyota|Prius|2015|estate|LS15 JDR|y|n|n|n|y|n|n|n|y|y", fields(d, "txtb_brand", "txtb_model", "txtb_year",
				"txtb_vtype", "txtb_regno", "serv_status", "lang_status"));
		assertEquals("Jane Driver|Leeds Bank|20-00-00|87654321|3 Bank Row", fields(d, "accountTitle", "bankTitle", "sortCode",
				"txtb_businesscard", "branchAddress"));
		// fbid holds the link the server gave the profile picture; assertUploaded compares the
		// bytes behind it with ProfileImage.jpg in the app's files.
		assertUploaded(d.getString("fbid"), "ProfileImage.jpg");
		for (int i = 0; i < 6; i++) {
			// The store keeps day/month/year while the field shows month/day/year: for i = 1
			// toStep4 picks December 11, the field reads "12/11/YEAR " and the store holds
			// "11/12/YEAR". Document i was saved locally as i.jpg.
			assertEquals("expiry of " + DOCUMENTS[i], (i + 10) + "/" + (i * 11 % 12 + 1) + "/" + YEAR, d.getString(DOCUMENTS[i] + "exp"));
			assertUploaded(d.getString(DOCUMENTS[i]), i + ".jpg");
		}

		// Clearing the preferences drops the sign-up's login, so the login screen has to reach the
		// server with the typed credentials, which shows the new account works.
		prefs().edit().clear().commit();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(login, R.id.etUserNameLogin, EMAIL);
		type(login, R.id.etPasswordLogin, PASSWORD);
		login.findViewById(R.id.bLoginLogin).performClick();
		waitFor(login::isFinishing);
		next(login, ActivityIxteNiaDriver.class);
		assertTrue(store().driver(EMAIL).getBoolean("loggedIn"));
	}

	@Test
	public void stepOneChecksEachFieldInTurnAndTakesAPhoto() {
		ActivityRegistrationForm step1 = Robolectric.buildActivity(ActivityRegistrationForm.class).setup().get();
		// in the order of the checks: a field, a value it refuses with this message, then a value it takes
		Object[][] checks = {
				{ R.id.full_name, "", R.string.error_field_must_not_be_empty, "Jane Driver" },
				{ R.id.etUserNameLogin, "jane@", R.string.error_email_address_not_valid, EMAIL },
				{ R.id.phone_number, "0770", R.string.atleast_ten_digits, "07700900123" },
				{ R.id.gender, "Gender", "Select gender", "Female" },
				{ R.id.etPasswordLogin, "janep", R.string.error_password_length, PASSWORD },
				{ R.id.repeat_password, "janepast", R.string.error_again_password, PASSWORD },
				{ R.id.address, "", R.string.error_field_must_not_be_empty, "2 Mill Lane" },
				{ R.id.country, "Select Country", "Select country", "United Kingdom" },
				{ R.id.city, "", R.string.error_field_must_not_be_empty, "Leeds" } };
		// Each pass leaves the earlier fields holding accepted values and only the current one
		// bad, so the click must stop at that field; the rows therefore have to follow the order
		// the screen checks in.
		for (Object[] c : checks) {
			int id = (Integer) c[0];
			type(step1, id, (String) c[1]);
			// Cleared so the toast read below can only come from this click.
			ShadowToast.reset();
			step1.findViewById(R.id.next).performClick();
			// An Integer message is a string resource; a String is the literal toast text the
			// spinners give.
			String expected = c[2] instanceof Integer ? app.getString((Integer) c[2]) : (String) c[2];
			View v = step1.findViewById(id);
			// EditTexts report the refusal as their error, spinners as a toast; String.valueOf
			// turns a missing error into "null", which fails the comparison instead of throwing.
			assertEquals(expected, v instanceof EditText ? String.valueOf(((EditText) v).getError()) : ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(step1).peekNextStartedActivity());
			// The accepted value lets the next row's click get past this field.
			type(step1, id, (String) c[3]);
		}
		step1.findViewById(R.id.signup_photo_et).performClick();
		// A cancelled camera leaves the button text unchanged; the accepted one below writes a
		// non-empty ProfileImage.jpg to the app's files.
		fromCamera(step1, Activity.RESULT_CANCELED);
		assertEquals("Upload Image", text(step1, R.id.signup_photo_et));
		step1.findViewById(R.id.signup_photo_et).performClick();
		fromCamera(step1, Activity.RESULT_OK);
		assertEquals("Image Uploaded", text(step1, R.id.signup_photo_et));
		assertTrue(new File(app.getFilesDir(), "ProfileImage.jpg").length() > 0);
		step1.findViewById(R.id.next).performClick();
		next(step1, SignUpStep2Activity.class);
	}

	/** A picture that can't be read is not taken; turned (made anew), step 1 goes on with its photo. */
	@Test
	public void stepOneRefusesAPictureItCannotReadAndSurvivesARotation() throws Exception {
		// The controller is kept, not just the activity, so the screen can be recreated as after a
		// rotation.
		ActivityController<ActivityRegistrationForm> step1 = Robolectric.buildActivity(ActivityRegistrationForm.class).setup();
		fillStep1(step1.get(), EMAIL);
		step1.get().findViewById(R.id.signup_photo_et).performClick();
		fromGallery(step1.get(), "content://downloads/public_downloads/"); // its provider tells no orientation
		assertEquals("Upload Image", text(step1.get(), R.id.signup_photo_et));
		step1.get().findViewById(R.id.signup_photo_et).performClick();
		fromCamera(step1.get(), Activity.RESULT_OK);
		// recreate builds a new activity from the saved state; the advance lets work it posts run
		// before next is clicked.
		step1.recreate();
		advance(100);
		step1.get().findViewById(R.id.next).performClick();
		SignUpData sent = next(step1.get(), SignUpStep2Activity.class).getIntent().getParcelableExtra("transf");
		// The image sent on to step 2 is the camera file, so the downloads Uri that could not be
		// read was not taken, and the photo outlived the recreation.
		assertEquals(EMAIL + " " + new File(app.getFilesDir(), "ProfileImage.jpg"), sent.getStep1().getMail() + " " + sent.getStep1().getImage());
	}

	@Test
	public void stepTwoAsksForEachChoiceAndTheModelsFollowTheBrand() throws Exception {
		// The server threads lock the same object, as the blocked-thread wait in
		// stepsLeftBeforeTheServerAnswersTakeTheAnswerQuietly shows, so the extra type is added
		// outside any answer.
		synchronized (store()) {
			store().vehicleTypes().put(new JSONObject().put("name", "limousine"));
		}
		SignUpStep2Activity step2 = toStep2(EMAIL);
		// The vehicle types come from the server, so the test waits until the type spinner has an
		// adapter.
		waitFor(() -> ((Spinner) step2.findViewById(R.id.car_type)).getAdapter() != null);
		// Each click with one choice still missing toasts that choice, checked in brand, model,
		// year, type order.
		assertEquals("Select Vehicle brand", toastOnNext(step2));
		select(step2, R.id.car_brand, "Audi");
		assertEquals("Select Vehicle Model", toastOnNext(step2));
		select(step2, R.id.car_brand, "BMW");
		// select throws AssertionError for an item not offered, so this line fails unless the
		// model list followed the change of brand.
		select(step2, R.id.car_model, "X3"); // offered only once the brand is BMW
		assertEquals("Select Manufacture Year", toastOnNext(step2));
		select(step2, R.id.manufacture, "2012");
		assertEquals("Select Vehicle Type", toastOnNext(step2));
		select(step2, R.id.car_type, "limousine"); // the type the server lists besides its seed
		step2.findViewById(R.id.next).performClick();
		// With every choice made, only the empty registration number is left to refuse.
		assertEquals(app.getString(R.string.error_field_must_not_be_empty), String.valueOf(((EditText) step2.findViewById(R.id.reg_no)).getError()));
		assertNull(shadowOf(step2).peekNextStartedActivity());
	}

	@Test
	public void stepThreeWantsEveryDocumentWithALaterDate() throws Exception {
		SignUp3Activity step3 = toStep3(EMAIL);
		step3.findViewById(R.id.upload1).performClick();
		fromCamera(step3, Activity.RESULT_OK);
		// The upload ends later; the button's text turns to "Uploaded" once it is done.
		waitFor(() -> "Uploaded".equals(text(step3, R.id.upload1)));
		CheckBox tick = (CheckBox) step3.findViewById(R.id.d_lic);
		// The tick stays clear until the document also has an accepted expiry date.
		assertFalse(tick.isChecked());
		String before = text(step3, R.id.expiry);
		Calendar today = Calendar.getInstance();
		ShadowToast.reset();
		// Today is refused: the field keeps its earlier text and error_expire is toasted.
		assertEquals(before, pickDate(step3, R.id.expiry, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE)));
		assertEquals(app.getString(R.string.error_expire), ShadowToast.getTextOfLatestToast());
		assertFalse(tick.isChecked());
		// The picker's month counts from 0, so 11 is December; the field shows month + 1, day and
		// year with a trailing space, and only then is the tick set.
		assertEquals("12/31/" + YEAR + " ", pickDate(step3, R.id.expiry, YEAR, 11, 31));
		assertTrue(tick.isChecked());
		// Five documents still lack uploads, so next toasts update_all and opens nothing.
		step3.findViewById(R.id.next).performClick();
		assertEquals(app.getString(R.string.update_all), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(step3).peekNextStartedActivity());
	}

	@Test
	public void stepFourChecksTheBankAndShowsTheServersRefusal() throws Exception {
		// DRIVER_EMAIL is already registered, so steps 1 to 3 pass but the final registration is
		// refused.
		SignUpStep4Activity step4 = toStep4(DRIVER_EMAIL);
		step4.findViewById(R.id.next).performClick();
		// With the bank form empty, holder_name is the field refused.
		assertEquals(app.getString(R.string.error_field_must_not_be_empty), String.valueOf(((EditText) step4.findViewById(R.id.holder_name)).getError()));
		fillStep4(step4);
		ShadowToast.reset();
		step4.findViewById(R.id.next).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(step4).peekNextStartedActivity());
		// The refused sign-up leaves the existing driver's record as it was.
		assertEquals("Tom Tester", store().driver(DRIVER_EMAIL).getString("txtb_name"));
	}

	@Test
	public void stepsThreeAndFourSurviveARotation() throws Exception {
		// Built without the intent earlier steps would pass, then recreated at once; both screens
		// must still validate their forms.
		SignUp3Activity step3 = Robolectric.buildActivity(SignUp3Activity.class).setup().recreate().get();
		assertEquals(app.getString(R.string.update_all), toastOnNext(step3));
		SignUpStep4Activity step4 = Robolectric.buildActivity(SignUpStep4Activity.class).setup().recreate().get();
		step4.findViewById(R.id.next).performClick();
		assertEquals(app.getString(R.string.error_field_must_not_be_empty), String.valueOf(((EditText) step4.findViewById(R.id.holder_name)).getError()));
	}

	/** Steps 2, 3 and 4 closed before the server answers them: the late answers change nothing and crash nothing. */
	@Test
	public void stepsLeftBeforeTheServerAnswersTakeTheAnswerQuietly() throws Exception {
		// Step 4 gets the intent toStep4's screen was opened with, so its registration carries a
		// full sign-up; step 3 is opened without one.
		ActivityController<SignUpStep4Activity> step4 = Robolectric.buildActivity(SignUpStep4Activity.class, toStep4(EMAIL).getIntent()).setup();
		ActivityController<SignUp3Activity> step3 = Robolectric.buildActivity(SignUp3Activity.class).setup();
		// Each step screen keeps its work in a fragment tagged with the fragment class's name; the
		// AsyncTask fields of those fragments are read by reflection further down.
		Object documents = step3.get().getSupportFragmentManager().findFragmentByTag(SignUpStep3.class.getName());
		Object bank = step4.get().getSupportFragmentManager().findFragmentByTag(SignUpStep4.class.getName());
		fillStep4(step4.get());
		synchronized (store()) { // the server answers once the screens are gone
			// Emptied so the step 2 built below asks the server for the vehicle types again.
			Utils.vehicleTypes.clear();
			step4.get().findViewById(R.id.next).performClick();
			ActivityController<SignUpStep2Activity> step2 = Robolectric.buildActivity(SignUpStep2Activity.class).setup();
			step3.get().findViewById(R.id.upload1).performClick();
			fromCamera(step3.get(), Activity.RESULT_OK); // the upload waits for the registration (one task at a time)
			// Two server threads end up blocked on the store lock held here, the registration and
			// the vehicle-type request; the upload is queued behind the registration.
			waitFor(() -> Thread.getAllStackTraces().keySet().stream()
					.filter(t -> t.getName().equals("stand-in-server") && t.getState() == Thread.State.BLOCKED).count() == 2);
			// All three screens are destroyed while the lock still holds every answer back.
			for (ActivityController<?> c : new ActivityController<?>[] { step2, step3, step4 })
				c.pause().stop().destroy();
		}
		// The fields are read only after the lock is released; the names are the fragments' own
		// field names.
		AsyncTask<?, ?, ?> upload = ReflectionHelpers.getField(documents, "driving"), register = ReflectionHelpers.getField(bank, "request");
		// The late answers still complete with no screen left: the vehicle-type list is refilled,
		// both tasks finish and the registration reaches the store.
		waitFor(() -> !Utils.vehicleTypes.isEmpty() && upload.getStatus() == AsyncTask.Status.FINISHED
				&& register.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("Jane Driver", store().driver(EMAIL).getString("txtb_name"));
	}

	/** Login screen → "register" → step 1 filled, with a photo from the gallery → step 2. */
	private SignUpStep2Activity toStep2(String email) throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.bRegisterLogin).performClick();
		ActivityRegistrationForm step1 = next(login, ActivityRegistrationForm.class);
		fillStep1(step1, email);
		step1.findViewById(R.id.signup_photo_et).performClick();
		// The picked image is a PNG served by the shadow content resolver; its orientation comes
		// from the media provider registered before the test.
		fromGallery(step1);
		assertEquals("Image Uploaded", text(step1, R.id.signup_photo_et));
		step1.findViewById(R.id.next).performClick();
		return next(step1, SignUpStep2Activity.class);
	}

	private static void fillStep1(Activity step1, String email) {
		type(step1, R.id.full_name, "Jane Driver");
		type(step1, R.id.etUserNameLogin, email);
		type(step1, R.id.phone_number, "07700900123");
		select(step1, R.id.gender, "Female");
		type(step1, R.id.etPasswordLogin, PASSWORD);
		type(step1, R.id.repeat_password, PASSWORD);
		type(step1, R.id.address, "2 Mill Lane");
		select(step1, R.id.country, "United Kingdom");
		type(step1, R.id.city, "Leeds");
	}

	/** Step 2 with a car, a type from the server, wifi and card payment, Spanish and English → step 3. */
	private SignUp3Activity toStep3(String email) throws Exception {
		SignUpStep2Activity step2 = toStep2(email);
		// The vehicle types arrive from the server, so "estate" cannot be selected before the type
		// spinner has its adapter.
		waitFor(() -> ((Spinner) step2.findViewById(R.id.car_type)).getAdapter() != null);
		select(step2, R.id.car_brand, "Toyota");
		select(step2, R.id.car_model, "Prius");
		select(step2, R.id.manufacture, "2015");
		select(step2, R.id.car_type, "estate");
		type(step2, R.id.reg_no, "LS15 JDR");
		for (int id : new int[] { R.id.wifi, R.id.card, R.id.flag_spain, R.id.flag_uk }) {
			step2.findViewById(id).performClick();
		}
		step2.findViewById(R.id.next).performClick();
		return next(step2, SignUp3Activity.class);
	}

	/** Step 3: each document uploaded (the first from the gallery, the others from the camera), each with its own date → step 4. */
	private SignUpStep4Activity toStep4(String email) throws Exception {
		SignUp3Activity step3 = toStep3(email);
		for (int i = 0; i < 6; i++) {
			step3.findViewById(UPLOADS[i]).performClick();
			if (i == 0) {
				fromGallery(step3);
			} else {
				fromCamera(step3, Activity.RESULT_OK);
			}
			// Copied because the lambda needs an effectively final variable and i changes.
			int slot = i;
			waitFor(() -> "Uploaded".equals(text(step3, UPLOADS[slot])));
			// For i = 0 to 5 this gives months 0, 11, 10, 9, 8, 7 with days 10 to 15, so all six
			// dates differ; i = 2 gives month 10, shown as "11/12/YEAR ".
			int month = i * 11 % 12;
			assertEquals((month + 1) + "/" + (i + 10) + "/" + YEAR + " ", pickDate(step3, EXPIRIES[i], YEAR, month, i + 10));
		}
		step3.findViewById(R.id.next).performClick();
		return next(step3, SignUpStep4Activity.class);
	}

	/**
	 * Cleared first, so a null return means the click toasted nothing.
	 */
	private static String toastOnNext(Activity a) {
		ShadowToast.reset();
		a.findViewById(R.id.next).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void fillStep4(Activity step4) {
		type(step4, R.id.holder_name, "Jane Driver");
		type(step4, R.id.bank_name, "Leeds Bank");
		type(step4, R.id.sort_code, "20-00-00");
		type(step4, R.id.account_number, "87654321");
		type(step4, R.id.address, "3 Bank Row");
	}

	/** Answers the camera intent the app started as the camera app would (a small bitmap in "data"), or cancels it. */
	private static void fromCamera(Activity a, int result) {
		// The picture source is chosen in the latest dialog, the one the upload click opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.profile_take_picture).performClick();
		// The intent sits in both the for-result queue and the plain started queue; taking it from
		// both means later peekNextStartedActivity checks see only what follows.
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivity().getAction());
		// RESULT_OK comes with a 64 by 48 bitmap under "data"; any other result comes with no
		// intent.
		shadowOf(a).receiveResult(asked.intent, result, result == Activity.RESULT_OK
				? new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)) : null);
	}

	/** Answers the gallery intent with a picked image's content Uri, as the gallery app would. */
	private void fromGallery(Activity a) {
		fromGallery(a, "content://media/external/images/media/");
	}

	private void fromGallery(Activity a, String folder) {
		ShadowDialog.getLatestDialog().findViewById(R.id.profile_from_file).performClick();
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivity().getAction());
		// Each pick gets a new Uri under folder, numbered from 1 by the pictures counter, so no
		// two picks share registered bytes.
		Uri photo = Uri.parse(folder + (++pictures));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The 80 by 60 PNG becomes what the content resolver opens for that Uri; a
		// ByteArrayInputStream can be read through only once.
		shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(photo));
	}

	/** Taps the expiry field, sets the date on the picker and confirms it; returns what the field shows then. */
	private static String pickDate(Activity a, int id, int year, int month, int day) {
		a.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The DatePickerDialog month counts from 0.
		picker.updateDate(year, month, day);
		// Confirming calls the screen's date listener; the advance lets what it posts run before
		// the field's text is read.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(10);
		return text(a, id);
	}

	private static void type(Activity a, int id, String value) {
		// Spinners are routed to select, so a row of checks can name a spinner like any text
		// field.
		if (a.findViewById(id) instanceof Spinner) {
			select(a, id, value);
		} else {
			((EditText) a.findViewById(id)).setText(value);
		}
	}

	private static void select(Activity a, int id, String item) {
		Spinner s = (Spinner) a.findViewById(id);
		for (int i = 0; i < s.getCount(); i++) {
			// Items are matched with equals against the given string, so only items equal to a
			// String can match.
			if (item.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				// Advances the clock so callbacks the selection posts run before the next step.
				advance(100);
				return;
			}
		}
		// A missing item fails the test with the item's name.
		throw new AssertionError(item + " is not offered");
	}

	private static String fields(JSONObject o, String... names) {
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			// optString gives "" for an absent key, so a missing field shows as an empty slot:
			// names a and b with only b set give "|b".
			sb.append(sb.length() == 0 ? "" : "|").append(o.optString(n));
		}
		return sb.toString();
	}

	/** The server holds, under the link it answered, the bytes of the picture the app saved. */
	private static void assertUploaded(String link, String localName) throws Exception {
		// Only the part after the last slash names the upload in the store: ".../x/17.jpg" gives
		// "17.jpg".
		String name = link.substring(link.lastIndexOf('/') + 1);
		byte[] local = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), localName).toPath());
		// The link is the failure message, naming which document's bytes differ.
		assertArrayEquals(link, local, store().uploads().get(name).data);
	}
}
