/*
 * Splash screen that verifies GCM support, sets the "incomming_call" preference to true, logs the
 * screen size and density, starts ServiceGetLocations, and requests GCM registration when no ID is
 * stored. With internet it waits two seconds; once the device is registered it opens the driver
 * screen or the login screen, depending on the stored "login_status". Without internet it shows a
 * dialog whose button finishes the activity. The preferences and editor fetched in onCreate are
 * shared with the timer in callLoginActivity.
 */
package com.obvenor.cabstartup.driverd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.google.android.gcm.GCMRegistrar;
import com.ixtenia.driver.otherclasses.ServiceGetLocations;
import com.ixtenia.driver.utils.Utils;

public class ActivitySplash extends Activity {

	private SharedPreferences _sp;

	private SharedPreferences.Editor _ed;

	/**
	 * Sender ID passed to GCMRegistrar.register, both at start-up and on each retry in
	 * callLoginActivity.
	 */
	public static final String GCM_KEY = "YOUR_GCM_SENDER_ID";

	private CountDownTimer cdt;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(getApplicationContext());

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(getApplicationContext());

		_sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		_ed = _sp.edit();

		_ed.putBoolean("incomming_call", true);

		_ed.commit();

		// get screen resolution of device

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int width = size.x;
		int height = size.y;
		Log.e("width : ", "" + width);
		Log.e("Height : ", "" + height);

		int density = getResources().getDisplayMetrics().densityDpi;

		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			Log.e("Resoultion : ", "LDPI");
			break;
		case DisplayMetrics.DENSITY_HIGH:
			Log.e("Resoultion : ", "HDPI");
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			Log.e("Resoultion : ", "MDPI");
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			Log.e("Resoultion : ", "XHDPI");
			break;
		}

		startService(new Intent(getApplicationContext(),
				ServiceGetLocations.class));

		String regId = GCMRegistrar.getRegistrationId(getApplicationContext());

		Log.e("regId", regId);

		// An empty ID means there is no registration yet, so one is requested now.
		// callLoginActivity then waits for it to complete.
		if (regId.equals("")) {
			GCMRegistrar.register(getApplicationContext(), GCM_KEY);
		}

		if (Utils.haveInternet(this)) {
			callLoginActivity();
		} else {
			showInternetDialogue(this);
		}
	}

	private void callLoginActivity() {
		// Checks registration every two seconds. While the device is not registered it requests
		// registration again and restarts the timer, so the splash stays until registration
		// succeeds.
		cdt = new CountDownTimer(2000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// checking GCM registration
				boolean status = GCMRegistrar
						.isRegistered(getApplicationContext());
				if (status) {
					// "journey_running" is reset to false on every launch that gets past the
					// splash.
					_ed.putBoolean("journey_running", false);
					_ed.commit();
					if (_sp.getBoolean("login_status", false)) {
						// start SG Taxi Driver Activity
						startActivity(new Intent(getApplicationContext(),
								ActivityIxteNiaDriver.class));
					} else {
						// start Login Activity
						startActivity(new Intent(getApplicationContext(),
								ActivityLogin.class));
					}
					// Finishing removes the splash, so pressing back from the next screen does not
					// return to it.
					finish();

					Log.e("registered", "true");
				} else {
					Log.e("registered", "false");

					GCMRegistrar.register(getApplicationContext(), GCM_KEY);

					cdt.start();
				}
			}
		}.start();
	}

	/**
	 * Returns true only when an active network is connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public void showInternetDialogue(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("Internet not available")
				.setMessage("Please check your internet connection.")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog's only button ends the splash; there is no retry
								// path.
								finish();
							}
						}).show();
	}
}
