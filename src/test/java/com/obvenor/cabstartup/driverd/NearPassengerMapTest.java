/*
 * Drives the near-passenger map screen with simulated GPS fixes and compares it with the server
 * store. Each five-second advance makes the screen send the latest fix and redraw its markers from
 * the passengers the store holds. The first test checks marker positions against stored passenger
 * positions before and after one passenger moves, and checks the last location the store recorded
 * for the driver. The second test checks that the sampled position string stops changing once the
 * screen is destroyed. The helpers render both the store's passengers and the map's markers as a
 * count followed by a sorted set, so the two can be compared as strings.
 */
package com.obvenor.cabstartup.driverd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixtenia.driver.otherclasses.Singleton;

import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The near-passenger map sends the GPS samples to update_driver_location.php every five seconds and
 * shows the passengers the server answers with. Nothing in the app starts ActivityNearDriverMap, so the test
 * opens it directly.
 */
public class NearPassengerMapTest extends AppTest {

	@Test
	public void markersFollowThePassengersStoredPositions() throws Exception {
		loggedIn();
		// The singleton's email is saved here and restored in the finally block, so a failing
		// assertion still leaves the shared singleton as it was.
		String email = Singleton.getInstance().getEmail();
		Singleton.getInstance().setEmail(DRIVER_EMAIL); // the login leaves it there too
		try {
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			// GPS is enabled and given a fix before the activity is built, so the screen's first
			// sample already has this position to send.
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(lm).simulateLocation(location(51.7600, -1.2500));
			ActivityNearDriverMap screen = Robolectric.buildActivity(ActivityNearDriverMap.class).setup().get();
			GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.mapNearDriverMap)).getMap();

			// One five-second tick sends the fix and asks for passengers, but the markers arrive
			// asynchronously, so the next line waits for them.
			advance(5000);
			waitFor(() -> !map.getMarkers().isEmpty());
			// A duplicate marker shows up as a larger count even though the set hides it.
			assertEquals(passengers(), positions(map));
			List<double[]> sent = store().locations(DRIVER_EMAIL);
			// The last location the store recorded must match the simulated fix within 1e-9
			// degrees.
			assertArrayEquals(new double[] {51.7600, -1.2500}, sent.get(sent.size() - 1), 1e-9);

			// The store is edited under its lock because the server answers from another thread.
			synchronized (store()) {
				store().passenger("alice@passengers.example").put("txtb_latit", "51.7700").put("txtb_longi", "-1.2300");
			}
			shadowOf(lm).simulateLocation(location(51.7610, -1.2510));
			advance(5000);
			// Waiting for the moved position proves the next tick redrew from fresh data. Double's
			// toString drops trailing zeros, so the stored "51.7700" appears as 51.77.
			waitFor(() -> positions(map).contains("51.77,-1.23"));
			assertEquals(passengers(), positions(map));
			sent = store().locations(DRIVER_EMAIL);
			assertArrayEquals(new double[] {51.7610, -1.2510}, sent.get(sent.size() - 1), 1e-9);
		} finally {
			Singleton.getInstance().setEmail(email);
		}
	}

	@Test
	public void samplingStopsWithTheScreen() {
		ActivityController<ActivityNearDriverMap> screen = Robolectric.buildActivity(ActivityNearDriverMap.class).setup();
		// LatLngString is read right after setup and again four seconds after destroy; if sampling
		// had kept running, the value would have been replaced.
		String sampled = screen.get().LatLngString;
		screen.pause().stop().destroy();
		advance(4000);
		assertEquals(sampled, screen.get().LatLngString);
	}

	private static Location location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** The passengers' stored positions, one entry each ("lat,lng"; a repeat would show as a count). */
	private static String passengers() {
		TreeSet<String> r = new TreeSet<>();
		for (JSONObject p : store().passengers()) {
			// Parsing through Double normalises the stored strings the same way marker coordinates
			// print, for example "-1.2300" becomes -1.23.
			r.add(Double.parseDouble(p.optString("txtb_latit")) + "," + Double.parseDouble(p.optString("txtb_longi")));
		}
		return r.size() + " " + r;
	}

	private static String positions(GoogleMap map) {
		List<Marker> markers = map.getMarkers();
		TreeSet<String> r = new TreeSet<>();
		for (Marker m : markers) {
			r.add(m.getPosition().latitude + "," + m.getPosition().longitude);
		}
		// The count comes from the marker list and not the set, so two markers at one spot give a
		// count one above the set's size.
		return markers.size() + " " + r;
	}
}
