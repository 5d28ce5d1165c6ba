/*
 * Listens for location updates from both the network and GPS providers and publishes the latest
 * fix in the static LATITUDE and LONGITUDE fields, which ServiceDriverLocationUpdate reads.
 * onCreate builds an Intent with BROADCAST_ACTION, and onStart registers one MyLocationListener
 * with both providers using no minimum time or distance. Each fix overwrites the statics and puts
 * its details on the intent as string extras. onDestroy unregisters the listener. isBetterLocation
 * ranks a new fix against a previous best by age, then accuracy and provider.
 */
package com.ixtenia.driver.otherclasses;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class ServiceGetLocations extends Service {
	public LocationManager locationManager;
	public MyLocationListener listener;
	public Location previousBestLocation = null;
	Intent intent;
	int counter = 0;
	/**
	 * Stays 0 until the first fix arrives; readers treat 0 as having no location.
	 */
	public static double LATITUDE = 0;
	public static double LONGITUDE = 0;
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_ACCURACY = "accuracy";
	public static final String KEY_PROVIDER = "provider";
	public static final String KEY_SPEED = "speed";
	public static final String KEY_TIME = "time";
	public static final String KEY_BEARING = "bearing";

	@Override
	public void onCreate() {
		super.onCreate();

		// Created once, before onStart, so that the listener always has an intent to fill.
		intent = new Intent(BROADCAST_ACTION);

	}

	/**
	 * Each start creates and registers a new listener; onDestroy removes only the listener held in
	 * the field at that moment.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		listener = new MyLocationListener();
		// A zero interval and zero distance deliver every update; both providers feed the same
		// listener, so whichever reports last sets the statics.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static final int ONE_SECOND = 1000 * 1;

	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean isBetter=false;
		// With no previous fix, any new fix wins.
		if (currentBestLocation == null) {
			isBetter = true;
			return isBetter;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// One second is the threshold. A delta of 1500 ms always wins, -1500 ms always loses,
			// and anything within ±1000 ms is decided by accuracy.
			boolean isSignificantlyNewer = timeDelta > ONE_SECOND;
			boolean isSignificantlyOlder = timeDelta < -ONE_SECOND;
			boolean isNewer = timeDelta > 0;

			// A fix that is significantly newer than the current location is
			// used, a significantly older one is worse
			if (isSignificantlyNewer) {
				isBetter = true;
				return isBetter;
			} else if (isSignificantlyOlder) {
				isBetter = false;
				return isBetter;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					isBetter = true;
				}

				return isBetter;
			}
		}
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same, while null against a non-null provider does not.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("STOP_SERVICE", "DONE");
		// Unregisters with the same listener object that onStart registered.
		locationManager.removeUpdates(listener);

	}

	/**
	 * Starts the thread at once and returns it so the caller can join or interrupt it.
	 */
	public static Thread performOnBackgroundThread(final Runnable runnable) {
		final Thread t = new Thread() {
			@Override
			public void run() {
				runnable.run();
			}
		};
		t.start();
		return t;
	}

	public static final String BROADCAST_ACTION = "Hello World";

	public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(final Location loc) {
			LATITUDE = loc.getLatitude();
			LONGITUDE = loc.getLongitude();
			intent.putExtra(KEY_LATITUDE, loc.getLatitude()+"");
			intent.putExtra(KEY_LONGITUDE, loc.getLongitude()+"");
			intent.putExtra(KEY_ACCURACY, loc.getAccuracy()+"");
			intent.putExtra(KEY_PROVIDER, loc.getProvider()+"");
			// getSpeed is in metres per second, so multiplying by 3.6 gives km/h; for example, 10
			// m/s becomes "36.0".
			intent.putExtra(KEY_SPEED, loc.getSpeed()*3.6 +"");
			intent.putExtra(KEY_TIME, loc.getTime() +"");
			intent.putExtra(KEY_BEARING, loc.getBearing() +"");
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Fires for either provider, although the message says Gps.
			Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderEnabled(String provider) {
			Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

	}
}
