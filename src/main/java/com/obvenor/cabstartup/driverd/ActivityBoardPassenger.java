/*
 * Runs the driver's pickup-and-ride screen for one trip. It shows the pickup and drop-off points
 * on a Google Map, follows the driver's position, and steps through arrived, start trip, end of
 * ride and payment. Trip events raised elsewhere in the app arrive as boolean flags in the default
 * SharedPreferences; a CountDownTimer polls them every 500 ms and clears each flag before acting
 * on it. Button touches call server endpoints through Volley or Apache HttpClient, and AsyncTasks
 * fetch passenger data and route directions, which are drawn as a polyline. The static res_lt_*
 * flags record how far the trip got; onDestroy turns them into resume_last_trip_* preferences,
 * which onCreate reads back to restore the screen.
 */
package com.obvenor.cabstartup.driverd;

import com.ixtenia.driver.utils.Data;

import DrawRoute.DirectionsJSONParser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ixtenia.driver.chat.ChatActivity1;
import com.ixtenia.driver.otherclasses.ServiceGpsTracker;
import com.ixtenia.driver.utils.Contants;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.CircularImageView;
import com.ixtenia.driver.widgets.FontTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registers itself as the touch listener for every action button and as the map's location
 * listener, so most interaction goes through onTouch and onMyLocationChange.
 */
