/*
 * Collects the first step of driver sign-up: name, email, phone, gender, password, address,
 * country, city and an optional profile photo. Tapping the photo field opens an action sheet that
 * launches the camera or the gallery. onActivityResult scales the returned image, writes it as
 * ProfileImage.jpg in the app's files directory and records its path in _filePath. Tapping next
 * checks the fields in order and stops at the first failure; otherwise it packs them into a
 * SignUp1Data inside the SignUpData and starts SignUpStep2Activity with it as an extra. data and
 * _filePath are saved and restored when the activity is recreated.
 */
package com.obvenor.cabstartup.driverd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.models.SignUp1Data;
import com.models.SignUpData;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontButton;
import com.ixtenia.driver.widgets.FontEditText;
import com.ixtenia.driver.widgets.FontTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ActivityRegistrationForm extends ActionBarActivity implements
		View.OnClickListener {
	private Spinner country;
	private Spinner spGender;
	private FontEditText uploadPhoto, rePasswrod, passwrod, address, mail,
			phoneNumber, city, fullName;
	private FontButton next;
	private ArrayAdapter<String> adapterCountry;
	private ArrayAdapter<String> adapterGender;

	/**
	 * Spinner positions. Position 0 is the disabled prompt row, so 0 means nothing has been
	 * chosen, and validation rejects it.
	 */
	private int genderPosition, countryPosition;

	/**
	 * Compared with requestCode in onActivityResult to tell a gallery pick from a camera capture,
	 * as REQUEST_CAMERA is.
	 */
	private final static int SELECT_PICTURE = 22;
	private String _filePath = null;
	static String firstPart = "";
	static String secondPart = "";
	static String thirdPart = "";
	private FontTextView title;
	private SignUpData data;

	public static final int REQUEST_CAMERA = 23;
	/**
	 * Index 0 is a prompt that the adapter below disables. Index 1 maps to "m", and any other
	 * position maps to "f".
	 */
	private String[] gender = { "Gender", "Male", "Female" };
	/**
	 * Defaults to "m". onItemSelected then overwrites it on every selection, including the initial
	 * selection of position 0, which sets "f".
	 */
	private String genderStr = "m";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_signup_step1);
		// onCreate runs before onRestoreInstanceState, so on recreation this fresh object is
		// replaced by the saved one.
		if (data == null)
			data = new SignUpData();
		initializeViews();
		SetListners();
		setUpCountry();
		title.setText(R.string.sign_up);

		adapterGender = new ArrayAdapter<String>(ActivityRegistrationForm.this,
				android.R.layout.simple_dropdown_item_1line, gender) {

			@Override
			public boolean isEnabled(int position) {
				// Disabling row 0 stops the prompt being picked from the dropdown. It can still be
				// the initial selection, which leaves genderPosition at 0 and fails validation.
				if (position == 0) {
					return false;
				} else
					return super.isEnabled(position);
			}
		};

		spGender.setAdapter(adapterGender);
		spGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				genderPosition = position;
				if (position == 1)
					genderStr = "m";
				else
					genderStr = "f";
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void SetListners() {
		next.setOnClickListener(this);
		uploadPhoto.setOnClickListener(this);

	}

	private void setUpCountry() {

		// The first entry of Utils.countriesList acts as the prompt and is disabled the same way.
		// The selected index is later used to read the country name back from this array.
		adapterCountry = new ArrayAdapter<String>(
				ActivityRegistrationForm.this,
				android.R.layout.simple_dropdown_item_1line, Utils.countriesList) {

			@Override
			public boolean isEnabled(int position) {
				if (position == 0) {
					return false;
				} else
					return super.isEnabled(position);
			}
		};

		country.setAdapter(adapterCountry);
		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				countryPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	private void initializeViews() {
		fullName = (FontEditText) findViewById(R.id.full_name);
		mail = (FontEditText) findViewById(R.id.etUserNameLogin);
		phoneNumber = (FontEditText) findViewById(R.id.phone_number);
		passwrod = (FontEditText) findViewById(R.id.etPasswordLogin);
		rePasswrod = (FontEditText) findViewById(R.id.repeat_password);
		address = (FontEditText) findViewById(R.id.address);
		city = (FontEditText) findViewById(R.id.city);

		next = (FontButton) findViewById(R.id.next);
		spGender = (Spinner) findViewById(R.id.gender);
		country = (Spinner) findViewById(R.id.country);
		uploadPhoto = (FontEditText) findViewById(R.id.signup_photo_et);

		title = (FontTextView) findViewById(R.id.heading);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signup_photo_et: {
			// The action sheet's three buttons start the camera, start the gallery, or only
			// dismiss; cancelling does nothing extra. A picked image comes back through
			// onActivityResult.
			final Dialogs d = new Dialogs(this);
			d.showActionSheet(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Utils.startCameraByIntent(ActivityRegistrationForm.this);
					d.dialogDismiss();
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Utils.startGalleryByIntent(ActivityRegistrationForm.this);
					d.dialogDismiss();
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					d.dialogDismiss();
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});

		}

			break;
		case R.id.next:

			 // The checks run in order and break at the first failure, so each tap shows one
			 // error. For example, a short password and an empty city flag only the password.
			 if (fullName.getText().length() == 0) {
				 fullName.setError(getString(R.string.error_field_must_not_be_empty));
				 break;
			 } else if (!Utils.hasEmail(mail.getText().toString())) {
				 mail.setError(getString(R.string.error_email_address_not_valid));
				 break;
			 } else if(phoneNumber.getText().length()<5){
				 phoneNumber.setError(getString(R.string.atleast_ten_digits));
				 break;
			 } else if (genderPosition == 0) {
				 Toast.makeText(this, "Select gender", Toast.LENGTH_SHORT)
				 .show();
				 break;
			 } else if (passwrod.getText().length() < 6) {
				 passwrod.setError(getString(R.string.error_password_length));
				 break;
			 } else if (rePasswrod.getText().toString()
				 .compareTo(passwrod.getText().toString()) != 0) {
				 rePasswrod.setError(getString(R.string.error_again_password));
				 break;
			 }else if(address.getText().length()==0){
				 address.setError(getString(R.string.error_field_must_not_be_empty));
				 break;
			 }	else if (countryPosition == 0) {
				 Toast.makeText(this, "Select country", Toast.LENGTH_SHORT)
				 .show();	break;
			 } else if(city.getText().length()==0){
				 city.setError(getString(R.string.error_field_must_not_be_empty));
				 break;
			 } 
			
			 // Reached only when every check passed. The photo is optional, so the image is set
			 // only if a path was saved.
			 SignUp1Data data1 = new SignUp1Data();
			data1.setAddress(address.getText().toString());
			data1.setCity(city.getText().toString());
			data1.setCountry(Utils.countriesList[countryPosition]);
			data1.setFullName(fullName.getText().toString());
			data1.setGender(genderStr);
			data1.setMail(mail.getText().toString());
			data1.setPassword(passwrod.getText().toString());
			data1.setPhoneNumber(phoneNumber.getText().toString());
			if (_filePath != null)
				data1.setImage(_filePath);
			data.setStep1(data1);
			Intent intent = new Intent(this, SignUpStep2Activity.class);
			// The same Parcelable SignUpData that onSaveInstanceState stores is handed to step two
			// under the key "transf".
			intent.putExtra("transf", data);

			startActivity(intent);

			break;

		default:
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final String picTag = "ProfileImage";

		// For any result other than RESULT_OK, the path keeps its earlier value and only the label
		// below is refreshed.
		if (resultCode == RESULT_OK) {

			final String imgname = picTag + ".jpg";
			int oritation = -1;
			final Dialogs myDialogs = new Dialogs(this);

			Bitmap map;
			// image is stored in the app's internal files folder
			String path = getFilesDir().toString();
			File file = new File(path, imgname);
			if (requestCode == SELECT_PICTURE) {
				try {
					InputStream istream = getContentResolver()
							.openInputStream(data.getData());
					Uri photo = data.getData();
					// Cleared first so that a failure below leaves no path and the label reverts
					// to "Upload Image".
					_filePath = null;
					oritation = getOrientation(
							ActivityRegistrationForm.this, photo);
					System.out.println("file orietation: " + oritation);
					Matrix matrix = new Matrix();
					// The rotation comes from the media store's orientation column; a result of -1
					// (no row) or 0 leaves the matrix as the identity.
					if (oritation > 0)
						matrix.postRotate(oritation);
					// The image is scaled to 600×600 before it is rotated, so a quarter turn still
					// yields 600×600. The aspect ratio is not kept.
					map = Bitmap.createScaledBitmap(
							BitmapFactory.decodeStream(istream), 600, 600, true);
					map = Bitmap.createBitmap(map, 0, 0, 600, 600, matrix, true);

					FileOutputStream fos = new FileOutputStream(file);
					map.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					istream.close();
					fos.close();
					_filePath = file.getAbsolutePath();
				} catch (Exception | OutOfMemoryError e) {
					e.printStackTrace();
					myDialogs.makeToast(getString(R.string.error_try_agian));
				}
			} else if (requestCode == REQUEST_CAMERA) {
				try {
					Matrix matrix = new Matrix();
					matrix.postRotate(90.0f);
					// Reads the bitmap from the result's "data" extra and scales it to 400×400
					// before writing it to the shared file.
					map = (Bitmap) data.getExtras().get("data");
					map = Bitmap.createScaledBitmap(map, 400, 400, true);
					FileOutputStream fos = new FileOutputStream(file);
					map.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					_filePath = file.getAbsolutePath();
					fos.close();
				} catch (Exception e) {
					myDialogs.makeToast(getString(R.string.error_try_agian));
				}
			}
		}
		// Runs after every result, including cancels, so the label always shows whether a saved
		// photo path exists.
		if (_filePath != null) {
			uploadPhoto.setTextColor(Color.GREEN);
			uploadPhoto.setText("Image Uploaded");
		} else {
			uploadPhoto.setTextColor(getResources().getColor(
					R.color.button_light_gray));
			uploadPhoto.setText("Upload Image");
		}

	}

	/**
	 * Queries the orientation column for the picked URI. It returns -1 when the query yields no
	 * rows, otherwise the first row's value in degrees.
	 */
	public static int getOrientation(Activity context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { "orientation" }, null, null, null);

		if (cursor.getCount() == 0) {
			return -1;
		}
		cursor.moveToFirst();
		int orientation = cursor.getInt(0);
		cursor.close();
		return orientation;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved together with the path so that a recreated activity keeps the partly built data
		// and the chosen photo.
		outState.putParcelable("data", data);
		outState.putString("filePath", _filePath);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		data = savedInstanceState.getParcelable("data");
		_filePath = savedInstanceState.getString("filePath");
	}
}