public class ActivityBoardPassenger extends Activity implements
		View.OnTouchListener, GoogleMap.OnMyLocationChangeListener {
	/**
	 * Set true in onCreate and onResume and false in onStop and onDestroy; it is public static, so
	 * other classes can read it.
	 */
	public static boolean activityBoardPassStatus = false;

	public static boolean isTaskCancelled = false;

	/**
	 * Last position reported by onMyLocationChange. It is null until the first fix, which the map
	 * pin handler checks for.
	 */
	private LatLng curreLatLng;

	/**
	 * journey_after_boarding and JOURNEY_STARTED are true from onCreate until onDestroy. startRide
	 * becomes true once the trip is under way, and it gates the distance computation in
	 * onMyLocationChange.
	 */
	public static boolean journey_after_boarding = false, JOURNEY_STARTED,
			startRide = false;

	private Button _bEndOfRide, _bCancelBoarding;

	/**
	 * Trip progress read by onDestroy. Both false means not yet boarded, boarding true with end
	 * false means a ride in progress, and both true means finished or cancelled with nothing to
	 * resume.
	 */
	public static boolean res_lt_boarding_passenger_done,
			res_lt_end_of_ride_driver_done;

	/**
	 * Replaced by a fresh queue in each Volley web service call.
	 */
	private RequestQueue queue;

	/**
	 * Distance text such as "2.346 km", written by onMyLocationChange and copied into
	 * estimatedDistance on every timer tick. It stays null, showing empty text, until the ride
	 * starts.
	 */
	String currentDistance = null;

	/**
	 * Static toggle shared by both route buttons: true while a route polyline has been requested
	 * or drawn.
	 */
	private static boolean showMap = false;

	private RelativeLayout mRLayout;

	private Dialogs mDialogs;

	/**
	 * payWaitingDialog is created when End of ride is touched, and the timer dismisses it when the
	 * payment flag arrives.
	 */
	Dialogs passwaitingDialog, payWaitingDialog;

	private GCMIntentService gcmIntent;

	/**
	 * Latest driver coordinates from onMyLocationChange, exposed as public statics.
	 */
	public static double LATITUE, LONGITUDE;

	private GoogleMap _gMap;

	/**
	 * True from onCreate until onDestroy sets it false.
	 */
	private static boolean flagBoardPassenger = true;

	/**
	 * False until the passenger has boarded. It selects the driver marker icon and decides which
	 * route button is visible.
	 */
	private static boolean flagRouteBoarding;

	/**
	 * Pickup marker, placed in onCreate and removed once the passenger boards or the screen is
	 * destroyed.
	 */
	private Marker pMarker = null;

	/**
	 * Driver marker, re-created on every location change so that only one exists at a time.
	 */
	private Marker dMarker = null;

	/**
	 * Drop-off flag marker, added by showAndHideMarkers.
	 */
	private Marker destMarker = null;

	private ImageLoader imgLoader;

	/**
	 * The single route line currently drawn; it is removed before a new one is added or when the
	 * route is toggled off.
	 */
	public static Polyline polyLine = null;

	// server connection fields
	private HttpPost _post, _postStartBoarding;
	/**
	 * _clinet together with _post serves GetPassenger, and the same instances are reused for each
	 * request.
	 */
	private HttpClient _clinet, _clinetStartBoarding;
	/**
	 * cdt is the preference-polling timer; cdtProgresDialog is only cancelled in onDestroy.
	 */
	private CountDownTimer cdtProgresDialog, cdt;
	Dialogs _pDialog;
	private ProgressDialog _pd;
	private TextView _tvAddress, _tvName, activityTitle;
	private FontTextView _bRoute, _bRoutRight;
	/**
	 * Both points are parsed in onCreate from "lat,lng" preference strings and stay null if
	 * parsing fails.
	 */
	private LatLng startLatlng;
	private LatLng endLatlng;
	private View callButton;
	private View chatButton;
	/**
	 * Passenger identifier sent by GetPassenger as txtb_pid, taken from the txtb_email_singleton
	 * preference.
	 */
	private String _pid;

	// for gps tracking
	private ServiceGpsTracker GpsTracker;
	private CircularImageView ivPassenger;
	private TextView _bBoardingNot;
	private TextView estimatedDistance;
	private SharedPreferences _sp;
	private SharedPreferences.Editor _ed;

	// dialog
	private DialogCancelRide cdd;
	private ImageView mapPin;

	Location mLoc;

	/**
	 * Passenger contact number filled in by GetPassenger. It stays empty until that response
	 * arrives and is dialled by the call button.
	 */
	private String phone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the map and views must exist before listeners are attached, markers
		// are added and the polling timer starts touching views.
		super.onCreate(savedInstanceState);
		if (getWindow() != null) {
			// Keeps the display awake for the whole trip.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		setContentView(R.layout.activity_board_passenger);

		activityBoardPassStatus = true;
		journey_after_boarding = true;

		JOURNEY_STARTED = true;// set journey started...

		FontTextView tvHeading = (FontTextView) findViewById(R.id.heading);
		tvHeading.setText(getString(R.string.pickup));

		_sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		_ed = _sp.edit();

		try {
			// permitAll lifts the thread policy, so blocking network calls on the main thread do
			// not throw.
			if (Build.VERSION.SDK_INT > 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {

			// A new screen starts as not boarded until an event or the resume state says
			// otherwise.
			res_lt_boarding_passenger_done = false;
			res_lt_end_of_ride_driver_done = false;

			// initialize map
			initializeMap();
			// initialise views
			initializeViews();

			setListners();

			imgLoader = ImageLoader.getInstance();

			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.cacheOnDisc(true).cacheInMemory(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.displayer(new FadeInBitmapDisplayer(300)).build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext())
					.defaultDisplayImageOptions(defaultOptions)
					.memoryCache(new WeakMemoryCache())
					.discCacheSize(100 * 1024 * 1024).build();

			// The loader must be initialised before displayImage is used for the passenger photo
			// further down.
			ImageLoader.getInstance().init(config);

			queue = Volley.newRequestQueue(this);


			flagRouteBoarding = false;

			flagBoardPassenger = true;

			mDialogs = new Dialogs(this);
			passwaitingDialog = new Dialogs(getApplicationContext());

			_post = new HttpPost(
					Data.URL_SERVER + "webservices/get_passenger.php");
			_clinet = new DefaultHttpClient();

			_postStartBoarding = new HttpPost(
					Data.URL_SERVER + "webservices/start_boarding_by_driver.php");
			_clinetStartBoarding = new DefaultHttpClient();
			// Clears every event flag before the timer starts, so values left from an earlier trip
			// are not handled on the first tick.
			_ed.putBoolean("passenger_payment", false);
			_ed.putBoolean("passenger_boarding", false);
			_ed.putBoolean("passenger_boarding_cancelled", false);
			_ed.putBoolean("passenger_end_ride", false);
			_ed.putBoolean("call_refused", false);
			_ed.putBoolean("call_accepted", false);
			_ed.commit();

			// check for resume last trip....
			if (!_sp.getBoolean("resume_last_trip_boarding_check", true)
					&& !_sp.getBoolean("resume_last_trip_end_of_ride_check",
					true)) {
				// in case of the start trip screen at begin
				if (_sp.getBoolean("arrived", false)) {

					// Reached when onDestroy stored both resume checks as false, meaning the trip
					// ended before boarding. Both checks default to true, so a launch with no
					// stored keys skips both branches. The saved screen is restored only if the
					// driver had already touched arrived.
					resumeScreen();


				}

				// Resets the event flags again and copies the saved trip identity back into the
				// live keys that every web service call reads.
				_ed.putBoolean("passenger_boarding", false);
				_ed.putBoolean("passenger_boarding_cancelled", false);
				_ed.putBoolean("passenger_end_ride", false);
				_ed.putBoolean("call_refused", false);
				_ed.putBoolean("call_accepted", false);
				_ed.commit();

				res_lt_boarding_passenger_done = false;
				res_lt_end_of_ride_driver_done = false;

				_ed.putString(
						"driver_email",
						_sp.getString("resume_last_trip_driver_email",
								""));
				_ed.putString(
						"passenger_email",
						_sp.getString("resume_last_trip_passenger_email",
								""));
				_ed.putString(
						"refference_id",
						_sp.getString(
								"resume_last_trip_refference_id",
								""));

				_ed.commit();

			} else if (_sp.getBoolean("resume_last_trip_boarding_check", true)
					&& !_sp.getBoolean("resume_last_trip_end_of_ride_check",
					true)) {

				// in case of the end of the ride screen
				resumeScreen();
				// Boarded but not ended. Setting passenger_boarding true makes the first timer
				// tick run showAndHideMarkers and switch to the drop-off flag. The start-boarding
				// dialog stays hidden because resume_last_trip_end_of_ride_check is false in this
				// branch.
				_ed.putBoolean("passenger_boarding", true);
				_ed.putBoolean("passenger_boarding_cancelled", false);
				_ed.putBoolean("passenger_end_ride", false);
				_ed.commit();
				// Marks boarding as done, so onDestroy saves the end-of-ride resume state again if
				// the screen closes before the ride ends.
				res_lt_boarding_passenger_done = true;
				res_lt_end_of_ride_driver_done = false;

				_ed.putString("driver_email",
						_sp.getString("resume_last_trip_driver_email",
								""));
				_ed.putString("passenger_email",
						_sp.getString("resume_last_trip_passenger_email",
								""));
				_ed.putString("refference_id",
						_sp.getString(
								"resume_last_trip_refference_id",
								""));
				_ed.commit();

			}

			_pd = new ProgressDialog(this);

			// For example, "3.2" becomes "3.2Miles, away <address>", and characters 0 to 8, the
			// span of "3.2Miles", are highlighted.
			String distance = _sp.getString("pass_distance_singleton", "");
			distance = distance + "Miles";
			String complete = distance + ", away "
					+ _sp.getString("end_address_singleton", "");
			_tvAddress.setText(Utils.setColorSpan(complete, 0, distance.length(),
					getResources().getColor(R.color.high_lighted)));

			_tvName.setText(""
					+ _sp.getString("name_singleton", ""));

			try {
				// A missing or malformed value throws and is caught, which leaves startLatlng null
				// and places no pickup marker.
				String[] ltln = _sp.getString("start_points_singleton", "")
						.split(",");
				startLatlng = new LatLng(Double.parseDouble(ltln[0]),
						Double.parseDouble(ltln[1]));

				pMarker = _gMap
						.addMarker(new MarkerOptions()
								.position(startLatlng)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_man_place)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// If this fails, endLatlng stays null and onMyLocationChange returns before
				// computing a remaining distance.
				String[] ltln = _sp
						.getString("end_points_singleton", "").split(",");
				endLatlng = new LatLng(Double.parseDouble(ltln[0]),
						Double.parseDouble(ltln[1]));


			} catch (Exception e) {
				e.printStackTrace();
			}
			_pid = _sp
					.getString("txtb_email_singleton", "");
			// The image URL comes from the fbid_singleton preference and is shown in the circular
			// passenger view.
			imgLoader.displayImage(
					_sp.getString("fbid_singleton", ""),
					ivPassenger);

			// set passenger location on map
			setPassengerLocationOnMap();

			// polls the preferences for trip state changes
			cdt = new CountDownTimer(1000000, 500) {

				// onTick runs every 500 ms for 1,000,000 ms, about 16.7 minutes. onFinish restarts
				// the timer, so polling continues until onDestroy cancels it. Each handled flag is
				// reset first, so every event is acted on only once.
				@Override

				public void onTick(long millisUntilFinished) {
					// Preferences are fetched again on each tick, so flags written by other
					// components are seen.
					_sp = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					_ed = _sp.edit();

					estimatedDistance.setText(currentDistance);


					// Passenger boarded. The dialog is shown only when the end-of-ride resume
					// check is true, which is not the case when resuming a ride in progress;
					// markers switch to drop-off mode either way.
					if (_sp.getBoolean("passenger_boarding", false)) {
						_ed.putBoolean("passenger_boarding", false);
						_ed.commit();
						if (_pd.isShowing()) {
							_pd.dismiss();
						}
						if (_sp.getBoolean("resume_last_trip_end_of_ride_check",
								true)) {
							final Dialogs startBoardingDialog = new Dialogs(ActivityBoardPassenger.this);
							startBoardingDialog.showUserVerifyDialog(getString(R.string.asap_driver),getString(R.string.passenger_start_boarding), new OnClickListener() {
								@Override
								public void onClick(View v) {
									startBoardingDialog.dialogDismiss();
								}
							}, new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									startBoardingDialog.dialogDismiss();
								}
							},false);
						}
						showAndHideMarkers();
					}

					// Chat flags are only cleared here; nothing else reacts to them on this
					// screen.
					if (_sp.getBoolean("chatMsg", false)) {
						_ed.putBoolean("chatMsg", false);
						_ed.commit();
					}

					// on boarding cancelled...
					if (_sp.getBoolean("passenger_boarding_cancelled", false)) {
						// Cancelled by the other side. Both progress flags become true, so
						// onDestroy stores nothing to resume, and the dialog's OK button closes
						// the screen.
						_ed.putBoolean("passenger_boarding_cancelled", false);
						_ed.commit();
						if (_pd.isShowing()) {
							_pd.dismiss();
						}
						res_lt_boarding_passenger_done = true;
						res_lt_end_of_ride_driver_done = true;

						_ed.putBoolean("account_status", true);
						_ed.commit();

						showDialogCancellBoarding();


					}

					// On end of trip...
					if (_sp.getBoolean("passenger_end_ride", false)) {
						// Ride ended by the other side. The action buttons are hidden and the
						// screen waits for the payment flag.
						_ed.putBoolean("passenger_end_ride", false);
						ActivityIxteNiaDriver.doAvailable = true;
						_ed.commit();
						try {
							_bBoardingNot.setVisibility(View.GONE);
							_bCancelBoarding.setVisibility(View.GONE);
							showDialogEndofRide();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// on payment req...
					if (_sp.getBoolean("passenger_payment", false)) {
						// Payment requested. The trip is marked complete, the waiting dialog is
						// closed, and the payment screen opens in a new task that clears this one,
						// carrying trans_id.
						_ed.putBoolean("passenger_payment", false);
						_ed.commit();

						res_lt_boarding_passenger_done = true;
						res_lt_end_of_ride_driver_done = true;

						Intent intent = new Intent(
								ActivityBoardPassenger.this,
								PaymentDetailsActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("trans_id",
								_sp.getString("trans_id", ""));

						if (payWaitingDialog != null) {
							if (payWaitingDialog.isShowing())
								payWaitingDialog.dialogDismiss();
						}

						startActivity(intent);
						finish();
					}

				}

				@Override
				public void onFinish() {
					// Restarting on finish keeps the polling going beyond the timer's fixed
					// length.
					cdt.start();
				}
			}.start();

			// The empty parameter means GetPassenger does not add the jr_loc field.
			if (isOnline()) {
				new GetPassenger()
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								"");
			} else {
				// Without a connection, the passenger request is skipped and the alert's button
				// only closes it.
				new AlertDialog.Builder(this)
						.setTitle("Internet not available")
						.setMessage("Please check your internet connection.")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
									}
								}).show();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reports arrival with the trip identity in the query string. A response type other than 1, a
	 * missing type or Message, or a network error sets the button back to arrived, undoing the
	 * switch to start trip that onTouch made before calling.
	 */
	private void callIAmArrivedByDriverWebservice()

	{
		String url = Data.URL_SERVER + "webservices/iAmArrived.php?txtb_pid="
				+ _sp.getString(
				"passenger_email", "") + "&txtb_did=" + _sp.getString(
				"driver_email", "") + "&refference_id=" + _sp.getString(
				"refference_id", "");

		// Saves the trip identity under the resume_* keys before the request is sent.
		setResumeStartTripScreen();

		JsonObjectRequest request1 = new JsonObjectRequest(Method.POST, url,
				null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				int type = 0;
				try {
					type = response.getInt("type");
					// Read only so that a response without Message throws and is treated as
					// failure.
					response.getString("Message");

					if (type != 1) {
						setArrivedText();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					setArrivedText();
				}

				Log.e("Arrived Boarding: ", "" + response);
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				setArrivedText();
				Toast.makeText(getApplicationContext(),
						"Check your internet",
						Toast.LENGTH_SHORT).show();
			}

		});

		// A new queue is built for each call, and caching is disabled and the cached entry
		// removed, so every request goes to the server.
		queue = null;

		request1.setShouldCache(false);
		queue = Volley.newRequestQueue(getApplicationContext());
		queue.add(request1);
		queue.getCache().remove(url);
	}

	private void setArrivedText()

	{
		_bBoardingNot.setText(R.string.arrived);
	}

	/**
	 * Blocking HTTP call to the Google Maps directions XML service on the calling thread. It
	 * returns the text of the last "text" element, " - " when there is none, or an empty string on
	 * any failure.
	 */
	public String getDistance(final double srcLat, final double srcLng,
							  final double desLat, final double desLng) {

		String url = "http://maps.google.com/maps/api/directions/xml?"
				+ "origin=" + srcLat + "," + srcLng + "&destination=" + desLat
				+ "," + desLng + "&sensor=false&units=metric";
		String tag[] = { "text" };
		String result_in_kms = "";

		try {
			// connect to map web service
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			InputStream in = response.getEntity().getContent();

			// parse the XML response without resolving entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// If the parser rejects the disallow-doctype feature, the exception is swallowed and
			// parsing continues with only entity expansion turned off.
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			if (doc != null) {
				ArrayList _Nodes = new ArrayList();
				NodeList nl;
				for (String key : tag) {
					nl = doc.getElementsByTagName(key);
					if (nl.getLength() > 0) {
						// When several "text" elements exist, the last one in document order is
						// used.
						Node node = nl.item(nl.getLength() - 1);
						_Nodes.add(node.getTextContent());
					} else {
						// no Node found
						_Nodes.add(" - ");
					}
				}
				result_in_kms = String.format("%s", _Nodes.get(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result_in_kms;
	}

	/*** calling start boarding driver web service */

	private void callStartBoardingByDriverWebservice()

	{
		// Posts the trip identity to start boarding. startRide is set and the distance layout
		// shown before any response arrives, so distance updates begin even if the call fails.
		String url = Data.URL_SERVER + "webservices/start_boarding_by_driver.php?txtb_pid="
				+ _sp.getString(
				"passenger_email", "") + "&txtb_did=" + _sp.getString(
				"driver_email", "") + "&refference_id=" + _sp.getString(
				"refference_id", "");

		startRide = true;
		mRLayout.setVisibility(View.VISIBLE);

		JsonObjectRequest request1 = new JsonObjectRequest(Method.POST, url,
				null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				String message = "", error = "";
				try {
					message = response.getString("Message");
					// When Error is absent this throws, but message was already assigned, so the
					// success check below still works.
					error = response.getString("Error");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Success is recognised only by this exact message, ignoring case. It saves resume
				// screen "3" and switches the layout to the ride-in-progress state; any other
				// reply changes nothing.
				if (message.compareToIgnoreCase("Boarding Started Successfully") == 0) {
					setResumeScreen("3");
					setResumeEndRideScreen();
					FontTextView tvHeading = (FontTextView) findViewById(R.id.heading);
					tvHeading.setText(getString(R.string.trip_in_progress));
					_bEndOfRide.setVisibility(View.VISIBLE);
					_bEndOfRide.setEnabled(true);
					_bBoardingNot.setVisibility(View.GONE);
					_bCancelBoarding.setVisibility(View.GONE);
				} else {
					if (error.compareTo("Error Starting Boarding") == 0) {

					}
				}

				Log.e("SBoarding Response: ", "" + response);
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				Toast.makeText(getApplicationContext(),
						"Check your internet",
						Toast.LENGTH_SHORT).show();
			}

		});

		queue = null;

		request1.setShouldCache(false);
		queue = Volley.newRequestQueue(getApplicationContext());
		queue.add(request1);
		queue.getCache().remove(url);

	}

	@Override
	protected void onResume() {
		// Clears the start-trip and end-ride notifications whenever the screen comes to the
		// foreground.
		super.onResume();

		activityBoardPassStatus = true;

		Utils.cancelNoti(this, Contants.NOTI_ID_PASS_START_TRIP);
		Utils.cancelNoti(this, Contants.NOTI_ID_PASS_END_RIDE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		activityBoardPassStatus = false;
	}

	/**
	 * OK only closes the dialog; the screen stays open until the payment flag arrives.
	 */
	private void showDialogEndofRide() {
		final Dialogs passEndRide = new Dialogs(ActivityBoardPassenger.this);
		passEndRide.showUserVerifyDialog(getString(R.string.asap_driver),getString(R.string.passenger_end_ride), new OnClickListener() {
			@Override
			public void onClick(View v) {
				passEndRide.dialogDismiss();
			}
		}, new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		},false);
	}

	/**
	 * OK marks the trip finished, closes this screen and opens the activity whose static
	 * doAvailable flag other handlers also set.
	 */
	private void showDialogCancellBoarding() {
		final Dialogs passCancelRide = new Dialogs(ActivityBoardPassenger.this);
		passCancelRide.showUserVerifyDialog(getString(R.string.asap_driver),getString(R.string.passenger_cancel_boarding), new OnClickListener() {
			@Override
			public void onClick(View v) {
				res_lt_boarding_passenger_done = true;
				res_lt_end_of_ride_driver_done = true;
				passCancelRide.dialogDismiss();
				finish();
				startActivity(new Intent(getApplicationContext(),ActivityIxteNiaDriver.class));
			}
		}, new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		},false);
	}

	/**
	 * All touches go through onTouch, while the map pin uses a click listener. A coordinate of
	 * exactly zero is treated as no fix, so the camera does not move.
	 */
	private void setListners() {
		_bBoardingNot.setOnTouchListener(this);
		_bEndOfRide.setOnTouchListener(this);
		_bCancelBoarding.setOnTouchListener(this);
		_bRoute.setOnTouchListener(this);
		_bRoutRight.setOnTouchListener(this);
		callButton.setOnTouchListener(this);
		chatButton.setOnTouchListener(this);
		mapPin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (curreLatLng != null) {
					if (_gMap != null && curreLatLng.latitude != 0
							&& curreLatLng.longitude != 0) {
						_gMap.animateCamera(CameraUpdateFactory
								.newLatLngZoom(
										new LatLng(
												curreLatLng.latitude,
												curreLatLng.longitude), 16));
					}
				}
			}
		});
	}

	/**
	 * Looks up every view that later code uses; any field not found here stays null.
	 */
	private void initializeViews() {
		_pDialog = new Dialogs(getApplicationContext());

		mRLayout = (RelativeLayout) findViewById(R.id.myRelativeLayout);
		_tvAddress = (TextView) findViewById(R.id.tvAddressBoardPassenger);
		_tvName = (TextView) findViewById(R.id.tvNameBoardPassenger);
		ivPassenger = (CircularImageView) findViewById(R.id.iv_pessenger);

		_bBoardingNot = (TextView) findViewById(R.id.bBoardingNot);
		_bEndOfRide = (Button) findViewById(R.id.bEndOfRide);
		_bCancelBoarding = (Button) findViewById(R.id.bCancelBoarding);

		_bRoute = (FontTextView) findViewById(R.id.bRoute);
		_bRoutRight = (FontTextView) findViewById(R.id.bRouteRight);

		callButton = findViewById(R.id.call);
		chatButton = findViewById(R.id.chat);
		activityTitle = (TextView) findViewById(R.id.heading);
		estimatedDistance = (TextView) findViewById(R.id.estimated_distance);
		mapPin = (ImageView) findViewById(R.id.map_pin);

		// Overwrites the pickup heading that onCreate set before calling this method.
		activityTitle.setText(getString(R.string.pick_passenger));
	}

	private void setPassengerLocationOnMap() {

	}


	/*** initialize map */
	private void initializeMap() {
		// Enabling the my-location layer and registering this activity is what feeds
		// onMyLocationChange.
		_gMap = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.frMapBoarding)).getMap();
		_gMap.setOnMyLocationChangeListener(this);
		_gMap.setMyLocationEnabled(true);
	}

	/**
	 * Not calling super keeps the activity open when Back is pressed.
	 */
	@Override
	public void onBackPressed() {
		// back navigation is disabled during a trip
	}

	/**
	 * True when an active network is connected or connecting, and false when there is no active
	 * network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}



	private Marker srcMarker = null;

	/**
	 * Replaces the driver marker, re-centres the camera at zoom 16 and stores the position. Once
	 * the ride has started, it also works out the straight-line distance to the drop-off.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		if (dMarker != null) {
			dMarker.remove();
		}

		MarkerOptions markerOptions;
		if (flagRouteBoarding) {
			markerOptions = new MarkerOptions().position(
					new LatLng(location.getLatitude(), location.getLongitude())).icon(
					BitmapDescriptorFactory.fromResource(R.drawable.ic_cabman));
		} else {
			markerOptions = new MarkerOptions().position(
					new LatLng(location.getLatitude(), location.getLongitude())).icon(
					BitmapDescriptorFactory
							.fromResource(R.drawable.ic_cab));
		}

		_gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location
				.getLatitude(), location.getLongitude()), 16));

		dMarker = _gMap.addMarker(markerOptions);

		LATITUE = location.getLatitude();
		LONGITUDE = location.getLongitude();

		curreLatLng = new LatLng(location.getLatitude(), location.getLongitude());

		// without a drop-off point there is no distance left to show
		if (endLatlng == null) {
			return;
		}
		// Copies the current fix and then overwrites its coordinates with the drop-off point, so
		// distanceTo measures from driver to drop-off.
		mLoc = new Location(location);
		mLoc.setLatitude(endLatlng.latitude);
		mLoc.setLongitude(endLatlng.longitude);
		if (startRide) {
			float distanceMeter = location.distanceTo(mLoc);
			// For example, 2345.6 m becomes 2.3456 km, which the "#.###" pattern formats as "2.346
			// km".
			float distanceKM = distanceMeter / 1000;

			DecimalFormat df = new DecimalFormat("#.###");
			currentDistance = df.format(distanceKM) + " km";
		}

	}

	@Override
	public void onDestroy() {
		// Resets the static trip flags and stops the timer and dialogs before saving the resume
		// state.
		super.onDestroy();

		activityBoardPassStatus = false;

		JOURNEY_STARTED = false;// cancel the journey

		flagBoardPassenger = false;

		journey_after_boarding = false;

		_ed.putBoolean("passenger_payment", false);
		// Re-enables incoming trip calls and marks that no journey is running.
		_ed.putBoolean("incomming_call", true);
		_ed.putBoolean("journey_running", false);
		_ed.commit();

		if (cdtProgresDialog != null) {
			cdtProgresDialog.cancel();
		}

		if (pMarker != null) {
			pMarker.remove();
		}
		if (destMarker != null) {
			destMarker.remove();
		}

		if (dMarker != null) {
			dMarker.remove();
		}

		if (_pd != null) {
			if (_pd.isShowing()) {
				_pd.dismiss();
			}
		}

		if (cdd != null && cdd.isShowing()) {
			cdd.dismiss();
		}

		if (cdt != null) {
			// Setting cdt to null prevents a later onFinish restart from using the old timer.
			cdt.cancel();
			cdt = null;
		}

		/**
		 * store the resume state depending on how far the trip got, so the
		 * trip can be resumed when the activity is opened again
		 */
		if (res_lt_boarding_passenger_done
				&& res_lt_end_of_ride_driver_done) {
			// Finished or cancelled. Both checks true make onCreate skip both resume branches next
			// time.
			_ed.putBoolean("resume_last_trip_boarding_check", true);
			_ed.putBoolean("resume_last_trip_end_of_ride_check", true);
			_ed.commit();

		} else if (!res_lt_boarding_passenger_done) {
			// Not boarded yet. Both checks false plus the saved identity match the first resume
			// branch in onCreate.
			_ed.putBoolean("resume_last_trip_boarding_check", false);
			_ed.putBoolean("resume_last_trip_end_of_ride_check", false);

			_ed.putString("resume_last_trip_passenger_email",
					"" + _sp.getString("passenger_email", ""));

			_ed.putString("resume_last_trip_driver_email",
					"" + _sp.getString("driver_email", ""));

			_ed.putString("resume_last_trip_refference_id",
					"" + _sp.getString("refference_id", ""));

			_ed.commit();

		} else if (!res_lt_end_of_ride_driver_done) {
			// Boarded but not ended. These values match the second resume branch in onCreate.
			_ed.putBoolean("resume_last_trip_boarding_check", true);
			_ed.putBoolean("resume_last_trip_end_of_ride_check", false);

			_ed.putString("resume_last_trip_passenger_email",
					"" + _sp.getString("passenger_email", ""));

			_ed.putString("resume_last_trip_driver_email",
					"" + _sp.getString("driver_email", ""));

			_ed.putString("resume_last_trip_refference_id",
					"" + _sp.getString("refference_id", ""));

			_ed.commit();

		}
	}

	/*** show or hide markers */
	private void showAndHideMarkers() {

		// Switches to drop-off mode: marks boarding done, shows the drop-off route button, clears
		// the pickup route and marker, and places a flag at the drop-off point.
		flagRouteBoarding = true;
		showAndHideRouteButtons();

		res_lt_boarding_passenger_done = true;
		res_lt_end_of_ride_driver_done = false;

		if (polyLine != null) {
			polyLine.remove();
		}

		if (pMarker != null) {
			pMarker.remove();
		}

		if (destMarker != null) {
			destMarker.remove();
		}

		destMarker = _gMap.addMarker(new MarkerOptions()
				.position(endLatlng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_flag)));
	}

	/**
	 * Exactly one route button is visible at a time: the left one routes to the pickup and the
	 * right one to the drop-off.
	 */
	private void showAndHideRouteButtons() {
		if (flagRouteBoarding) {
			_bRoutRight.setEnabled(true);
			_bRoutRight.setVisibility(View.VISIBLE);
			_bRoute.setEnabled(false);
			_bRoute.setVisibility(View.GONE);

		} else {
			_bRoutRight.setEnabled(false);
			_bRoutRight.setVisibility(View.GONE);
			_bRoute.setEnabled(true);
			_bRoute.setVisibility(View.VISIBLE);
		}

	}

	private void resumeStartTripScreen()

	{
		_bBoardingNot.setText(R.string.start_trip);
	}

	private void setResumeStartTripScreen()

	{

		// Writes the same three resume_* keys as setResumeEndRideScreen, copied from the live
		// preference keys.
		_ed.putString("resume_pemail", _sp.getString("passenger_email", ""));
		_ed.putString("resume_demail", _sp.getString("driver_email", ""));
		_ed.putString("resume_refference_id",
				_sp.getString("driver_email", ""));

		_ed.commit();
	}

	private void setResumeEndRideScreen()

	{

		_ed.putString("resume_pemail", _sp.getString("passenger_email", ""));
		_ed.putString("resume_demail", _sp.getString("driver_email", ""));
		_ed.putString("resume_refference_id",
				_sp.getString("driver_email", ""));

		_ed.commit();
	}

	private void resumeEndRideScreen()

	{

		// Recreates the ride-in-progress layout, matching the success path of the start-boarding
		// call. startRide makes distance updates resume.
		FontTextView tvHeading = (FontTextView) findViewById(R.id.heading);
		tvHeading.setText(getString(R.string.trip_in_progress));
		_bEndOfRide.setVisibility(View.VISIBLE);
		_bEndOfRide.setEnabled(true);
		_bBoardingNot.setVisibility(View.GONE);
		_bCancelBoarding.setVisibility(View.GONE);

		startRide = true;
		mRLayout.setVisibility(View.VISIBLE);
	}

	private void setResumeArrivedScreen(boolean isArrived)

	{
		// Read by onCreate to decide whether to restore the saved screen of a trip that had not
		// yet boarded.
		_ed.putBoolean("arrived", isArrived);
		_ed.commit();
	}

	private void setResumeScreen(String resumeScreen)

	{
		// 2 on the wait for passenger screen...
		// 3 on the end of the ride screen
		_ed.putString("resume_screen", resumeScreen);
		_ed.commit();
	}

	private void resumeScreen()

	{

		// An empty or unknown value leaves the screen in its default state.
		switch (_sp.getString("resume_screen", "")) {
			case "2":
				resumeStartTripScreen();
				break;
			case "3":
				resumeEndRideScreen();
				break;

			default:
				break;
		}

	}

	/**
	 * Posts txtb_pid to get_passenger.php, adding jr_loc only when the parameter is "locations".
	 * It returns the parsed JSON only for HTTP 200 and null otherwise.
	 */
	public class GetPassenger extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			HttpResponse _res = null;
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			if (params[0].compareTo("locations") == 0) {
				nameValuePairs.add(new BasicNameValuePair("jr_loc", "jr_loc"));
			}
			nameValuePairs.add(new BasicNameValuePair("txtb_pid", "" + _pid));
			try {
				_post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				_res = _clinet.execute(_post);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			String response = null;
			JSONObject json = null;
			try {
				// If execute failed, _res is null; the NullPointerException is caught below and
				// null is returned.
				if (_res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity en = _res.getEntity();
					try {
						response = EntityUtils.toString(en);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						json = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Log.e("get passenger response", "" + json);
					return json;
				}
			} catch (Exception ee) {

				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				String lat = null, lon = null;
				// optString returns an empty string when the field is absent, so the call button
				// then has no number.
				phone = result.optString("txtb_contactno");
				try {
					// The latitude and the id are read in one try block, so a missing txtb_latit
					// also skips saving passengerId, which the chat button needs.
					lat = result.getString("txtb_latit");
					String pId = result.getString("txtb_id");
					Log.i("passenger Id: ", pId);
					_ed.putString("passengerId", pId);
					_ed.commit();

				} catch (JSONException e) {
				}

				try {
					lon = result.getString("txtb_longi");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					MarkerOptions marker = new MarkerOptions();
					LatLng pLatLng = new LatLng(Double.parseDouble(lat),

							Double.parseDouble(lon));
				} catch (Exception e) {
				}

			}
		}

	}

	/**
	 * Each action runs only on ACTION_UP. Returning true consumes every event, so these views act
	 * only through this handler.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.call:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Utils.call(ActivityBoardPassenger.this, phone);
				}
				break;
			case R.id.chat:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The chat recipients are the driver's own id and the passenger id joined by a
					// comma.
					String r_id = ((App) getApplication()).getmId() + ","
							+ _sp.getString("passengerId", "");

					Intent intent = new Intent(ActivityBoardPassenger.this,
							ChatActivity1.class);

					intent.putExtra("RECIVER_IDS", r_id);

					startActivity(intent);
				}
				break;


			case R.id.bEndOfRide:
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// Hiding and disabling the button first prevents a second end-of-ride
						// touch.
						_bEndOfRide.setVisibility(View.GONE);
						_bEndOfRide.setEnabled(false);
						ActivityIxteNiaDriver.doAvailable = true;
						res_lt_boarding_passenger_done = true;
						res_lt_end_of_ride_driver_done = true;

						_ed.putBoolean("account_status", true);
						_ed.commit();

						new EndBordingDriver(ActivityBoardPassenger.this);

						_ed.putBoolean("account_status", true);
						_ed.commit();

						// The payment wait dialog is shown unless the shared dialog is open; the
						// timer closes it when the payment flag arrives.
						if (!mDialogs.isShowing()) {
							payWaitingDialog = new Dialogs(
									ActivityBoardPassenger.this);
							payWaitingDialog
									.showActionDialog(
											getResources()
													.getString(
															R.string.please_wait),
											getResources()
													.getString(
															R.string.payment_receiving),
											null, null, null, false);
						}
						break;


					default:
						break;
				}
				break;

			case R.id.bCancelBoarding:

				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:

						showCancelBoardingPopup();

						break;
					default:
						break;

				}
				break;

			case R.id.bBoardingNot:

				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:

						// The button works in two steps based on its text. The first touch records
						// arrival and changes the text to start trip; the second starts the ride
						// and switches markers.
						if (_bBoardingNot.getText().toString().equalsIgnoreCase(getString(R.string.start_trip)))

						{
							callStartBoardingByDriverWebservice();
							setResumeArrivedScreen(false);
							showAndHideMarkers();
						} else

						{
							// The text is set before the arrival call, and that call sets it back
							// on failure.
							_bBoardingNot.setText(R.string.start_trip);
							setResumeArrivedScreen(true);
							setResumeScreen("2");
							callIAmArrivedByDriverWebservice();

						}

						break;


					default:
						break;
				}
				break;

			case R.id.bRoute:

				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// Toggles the route to the pickup: the first touch downloads and draws it
						// from the current position, and the next removes it. The showMap state is
						// shared with the right-hand button.
						if (!isMapVisible()) {
							_bRoute.setTextColor(getResources().getColor(R.color.high_lighted));

							mDialogs.showLoader();
							showMap = true;
							String url = getDirectionsUrl(curreLatLng, startLatlng);
							DownloadTask downloadTask = new DownloadTask();
							downloadTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, url);
						} else {

							_bRoute.setTextColor(getResources().getColor(R.color.Black));
							if (polyLine != null) {
								polyLine.remove();
							}

							showMap = false;
						}
						break;


					default:
						break;
				}
				break;

			case R.id.bRouteRight:

				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						if (!isMapVisible()) {
							_bRoutRight.setTextColor(getResources().getColor(R.color.high_lighted));
							mDialogs.showLoader();

							showMap = true;
							// Same toggle, but routed to the drop-off point.
							String url = getDirectionsUrl(curreLatLng, endLatlng);
							DownloadTask downloadTask = new DownloadTask();
							downloadTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, url);
						} else {
							_bRoutRight.setTextColor(getResources().getColor(R.color.Black));
							if (polyLine != null) {
								polyLine.remove();
							}

							showMap = false;
						}

						break;


					default:
						break;
				}
				break;

			default:
				break;
		}

		return true;
	}

	private boolean isMapVisible() {
		return showMap;
	}

	/** Cancel boarding PopUp **/
	private void showCancelBoardingPopup() {
		// The three menu choices send message ids 3, 2 and 1 to the server.
		PopupMenu popupMenu = new PopupMenu(ActivityBoardPassenger.this,
				_bCancelBoarding);
		popupMenu.getMenuInflater().inflate(R.menu.cancel_boarding_menu,
				popupMenu.getMenu());
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.cancel_boarding_item_work:
								new Cancel_boarding(ActivityBoardPassenger.this, 3);
								break;
							case R.id.cancel_boarding_item_traffic_block:
								new Cancel_boarding(ActivityBoardPassenger.this, 2);
								break;
							case R.id.cancel_boarding_item_pass_not_found:
								new Cancel_boarding(ActivityBoardPassenger.this, 1);
								break;

						}
						return true;
					}
				});
		popupMenu.show();

	}

	/**
	 * Constructing it starts the cancel request at once. It keeps its own preferences and editor,
	 * which shadow the activity's fields.
	 */
	public class Cancel_boarding {

		Context context;
		SharedPreferences _sp;
		SharedPreferences.Editor _ed;
		int position;
		HttpPost _post;
		HttpClient _client;
		Dialogs cancelBoardingLoader;

		public Cancel_boarding(Context context, int position) {
			this.context = context;
			_sp = PreferenceManager.getDefaultSharedPreferences(context);
			_ed = _sp.edit();
			this.position = position;

			_post = new HttpPost(
					Data.URL_SERVER + "webservices/tripe_journey_call.php");
			_client = new DefaultHttpClient();
			cancelBoardingLoader = new Dialogs(context);

			try {
				new Cancel_Boarding().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
				Log.e("execute", "" + e.toString());
				e.printStackTrace();
			}

		}

		private class Cancel_Boarding extends AsyncTask<String, Void, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				cancelBoardingLoader.showLoader();

			}

			@Override
			protected String doInBackground(String... params) {
				ArrayList<NameValuePair> nameValuePairs;
				HttpResponse response;
				nameValuePairs = new ArrayList<NameValuePair>();

				// Sends the driver, the trip reference and the chosen reason id as form fields.
				nameValuePairs.add(new BasicNameValuePair("txtb_did", ""
						+ _sp.getString("driver_email", "")));

				nameValuePairs.add(new BasicNameValuePair("refference_id", ""
						+ _sp.getString("refference_id", "")));
				nameValuePairs.add(new BasicNameValuePair("message_id", ""
						+ position));

				Log.e("Url Tripped Call : ", ""
						+ getUrl(Data.URL_SERVER + "webservices/tripe_journey_call.php",
						nameValuePairs));

				// excecuting request for httppost

				try {
					_post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					return null;
				}
				try {
					response = _client.execute(_post);
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
					return null;
				} catch (IOException e1) {
					e1.printStackTrace();
					return null;
				}
				try {
					// Only an HTTP 200 body is returned; anything else yields null.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						try {
							return EntityUtils.toString(entity);
						} catch (ParseException | IOException e) {
							e.printStackTrace();
							return null;
						}
					}
				} catch (Exception e) {
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				Log.i("Login Response", "" + result);
				try {
					if (cancelBoardingLoader.isShowing()) {

						cancelBoardingLoader.dialogDismiss();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null result shows a toast and leaves the trip screen open.
				if (result == null) {

					Toast.makeText(context, "Check your Internet",
							Toast.LENGTH_SHORT).show();

				} else {

					// Callers pass only 1, 2 or 3, so any non-null reply takes this branch.
					if (position != 10) {
						_ed.putBoolean("activity_board_passenger_is_running",
								true);
						_ed.putBoolean("account_status", true);


						// Both checks true mean nothing to resume, and the progress flags make
						// onDestroy write the same values.
						_ed.putBoolean("resume_last_trip_boarding_check", true);
						_ed.putBoolean("resume_last_trip_end_of_ride_check",
								true);
						_ed.commit();

						ActivityIxteNiaDriver.doAvailable = true;

						res_lt_boarding_passenger_done = true;
						res_lt_end_of_ride_driver_done = true;

						finish();
						startActivity(new Intent(getApplicationContext(),
								ActivityIxteNiaDriver.class));

					}
				}

			}

		}

		/**
		 * Used only for logging. For example, pairs (a,1) and (b,2) produce url?a=1&b=2 with
		 * values left unencoded; an empty list gives url followed by "?".
		 */
		private String getUrl(String url,
							  ArrayList<NameValuePair> nameValuePairs) {
			String url_to_view = "";
			for (int i = 0; i < nameValuePairs.size(); i++) {
				if (i == nameValuePairs.size() - 1) {
					url_to_view += nameValuePairs.get(i).getName() + "="
							+ nameValuePairs.get(i).getValue();
				} else {
					url_to_view += nameValuePairs.get(i).getName() + "="
							+ nameValuePairs.get(i).getValue() + "&";
				}
			}

			return url + "?" + url_to_view;
		}

	}

	/**
	 * Produces Data.URL_DIRECTIONS + "json?origin=lat,lng&destination=lat,lng&sensor=false". A
	 * null point throws inside the try, and null is returned.
	 */
	private String getDirectionsUrl(LatLng origin, LatLng dest) {
		String url = null;
		try {
			// Origin of route
			String str_origin = "origin=" + origin.latitude + ","
					+ origin.longitude;

			// Destination of route
			String str_dest = "destination=" + dest.latitude + ","
					+ dest.longitude;

			// Sensor disabled
			String sensor = "sensor=false";
			String parameters = str_origin + "&" + str_dest + "&" + sensor;
			String output = "json";
			url = Data.URL_DIRECTIONS + output
					+ "?" + parameters;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Downloads the directions JSON off the main thread and hands it to ParserTask; a failed
	 * download passes an empty string on.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {

			String data = "";

			try {
				data = downloadUrl(url[0]);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}

			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				ParserTask parserTask = new ParserTask();
				parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Joins the response lines without separators, which does not affect JSON. Exceptions in the
	 * body are logged, and the data read so far is returned.
	 */
	private String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);

			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.connect();

			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));

			StringBuffer sb = new StringBuffer();

			String line = "";

			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();
			br.close();

		} catch (Exception e) {
			Log.d("Exce downloading url", e.toString());
		} finally {
			iStream.close();
			urlConnection.disconnect();
		}
		return data;
	}

	/**
	 * Parses the directions JSON into routes, each a list of point maps with "lat" and "lng"
	 * strings, and then draws the result on the UI thread.
	 */
	private class ParserTask
			extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
		// Parsing the data in non-ui thread
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(
				String... jsonData) {

			JSONObject jObject;
			List<List<HashMap<String, String>>> routes = null;

			try {
				jObject = new JSONObject(jsonData[0]);

				DirectionsJSONParser parser = new DirectionsJSONParser();

				// Starts parsing data
				routes = parser.parse(jObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return routes;
		}

		// Executes in UI thread, after the parsing process
		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {

			boolean isError = false;
			ArrayList<LatLng> points = null;
			PolylineOptions lineOptions = null;
			MarkerOptions markerOptions = new MarkerOptions();
			try {
				// Each pass replaces lineOptions, so only the last route is drawn; with two
				// routes, only the second appears.
				for (int i = 0; i < result.size(); i++) {
					points = new ArrayList<LatLng>();
					lineOptions = new PolylineOptions();

					// Fetching i-th route
					List<HashMap<String, String>> path = result.get(i);

					// Fetching all the points in i-th route
					for (int j = 0; j < path.size(); j++) {
						HashMap<String, String> point = path.get(j);

						double lat = Double.parseDouble(point.get("lat"));
						double lng = Double.parseDouble(point.get("lng"));
						LatLng position = new LatLng(lat, lng);

						points.add(position);
					}

					// Adding all the points in the route to LineOptions
					lineOptions.addAll(points);
					lineOptions.width(10);
					lineOptions.color(getResources().getColor(R.color.map_route));
				}

				// Removing the old line first keeps a single route on the map. A null result
				// throws in the loop above, which shows the error toast instead.
				if (polyLine != null) {
					polyLine.remove();
				}

				// Drawing polyline in the Google Map for the i-th route
				polyLine = _gMap.addPolyline(lineOptions);
			} catch (Exception e) {
				isError = true;
			}

			// The loader started by the route button is closed whether or not drawing succeeded.
			if (mDialogs != null) {
				mDialogs.dialogDismiss();
			}

			if (isError) {
				Toast.makeText(getApplicationContext(), "Unable to draw route",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
