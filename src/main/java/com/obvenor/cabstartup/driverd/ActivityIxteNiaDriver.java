/*
 * Runs the driver's home screen, with an availability toggle, rating and accepted-call count, a
 * side drawer menu, and a map of nearby drivers that is refreshed by a polling loop. Default
 * shared preferences act as shared state: driver_email keys every request, account_status drives
 * the static bAvailable flag, myVisibility stores the radius spinner position, and MapVisible and
 * the two resume_last_trip flags pass intent from other screens into onResume and ResumeLastTrip.
 * Volley requests on the App request queue load the profile into App fields and switch
 * availability. The GetNearDriver task fills ListNearDrivers, which initializeMap turns into map
 * markers. onCreate must bind views before listeners, status text and the spinner touch them.
 */
package com.obvenor.cabstartup.driverd;

import com.ixtenia.driver.utils.Data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixtenia.driver.chat.ChatActivity1;
import com.ixtenia.driver.chat.ChatInbox;
import com.ixtenia.driver.otherclasses.ServiceDriverLocationUpdate;
import com.ixtenia.driver.otherclasses.ServiceGetLocations;
import com.ixtenia.driver.otherclasses.ServiceGpsTracker;
import com.ixtenia.driver.utils.Contants;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontTextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the Webservices.onjsonParser callback, whose results arrive in onjsonReturned.
 */
public class ActivityIxteNiaDriver extends Activity implements View.OnClickListener, Webservices.onjsonParser
{
	/**
	 * Mirrors the account_status preference for the visible toggle. onCreate, onResume and
	 * successful availability responses keep the two in step, and onClick reads it to choose which
	 * status to send next.
	 */
	public static boolean						bAvailable			= false;
	public static boolean						sliderVisible		= false;
	/**
	 * Public and static, so it can be set before this screen resumes. onResume clears it and calls
	 * makeAvaiable once per true value.
	 */
	public static boolean						doAvailable			= false;
	private ImageView							btnNavigationDrawer;
	private FontTextView						title;
	private Button								driver_near;
	private Button								_bAvailCar;
	private TextView							slideAvailableText;
	private FrameLayout							statusContainer;
	private FontTextView						statusText;
	private View								statusHighLight;
	private RelativeLayout						body_layout;
	private FrameLayout							mapContainer;
	private FontTextView						mapText;
	private View								mapHighLight;
	private Spinner								distance;
	private LinearLayout						linearLayout;
	private GoogleMap							_gMap;
	/**
	 * Refreshed from _gps each time initializeMap runs, and used only to centre the camera on the
	 * driver's own position.
	 */
	private double								_lat, _long;
	private ServiceGpsTracker					_gps;
	private Button								visiable_KM;
	private String								TotalNearDrivers;
	private Dialogs								mDialogs;
	private TextView							btnLogout;
	private SharedPreferences					_sp;
	private SharedPreferences.Editor			_ed;
	/**
	 * Written only by GetNearDriver.onPostExecute, which clears and refills it after each
	 * successful parse, and read by initializeMap when the map tab is opened.
	 */
	private ArrayList<DriverModel>				ListNearDrivers	= new ArrayList<DriverModel>();
	/**
	 * Radius choices in kilometres, in descending order. The spinner position indexes this array
	 * and is saved as myVisibility, so position 0 means "10" and position 9 means "1".
	 */
	private String[]							distanceArray		= { "10", "9", "8", "7", "6", "5", "4", "3", "2", "1" };
	private Webservices							wb;
	private LinearLayout						sliderLayout;
	private View								hideView;
	private RequestQueue						queue;
	private JsonObjectRequest					request;
	/**
	 * Radius string last sent to the server. It is null until the first spinner selection, and
	 * that null lets the first callback through the change check in setSelectedListener.
	 */
	private String								myVisibility;
	private TextView							txtActive;
	private ImageView							img_active;
	private String								accountStatus		= "Active";
	private int									previousSize		= 0;
	private ImageView							profileImage;
	private LinearLayout						ll2, ll1;
	private DrawerLayout						drawerLayout;
	private DrawerLayout.DrawerListener			drawerToggle;

	private FontTextView						profileText;
	/**
	 * One flag per drawer item. The icon and the text forward clicks to each other, and each flag
	 * makes sure a single tap opens the target screen only once (see clickPerformOnProfile).
	 */
	private boolean								isProfileClicked	= false, isInboxClicked = false, isHistoryClicked = false;
	private ImageView							profileIcon, inboxIcon, historyIcon;
	private FontTextView						inboxText, historyText;

	private TextView							rlResumeLastTrip;
	private View								ivThinLine;

	private WifiManager							wifi;
	private RatingBar							ratingBar;
	private TextView							noOfCalls;
	/**
	 * Log tag used by makeJsonObjReq.
	 */
	private String								TAG					= ActivityIxteNiaDriver.class.getSimpleName();
	private String								tag_json_obj		= "jobj_req";
	private final Paint							paint				= new Paint();
	private final ColorMatrix					matrix				= new ColorMatrix();
	/**
	 * A new receiver is created and registered on every onResume and unregistered in onPause, so
	 * it only updates the status label while the screen is in the foreground.
	 */
	private BroadcastReceiver					accountStatusReceiver;
	/**
	 * Holds the one pending ten-second poll, so a newer poll result can cancel the wait before
	 * scheduling its own.
	 */
	private CountDownTimer						mCountDownTimer;

	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer. Only when the drawer is shut does it ask whether to
		// leave, with the positive button finishing the activity and the negative one just
		// dismissing the dialog.
		if (drawerLayout.isDrawerOpen(Gravity.START))
		{
			drawerLayout.closeDrawer(Gravity.START);
		}
		else
		{
			final Dialogs exitDialog = new Dialogs(ActivityIxteNiaDriver.this);
			exitDialog.showActionDialog(getResources().getString(R.string.asap_driver), getResources().getString(R.string.exit_msg), new View.OnClickListener()
			{

				public void onClick(View v)
				{
					finish();
				}
			}, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					exitDialog.dialogDismiss();
				}
			}, new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
				}
			}, true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before any findViewById call in the helpers below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ixtenia_driver);
		mDialogs = new Dialogs(ActivityIxteNiaDriver.this);
		_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		_ed = _sp.edit();
		// The drawer must be bound before views and listeners, because onBackPressed, toggleDrawer
		// and the drawer item handlers all dereference drawerLayout.
		InitializeAndSetSlidingMenu();
		initilizeViews();
		initilizeOthers();
		setListeners();
		getTaxAndCurrency();
		// Needs txtActive and img_active, so it runs only after initilizeViews.
		setAccountStatus();
		title.setText(getString(R.string.app_name));
		btnNavigationDrawer.setImageResource(R.drawable.main_menu);

		// Created before the spinner is wired, because a selection callback starts GetNearDriver,
		// and that task reads _gps on a worker thread.
		_gps = new ServiceGpsTracker(getApplicationContext());

		// A missing account_status key defaults to true here, so a first launch shows the driver
		// as Available.
		if (_sp.getBoolean("account_status", true))
		{
			setAvailableAppearance();
			bAvailable = true;
		}
		else
		{
			setUnavailableAppearance();
			bAvailable = false;
		}

		// Fills the adapter and restores the saved position before the listener exists. The
		// listener attached next then sees that position as its first selection.
		setDistanceSpinner();
		setSelectedListener();

		// Resets the flag so the map is only shown by onResume when some other screen has set
		// MapVisible since this launch.
		_ed.putBoolean("MapVisible", false);
		_ed.commit();

		// The map fragment starts hidden, and only the map tab or the MapVisible flag makes it
		// visible.
		getFragmentManager().findFragmentById(R.id.frMapIxteniaDriver).getView().setVisibility(View.GONE);

		startService(new Intent(getApplicationContext(), ServiceDriverLocationUpdate.class));

		wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// When online, two driver lookups run: callGetDriverWebService fills the App profile
		// fields, rating and call count, and getDriverVolleyRequest stores txtb_id under userId.
		// When offline, only a notice appears and nothing retries later.
		if (isOnline())
		{
			String url = Data.URL_SERVER + "webservices/get_driver.php?txtb_did=" + _sp.getString("driver_email", "");
			callGetDriverWebService(url);
			getDriverVolleyRequest();
		}
		else
		{
			showInternetDialogue(ActivityIxteNiaDriver.this);
		}

		Calendar mCalendar = Calendar.getInstance();
		TimeZone mTimeZone = mCalendar.getTimeZone();
		Log.i("Time zone Display Name", "=" + mTimeZone.getDisplayName());
		Log.i("Time zone ID", "=" + mTimeZone.getID());

		queue = ((App) getApplication()).getRequestQueue();

		// Runs last so that rlResumeLastTrip and ivThinLine are already bound when a pending trip
		// needs them.
		ResumeLastTrip();
	}

	/**
	 * Reads the AccountStatus preference written elsewhere. Only the exact strings "Activated" and
	 * "Deactivated" change the label. Any other value, including a missing key (which defaults to
	 * "Deactivate" in the comparisons), leaves the views as they are.
	 */
	private void setAccountStatus()
	{
		Utils.print("Account Status: " + _sp.getString("AccountStatus", "Active"));
		if (_sp.getString("AccountStatus", "Deactivate").compareTo("Activated") == 0)
		{
			txtActive.setText("Active");
			img_active.setBackgroundResource(R.drawable.ic_active);
		}
		else if (_sp.getString("AccountStatus", "Deactivate").compareTo("Deactivated") == 0)
		{
			txtActive.setText("Deactive");
			img_active.setBackgroundResource(R.drawable.active_not_img);
		}
	}

	/**
	 * Posts the driver email as txtb_did, reads curr_fee_tax.currency from the reply and stores it
	 * under the currency preference. A failure shows an error toast and leaves the stored currency
	 * unchanged.
	 */
	private void getTaxAndCurrency()
	{
		if (ActivityIxteNiaDriver.this != null)
		{
			final Dialogs loader = new Dialogs(ActivityIxteNiaDriver.this);
			StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.SERVER_URL + Utils.GET_DRIVER_URL, new Response.Listener<String>()
					{
						@Override
						public void onResponse(String result)
						{
							// Response callbacks arrive later on the main thread, so the loader
							// shown when the request was queued is dismissed here before parsing.
							if (ActivityIxteNiaDriver.this == null)
								return;

							if (loader != null && loader.isShowing())
								loader.dialogDismiss();

							try
							{
								JSONObject driverInfo = new JSONObject(result);
								if (driverInfo != null)
								{
									// getJSONObject and getString throw JSONException when the key
									// is missing, which is caught below, so a reply without
									// curr_fee_tax keeps the old currency.
									_ed.putString("currency", driverInfo.getJSONObject("curr_fee_tax").getString("currency"));
									_ed.commit();
									Utils.print("Currency: " + _sp.getString("currency", "$*"));
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError volleyError)
						{
							if (loader != null && loader.isShowing())
								loader.dialogDismiss();
							Log.e("get tax", volleyError.toString());
							Toast.makeText(ActivityIxteNiaDriver.this, getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
						}
					})
			{
				// Volley uses this map as the form body of the POST request.
				@Override
				protected Map<String, String> getParams() throws AuthFailureError
				{
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("txtb_did", _sp.getString("driver_email", ""));
					return param;
				}
			};

			((App) getApplication()).getRequestQueue().getCache().clear();
			// The request is only queued when Utils reports a connection. Otherwise a toast is
			// shown, and neither the loader nor the request starts.
			if (Utils.haveInternet(ActivityIxteNiaDriver.this))
			{
				if (loader != null && !loader.isShowing())
					loader.showLoader();
				// Uses a 3000 ms first timeout, up to 3 retries and a backoff multiplier of 3.
				// Volley grows the timeout by itself times the multiplier, so the attempts wait
				// 3000, 12000, 48000 and 192000 ms.
				stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 3));
				((App) getApplication()).getRequestQueue().add(stringRequest);
			}
			else
				Toast.makeText(ActivityIxteNiaDriver.this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
		}
	}

	private void setAvailableAppearance()
	{
		_bAvailCar.setText("Available");
		_bAvailCar.setTextColor(getResources().getColor(R.color.avaible_color));
		slideAvailableText.setText("Available");
		slideAvailableText.setTextColor(getResources().getColor(R.color.avaible_color));

	}

	/**
	 * Posts the driver email and stores the reply's txtb_id under the userId preference. Failures
	 * and unparsable replies are dropped without any message, so userId keeps its previous value.
	 */
	public void getDriverVolleyRequest()
	{
		StringRequest stringRequest = new StringRequest(Request.Method.POST, Data.URL_SERVER + Utils.GET_DRIVER_URL, new Response.Listener<String>()
				{
					@Override
					public void onResponse(String s)
					{
						Log.i("getDriver", s);
						if (s != null)
						{
							try
							{
								JSONObject jsonObject = new JSONObject(s);
								_ed.putString("userId", jsonObject.getString("txtb_id"));
								_ed.commit();
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError volleyError)
					{

					}
				})
		{
			@Override
			protected Map<String, String> getParams() throws AuthFailureError
			{
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("txtb_did", _sp.getString("driver_email", ""));
				return parameters;
			}
		};
		((App) getApplication()).getRequestQueue().getCache().clear();
		((App) getApplication()).getRequestQueue().add(stringRequest);
	}

	/**
	 * Counterpart of setAvailableAppearance: both the toggle button and the drawer status text
	 * switch to the unavailable label and colour.
	 */
	private void setUnavailableAppearance()
	{
		_bAvailCar.setText("Unavailable");
		_bAvailCar.setTextColor(getResources().getColor(R.color.unvaible_color));
		slideAvailableText.setText("Unavailable");
		slideAvailableText.setTextColor(getResources().getColor(R.color.unvaible_color));
	}

	/**
	 * The collapsed spinner shows a radius label with the value and a km suffix, so position 3
	 * reads as the radius string followed by "7km". Drop-down rows keep the plain value in light
	 * grey bold.
	 */
	private void setDistanceSpinner()
	{
		ArrayAdapter<String> spinnerArrayAdapterLOcation = new ArrayAdapter<String>(ActivityIxteNiaDriver.this, R.layout.item_list_drop_down, distanceArray)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v;
				tv.setTextColor(getResources().getColor(R.color.white));
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
				tv.setText(getString(R.string.radius) + " " + distanceArray[position] + "km");
				tv.setSingleLine();
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setTextSize(12);
				return v;
			}

			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				View v = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) v;
				tv.setTextColor(getResources().getColor(R.color.button_light_gray));
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
				return v;
			}
		};

		distance.setAdapter(spinnerArrayAdapterLOcation);
		// Restores the saved index, defaulting to 0, which is the 10 km entry.
		distance.setSelection(_sp.getInt("myVisibility", 0));

	}

	/**
	 * Each real change of radius saves the spinner index and starts a fresh nearby-driver query on
	 * the thread pool executor.
	 */
	private void setSelectedListener()
	{

		distance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Reselecting the same value does nothing, so layout passes that repeat the
				// selection do not send duplicate queries.
				if (ActivityIxteNiaDriver.this.myVisibility == null
						|| ActivityIxteNiaDriver.this.myVisibility
								.compareTo(distanceArray[position]) != 0)
				{

					ActivityIxteNiaDriver.this.myVisibility = distanceArray[position];

					// The index is stored rather than the value. For example, choosing "5" stores
					// position 5 and sends the string "5" as the circle parameter.
					_ed.putInt("myVisibility", position);
					_ed.commit();
					new GetNearDriver()
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									myVisibility);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
	}

	/**
	 * Binds the drawer and its left container. The same container is bound again as sliderLayout
	 * in initilizeViews.
	 */
	private void InitializeAndSetSlidingMenu()
	{
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.END);

		linearLayout = (LinearLayout) findViewById(R.id.left_drawer);
	}

	/**
	 * Opens or closes the start-side drawer depending on its current state. The header back icon
	 * calls this.
	 */
	private void toggleDrawer()
	{
		if (drawerLayout.isDrawerOpen(Gravity.START))
		{
			drawerLayout.closeDrawer(Gravity.START);
		}
		else
		{
			drawerLayout.openDrawer(Gravity.START);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The flag is cleared before the request so a later resume does not send the available
		// status again.
		if (doAvailable)
		{
			doAvailable = false;
			makeAvaiable();
			Log.i("makeAvaiable", "calling make available function");
		}

		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// The profile, rating and call count are fetched again on every resume, so changes made on
		// other screens show up when the driver returns.
		if (isOnline())
		{
			String url = Data.URL_SERVER + "webservices/get_driver.php?txtb_did=" + _sp.getString("driver_email", "");
			callGetDriverWebService(url);
		}
		else
			showInternetDialogue(ActivityIxteNiaDriver.this);

		Calendar mCalendar = Calendar.getInstance();
		TimeZone mTimeZone = mCalendar.getTimeZone();
		Log.i("Time zone Display Name", "=" + mTimeZone.getDisplayName());
		Log.i("Time zone ID", "=" + mTimeZone.getID());

		queue = ((App) getApplication()).getRequestQueue();

		// Another screen can ask for the map by setting MapVisible. The flag is consumed here so
		// the map only opens once per request.
		if (_sp.getBoolean("MapVisible", false))
		{
			_ed.putBoolean("MapVisible", false);
			_ed.commit();

			getFragmentManager().findFragmentById(R.id.frMapIxteniaDriver).getView().setVisibility(View.VISIBLE);

			body_layout.setVisibility(View.GONE);
		}

		setAccountStatus();

		// Unlike onCreate, a missing account_status key defaults to false here and shows
		// Unavailable.
		if (!_sp.getBoolean("account_status", false))
		{
			setUnavailableAppearance();
			bAvailable = false;
		}
		else
		{
			setAvailableAppearance();
			bAvailable = true;
		}

		// When the GPS provider is off, the tracker's settings prompt is shown on every resume.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			ServiceGpsTracker.showSettingsAlert(this);

		// Receives account status broadcasts, clears the account verification notification and
		// updates the label. As in setAccountStatus, only "Activated" and "Deactivated" change it.
		accountStatusReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				Utils.cancelNoti(ActivityIxteNiaDriver.this, Contants.NOTI_ID_ACCOUNT_VERIFY);
				if (intent.getStringExtra("account_status_value").compareTo("Activated") == 0)
				{
					txtActive.setText("Active");
					img_active.setBackgroundResource(R.drawable.ic_active);
				}
				else if (intent.getStringExtra("account_status_value").compareTo("Deactivated") == 0)
				{
					txtActive.setText("Deactive");
					img_active.setBackgroundResource(R.drawable.active_not_img);
				}
			}
		};
		// Must be paired with the unregisterReceiver in onPause, because each resume registers a
		// new receiver instance.
		registerReceiver(accountStatusReceiver, new IntentFilter("ACCOUNT_STATUS_CHECK_ACTION"));

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unregisters the receiver that the matching onResume created.
		unregisterReceiver(accountStatusReceiver);
	}

	/**
	 * Either resume flag being false marks an unfinished trip, and both default to true when
	 * absent. The positive button reopens the boarding screen and closes this one. The negative
	 * button marks both flags done, hides the row and puts the driver back to available.
	 */
	public void ResumeLastTrip()
	{
		if (!_sp.getBoolean("resume_last_trip_boarding_check", true) || !_sp.getBoolean("resume_last_trip_end_of_ride_check", true))
		{
			rlResumeLastTrip.setVisibility(View.VISIBLE);
			ivThinLine.setVisibility(View.VISIBLE);
			final Dialogs resumeDialog = new Dialogs(this);
			resumeDialog.showActionDialog(getString(R.string.app_name), getString(R.string.resume_trip), new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// finish only schedules the teardown, so starting the next activity after it
					// still works.
					finish();
					startActivity(new Intent(getApplicationContext(), ActivityBoardPassenger.class));
				}
			}, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					_ed.putBoolean("resume_last_trip_boarding_check", true);
					_ed.putBoolean("resume_last_trip_end_of_ride_check", true);
					_ed.commit();
					resumeDialog.dialogDismiss();
					rlResumeLastTrip.setVisibility(View.GONE);
					ivThinLine.setVisibility(View.GONE);
					makeAvaiable();
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			}, true);
		}
	}

	/**
	 * Redraws the map from the current ListNearDrivers snapshot. If the map is not ready, or
	 * getMap throws, nothing is drawn.
	 */
	private void initializeMap()
	{
		_gMap = null;

		try
		{
			_gMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.frMapIxteniaDriver)).getMap();
		}
		catch (Exception e)
		{
		}
		if (_gMap == null)
			return;
		// Removes markers from earlier calls so that repeated tab clicks do not stack them.
		_gMap.clear();
		_lat = _gps.getLatitude();
		_long = _gps.getLongitude();
		Marker[] myMarker = new Marker[ListNearDrivers.size()];
		// The click listener below uses this copy, so marker indexes stay valid after a later poll
		// clears and refills ListNearDrivers.
		final ArrayList<DriverModel> markedDrivers = new ArrayList<DriverModel>(ListNearDrivers);

		MarkerOptions[] markerOptions = new MarkerOptions[ListNearDrivers.size()];

		Log.e("List near drivers size", ListNearDrivers.size() + "");

		// Each marker's snippet is its index in the list as a string, which the info window click
		// uses to find the driver. A bad coordinate throws inside the try, that driver is skipped,
		// and the loop carries on.
		for (int i = 0; i < ListNearDrivers.size(); i++)
		{
			try
			{
				markerOptions[i] = new MarkerOptions();
				// The vehicle type picks the icon without regard to case. A type matching none of
				// the four names leaves that marker's options with no position, title or icon set.
				if (ListNearDrivers.get(i).getVehType().compareToIgnoreCase("estate") == 0)
					markerOptions[i].position(new LatLng(Double.parseDouble(ListNearDrivers.get(i).getLat()), Double.parseDouble(ListNearDrivers.get(i).getLng()))).title(ListNearDrivers.get(i).getName()).snippet("" + i).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_estate));

				else if (ListNearDrivers.get(i).getVehType().compareToIgnoreCase("MPV") == 0)
					markerOptions[i].position(new LatLng(Double.parseDouble(ListNearDrivers.get(i).getLat()), Double.parseDouble(ListNearDrivers.get(i).getLng()))).title(ListNearDrivers.get(i).getName()).snippet("" + i).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mpv));

				else if (ListNearDrivers.get(i).getVehType().compareToIgnoreCase("Executive") == 0)
					markerOptions[i].position(new LatLng(Double.parseDouble(ListNearDrivers.get(i).getLat()), Double.parseDouble(ListNearDrivers.get(i).getLng()))).title(ListNearDrivers.get(i).getName()).snippet("" + i).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_exective));

				else if (ListNearDrivers.get(i).getVehType().compareToIgnoreCase("mini bus") == 0)
					markerOptions[i].position(new LatLng(Double.parseDouble(ListNearDrivers.get(i).getLat()), Double.parseDouble(ListNearDrivers.get(i).getLng()))).title(ListNearDrivers.get(i).getName()).snippet("" + i).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mini_bus));

				myMarker[i] = _gMap.addMarker(markerOptions[i]);
				// The camera moves to each driver in turn, but the call after the loop is the last
				// one made, so it ends centred on the driver's own position.
				_gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(ListNearDrivers.get(i).getLat()), Double.parseDouble(ListNearDrivers.get(i).getLng())), 16.0f));

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		MarkerOptions markerOption = new MarkerOptions();

		LatLng latLng = new LatLng(_lat, _long);
		// Zoom 16 is street level, centred on the GPS position read above.
		_gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));

		// Returning null from getInfoWindow keeps the default window frame and fills it with
		// getInfoContents.
		_gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
		{
			@Override
			public View getInfoWindow(final Marker marker)
			{
				return null;
			}

			@Override
			public View getInfoContents(final Marker marker)
			{
				final View v = getLayoutInflater().inflate(R.layout.info_window_layout, null);
				final LatLng latLng = marker.getPosition();

				TextView tvName = (TextView) v.findViewById(R.id.tvInfoWindowDriverName);
				tvName.setTextSize(12);
				tvName.setTextColor(getResources().getColor(R.color.button_light_gray));

				TextView tvId = (TextView) v.findViewById(R.id.tvInfoWindowDriverId);

				tvName.setText("Name:" + marker.getTitle());
				// Shows the snippet, which is the driver's list index and not the server id.
				tvId.setText("" + marker.getSnippet());
				return v;
			}
		});

		// Opens a chat with the tapped driver. Any failure, such as a non-numeric id or a missing
		// index, silently skips the chat.
		_gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
		{

			@Override
			public void onInfoWindowClick(Marker marker)
			{
				String mId = marker.getId().toString();
				String result = marker.getSnippet();

				Intent chat = new Intent(ActivityIxteNiaDriver.this, ChatActivity1.class);
				try
				{
					String driverId = markedDrivers.get(Integer.valueOf(result)).getId();
					String myId = ((App) getApplication()).getmId();

					int dID = Integer.valueOf(driverId);
					int mID = Integer.valueOf(myId);

					// the smaller id always comes first in the chat id
					String chatID = "";
					// For example, with mID 42 and dID 17 this produces "17,42".
					if (mID < dID)
						chatID = mID + "," + dID;
					else
						chatID = dID + "," + mID;

					chat.putExtra("RECIVER_IDS", chatID);
					// The static flag is set before startActivity so the chat screen can read it
					// when it starts.
					ChatActivity1.isFromMap = true;
					startActivity(chat);
				}
				catch (Exception e)
				{

				}

			}
		});

		_gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
		{
			@Override
			public void onCameraChange(final CameraPosition cameraPosition)
			{
				Log.e("TAG", cameraPosition.target + "");
			}
		});
	}

	/**
	 * Every one of these views goes to this activity's onClick, which dispatches on the view id.
	 */
	private void setListeners()
	{
		btnNavigationDrawer.setOnClickListener(this);
		driver_near.setOnClickListener(this);
		_bAvailCar.setOnClickListener(this);
		mapContainer.setOnClickListener(this);
		statusContainer.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		hideView.setOnClickListener(this);
		profileIcon.setOnClickListener(this);
		profileText.setOnClickListener(this);
		inboxIcon.setOnClickListener(this);
		inboxText.setOnClickListener(this);
		historyIcon.setOnClickListener(this);
		historyText.setOnClickListener(this);
	}

	private void initilizeOthers()
	{
	}

	/**
	 * Binds every view field used by the listeners, status helpers and request callbacks, so it
	 * has to run before setListeners and setAccountStatus.
	 */
	private void initilizeViews()
	{
		profileImage = (ImageView) findViewById(R.id.driver_dp);
		btnNavigationDrawer = (ImageView) findViewById(R.id.back);
		title = (FontTextView) findViewById(R.id.heading);
		img_active = (ImageView) findViewById(R.id.img_active);

		driver_near = (Button) findViewById(R.id.driver_near_button);
		_bAvailCar = (Button) findViewById(R.id.bCarButton);
		slideAvailableText = (TextView) findViewById(R.id.txt_status_value);
		statusContainer = (FrameLayout) findViewById(R.id.bIxteNiaDriver);
		statusText = (FontTextView) findViewById(R.id.txt_status);
		statusHighLight = findViewById(R.id.status_highlight);
		body_layout = (RelativeLayout) findViewById(R.id.layout_available);
		mapContainer = (FrameLayout) findViewById(R.id.bMapIxteNiaDriver);
		mapText = (FontTextView) findViewById(R.id.txt_map_view);
		mapHighLight = findViewById(R.id.map_highlight);
		distance = (Spinner) findViewById(R.id.radius_spinner);

		sliderLayout = (LinearLayout) findViewById(R.id.left_drawer);

		btnLogout = (TextView) findViewById(R.id.layout_logout);

		hideView = findViewById(R.id.view_hide);

		txtActive = (TextView) findViewById(R.id.txt_ac_active);
		rlResumeLastTrip = (TextView) findViewById(R.id.txt_last_trip);
		ivThinLine = findViewById(R.id.line_resume_last_trip);

		profileIcon = (ImageView) findViewById(R.id.profile);
		profileText = (FontTextView) findViewById(R.id.profile_text);
		inboxIcon = (ImageView) findViewById(R.id.inbox);
		inboxText = (FontTextView) findViewById(R.id.inbox_text);
		historyIcon = (ImageView) findViewById(R.id.history);
		historyText = (FontTextView) findViewById(R.id.history_text);

		ratingBar = (RatingBar) findViewById(R.id.rating_bar);

		noOfCalls = (TextView) findViewById(R.id.calls);
	}

	/**
	 * Passes b straight to setEnabled, so true turns the four controls on and false turns them
	 * off.
	 */
	private void disableViews(boolean b)
	{
		mapContainer.setEnabled(b);
		statusContainer.setEnabled(b);
		_bAvailCar.setEnabled(b);
		driver_near.setEnabled(b);
	}

	/**
	 * Each drawer destination below first closes the drawer, then opens its screen only when a
	 * network is present, and otherwise shows the offline dialog.
	 */
	public void onHistoryClick(View v)
	{
		drawerLayout.closeDrawers();
		if (isOnline())
		{
			Intent i = new Intent(ActivityIxteNiaDriver.this, DriverHistoryActivity.class);
			startActivity(i);
		}
		else
		{
			showInternetDialogue(ActivityIxteNiaDriver.this);
		}
	}

	/**
	 * Calls ResumeLastTrip again, which shows nothing unless a resume flag is still false.
	 */
	public void onResumeLastTripClick(View v)
	{
		drawerLayout.closeDrawers();
		if (isOnline())
		{
			ResumeLastTrip();
		}
		else
		{
			showInternetDialogue(ActivityIxteNiaDriver.this);
		}
	}

	public void onJobClick(View v)
	{
		drawerLayout.closeDrawers();
		if (isOnline())
		{
			Intent i = new Intent(ActivityIxteNiaDriver.this, PaymentHistory.class);
			startActivity(i);
		}
		else
		{
			showInternetDialogue(ActivityIxteNiaDriver.this);
		}
	}

	public void onChatHistoryClick(View v)
	{
		drawerLayout.closeDrawers();
		if (isOnline())
		{
			Intent chat = new Intent(ActivityIxteNiaDriver.this, ChatInbox.class);
			startActivity(chat);
		}
		else
		{
			showInternetDialogue(ActivityIxteNiaDriver.this);
		}
	}

	public void onEditProfileClick(View v)
	{
		drawerLayout.closeDrawers();
		if (isOnline())
		{
			Intent profileIntent = new Intent(ActivityIxteNiaDriver.this, ProfileActivityOne.class);
			startActivity(profileIntent);
		}
		else
		{
			showInternetDialogue(ActivityIxteNiaDriver.this);
		}
	}

	/**
	 * Only part of this is an else-if chain. The back and logout checks, the three drawer item
	 * helpers and the toggle or tab branch each test the id on their own, and every click passes
	 * through all of them.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.back)
			toggleDrawer();
		else if (v.getId() == R.id.layout_logout)
		{
			drawerLayout.closeDrawers();
			// mDialogs is shared with the request loaders, so the logout response's dismiss also
			// closes whatever mDialogs is showing then.
			mDialogs.showActionDialog(getString(R.string.logout), getString(R.string.logout_msg), new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					callLogoutWebservices();
				}
			}, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mDialogs.dialogDismiss();
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			}, true);
		}
		// Each helper ignores views that are not its own icon or text.
		clickPerformOnProfile(v);

		clickPerformOnHistory(v);

		clickPerformOnInbox(v);

		if (v.getId() == R.id.bCarButton)
		{
			if (isOnline())
			{
				// Sends the opposite of the current state. The button and bAvailable only change
				// when callAvailableWebService receives a reply with type true.
				if (bAvailable)
				{
					String urlAvailable = Data.URL_SERVER + "/json.php?tag=on_click_boarding&status=notavailable&email=" + _sp.getString("driver_email", "");
					Log.i("available :", "NOT AVAILABLE");

					callAvailableWebService(urlAvailable);
				}
				else
				{
					String urlAvailable = Data.URL_SERVER + "/json.php?tag=on_click_boarding&status=available&email=" + _sp.getString("driver_email", "");
					Log.i("available :", "AVAILABLE");
					callAvailableWebService(urlAvailable);
				}
			}
			else
			{
				showInternetDialogue(ActivityIxteNiaDriver.this);
			}
		}
		else if (v.getId() == R.id.bMapIxteNiaDriver)
		{
			title.setText(getString(R.string.heat_map));

			// Markers are drawn before the fragment is shown, using whatever the last poll put in
			// ListNearDrivers.
			initializeMap();

			getFragmentManager().findFragmentById(R.id.frMapIxteniaDriver).getView().setVisibility(View.VISIBLE);
			inActiveStatus();
			activeMapStatus();
		}
		else if (v.getId() == R.id.bIxteNiaDriver)
		{
			// The status tab restores the title, hides the map and brings back the body layout.
			title.setText(getString(R.string.app_name));
			getFragmentManager().findFragmentById(R.id.frMapIxteniaDriver).getView().setVisibility(View.GONE);
			activeStatus();
			inActiveMapStatus();
		}
		if (v == driver_near)
		{

		}
	}

	/**
	 * Always asks the server for the available status. Only a reply with type true changes the
	 * appearance, bAvailable and account_status, and errors just show a toast.
	 */
	private void makeAvaiable()
	{
		Log.i("makeAvaiable", "makeAvaiable function CALLED....");
		final Dialogs makeAvaiableLoader = new Dialogs(ActivityIxteNiaDriver.this);
		String urlAvailable = Data.URL_SERVER + "/json.php?tag=on_click_boarding&status=available&email=" + _sp.getString("driver_email", "");
		JsonObjectRequest MakeAvailablerequest = new JsonObjectRequest(Request.Method.POST, urlAvailable, null, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject result)
					{
						if (makeAvaiableLoader != null)
							makeAvaiableLoader.dialogDismiss();
						if (result == null)
						{
							Toast.makeText(getApplicationContext(), "Check your Internet", Toast.LENGTH_SHORT).show();
						}
						else
						{
							String success_msg = null;
							boolean type = false;
							try
							{
								success_msg = result.getString("message");
								type = result.getBoolean("type");
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							if (type)
							{
								setAvailableAppearance();
								bAvailable = true;
								_ed.putBoolean("account_status", true);
								_ed.commit();
							}
							Log.i("accountstatus", type + "");
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						error.printStackTrace();
						if (makeAvaiableLoader != null)
							makeAvaiableLoader.dialogDismiss();
						Toast.makeText(getApplicationContext(), "Check your internet", Toast.LENGTH_SHORT).show();
					}

				});
		((App) getApplication()).getRequestQueue().getCache().clear();
		((App) getApplication()).getRequestQueue().add(MakeAvailablerequest);
		// Volley delivers responses through the main thread, so the loader is always shown before
		// the callback can dismiss it, even though it is shown after the request is queued.
		makeAvaiableLoader.showLoader();
	}

	/**
	 * Opens the incoming call screen with fixed extras. NEW_TASK is added because the intent is
	 * started from the application context.
	 */
	private void callingScreen()
	{
		Intent i = new Intent(getApplicationContext(), ActivityCallingDriver.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("email", "driver@mail.example");
		i.putExtra("ref_id", "3");
		i.putExtra("Call_Type", "normal");
		startActivity(i);
	}

	/**
	 * Handles one tap on either view. Tapping the icon with the flag false sets the flag and
	 * synchronously clicks the text. That nested onClick sees the flag true, clears it and opens
	 * the profile. So each tap opens the screen once and leaves the flag false again.
	 */
	private void clickPerformOnProfile(View v)
	{
		if (v.getId() == R.id.profile)
		{
			if (isProfileClicked)
			{
				isProfileClicked = false;
				onEditProfileClick(v);
			}
			else
			{
				isProfileClicked = true;
				profileText.performClick();
			}
		}

		if (v.getId() == R.id.profile_text)
		{
			if (isProfileClicked)
			{
				isProfileClicked = false;
				onEditProfileClick(v);
			}
			else
			{
				isProfileClicked = true;
				profileIcon.performClick();
			}
		}
	}

	/**
	 * Same paired-click pattern as clickPerformOnProfile, for the chat inbox.
	 */
	private void clickPerformOnInbox(View v)
	{
		if (v.getId() == R.id.inbox)
		{
			if (isInboxClicked)
			{
				isInboxClicked = false;
				onChatHistoryClick(v);
			}
			else
			{
				isInboxClicked = true;
				inboxText.performClick();
			}
		}

		if (v.getId() == R.id.inbox_text)
		{
			if (isInboxClicked)
			{
				isInboxClicked = false;
				onChatHistoryClick(v);
			}
			else
			{
				isInboxClicked = true;
				inboxIcon.performClick();
			}
		}
	}

	/**
	 * Same paired-click pattern as clickPerformOnProfile, for trip history.
	 */
	private void clickPerformOnHistory(View v)
	{

		if (v.getId() == R.id.history)
		{
			if (isHistoryClicked)
			{
				isHistoryClicked = false;
				onHistoryClick(v);
			}
			else
			{
				isHistoryClicked = true;
				historyText.performClick();
			}
		}

		if (v.getId() == R.id.history_text)
		{
			if (isHistoryClicked)
			{
				isHistoryClicked = false;
				onHistoryClick(v);
			}
			else
			{
				isHistoryClicked = true;
				historyIcon.performClick();
			}
		}

	}

	/**
	 * The four status helpers are called in pairs by onClick, so exactly one tab shows its active
	 * icon and highlight.
	 */
	private void activeStatus()
	{
		body_layout.setVisibility(View.VISIBLE);
		statusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_driver_active), null, null, null);
		statusHighLight.setVisibility(View.VISIBLE);
	}

	private void inActiveStatus()
	{
		body_layout.setVisibility(View.GONE);
		statusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_driver_nonactive), null, null, null);
		statusHighLight.setVisibility(View.GONE);
	}

	private void activeMapStatus()
	{
		mapHighLight.setVisibility(View.VISIBLE);
		mapText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_map_active), null, null, null);
	}

	private void inActiveMapStatus()
	{
		mapHighLight.setVisibility(View.GONE);
		mapText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_map_inactive), null, null, null);

	}

	/**
	 * Sends the logout as a GET with the email and tag in the query. A reply with type true opens
	 * login, clears the login flag and email, marks both resume flags done and finishes. In every
	 * reply case the server message is shown as a toast.
	 */
	private void callLogoutWebservices()
	{
		String url = Data.URL_SERVER + "json.php?email=" + _sp.getString("driver_email", "") + "&tag=logout";
		JsonObjectRequest request1 = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if (mDialogs != null)
							mDialogs.dialogDismiss();
						if (response == null)
						{
							Toast.makeText(getApplicationContext(), "Check your Internet", Toast.LENGTH_SHORT).show();
						}
						else
						{
							String success_msg = null;
							boolean type = false;
							try
							{
								type = response.getBoolean("type");
								success_msg = response.getString("message");
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							if (type)
							{
								// The preference writes after startActivity still finish before
								// this activity closes, because both calls only queue work.
								startActivity(new Intent(getApplicationContext(), ActivityLogin.class));
								_ed.putBoolean("login_status", false);
								_ed.putString("driver_email", "");
								_ed.putBoolean("resume_last_trip_boarding_check", true);
								_ed.putBoolean("resume_last_trip_end_of_ride_check", true);
								_ed.commit();
								finish();
							}
							Toast.makeText(getApplicationContext(), "" + success_msg, Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						error.printStackTrace();
						if (mDialogs != null)
							mDialogs.dialogDismiss();
						Toast.makeText(getApplicationContext(), "Check your internet to logout", Toast.LENGTH_SHORT).show();
					}

				});

		queue = null;
		// Caching is disabled and any stored entry for this URL is removed, so the reply always
		// comes from the server.
		request1.setShouldCache(false);
		queue = ((App) getApplication()).getRequestQueue();
		queue.add(request1);
		queue.getCache().remove(url);
		mDialogs.showLoader();
	}

	/**
	 * On a reply with type true, the state flips based on bAvailable at reply time. Going
	 * unavailable also saves false and shows the warning dialog, while going available saves true.
	 */
	private void callAvailableWebService(String urlAvailable)
	{

		JsonObjectRequest request1 = new JsonObjectRequest(Request.Method.POST, urlAvailable, null, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject result)
					{
						if (mDialogs != null)
							mDialogs.dialogDismiss();
						if (result == null)
						{
							Toast.makeText(getApplicationContext(), "Check your Internet", Toast.LENGTH_SHORT).show();
						}
						else
						{
							String success_msg = null;
							boolean type = false;
							try
							{
								success_msg = result.getString("message");
								type = result.getBoolean("type");
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							if (type)
							{
								if (bAvailable)
								{
									setUnavailableAppearance();
									bAvailable = false;
									_ed.putBoolean("account_status", false);
									_ed.commit();
									showDialogUnAvailable();
								}
								else
								{
									setAvailableAppearance();
									bAvailable = true;
									_ed.putBoolean("account_status", true);
									_ed.commit();
								}
							}
							Toast.makeText(getApplicationContext(), "" + success_msg, Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						error.printStackTrace();
						if (mDialogs != null)
							mDialogs.dialogDismiss();
						Toast.makeText(getApplicationContext(), "Check your internet", Toast.LENGTH_SHORT).show();
					}
				});

		queue = null;
		request1.setShouldCache(false);
		queue = ((App) getApplication()).getRequestQueue();
		queue.add(request1);
		queue.getCache().remove(urlAvailable);
		mDialogs.showLoader();
	}

	/**
	 * Posts with the driver email in the URL. A non-null reply is copied field by field into the
	 * App object, then the profile image, rating and call count are shown.
	 */
	private void callGetDriverWebService(String url)
	{
		JsonObjectRequest request1 = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject result)
					{
						Log.e("Get Driver Response : ", result + "");

						if (mDialogs != null)
							mDialogs.dialogDismiss();
						if (result == null)
						{
							noOfCalls.setText("0");
							ratingBar.setRating(1f);
							String status = "";
							try
							{
								status = result.getString("loginStatus");
							}
							catch (JSONException e1)
							{
								e1.printStackTrace();
							}
							if (status.compareTo("available") == 0)
							{
								_ed.putBoolean("account_status", true);
								_ed.commit();
							}
							else
							{
								_ed.putBoolean("account_status", false);
								_ed.commit();
							}
						}
						else
						{
							String mId = null, mAddress = null, mAcceptedCalls = null, mJobsNo = null, mTripsNo = null, mCity = null, mName = null, mEmail = null, mUserType = null,
									mImage = null, mRating = null, mCountry = null, mContectNo = null, mGender = null;
							// If a key is missing, the JSONException stops the remaining reads, so
							// later fields stay null and are still pushed to the App object below.
							try
							{
								mId = result.getString("txtb_id");
								mAddress = result.getString("txtb_address");
								mAcceptedCalls = result.getString("accepted_calss");
								mJobsNo = result.getString("jobs");
								mTripsNo = result.getString("trips");
								mCity = result.getString("txtb_city");
								mName = result.getString("txtb_name");
								mEmail = result.getString("txtb_email");
								mUserType = result.getString("txtb_typeofuser");
								mImage = result.getString("fbid");
								mRating = result.getString("rating");
								mCountry = result.getString("txtb_country");
								mContectNo = result.getString("txtb_contactno");
								mGender = result.getString("txtb_gender");
							}
							catch (JSONException e1)
							{

								e1.printStackTrace();
							}
							((App) getApplication()).setmAddress(mAddress);
							((App) getApplication()).setmAcceptedCalls(mAcceptedCalls);
							((App) getApplication()).setmJobsNo(mJobsNo);
							((App) getApplication()).setmTripsNo(mTripsNo);
							((App) getApplication()).setmCity(mCity);
							((App) getApplication()).setmName(mName);
							((App) getApplication()).setmEmail(mEmail);
							((App) getApplication()).setmUserType(mUserType);
							((App) getApplication()).setmImage(mImage);
							((App) getApplication()).setmRating(mRating);
							((App) getApplication()).setmCountry(mCountry);
							((App) getApplication()).setmId(mId);
							((App) getApplication()).setmContectNo(mContectNo);
							((App) getApplication()).setmGender(mGender);

							// An empty fbid string means there is no image, so the placeholder
							// image stays.
							if (mImage != null && mImage.compareTo("") != 0)
							{
								Log.i("profile image: ", mImage);
								Utils.imageLoader(ActivityIxteNiaDriver.this, mImage, profileImage);
							}

							// The rating arrives as text, for example "4.5" sets four and a half
							// stars. A non-numeric value throws NumberFormatException here.
							if (mRating != null)
								ratingBar.setRating(Float.parseFloat(mRating));
							noOfCalls.setText(mAcceptedCalls);
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						if (mDialogs != null)
							mDialogs.dialogDismiss();
						error.printStackTrace();
					}

				});

		queue = null;
		request1.setShouldCache(false);
		queue = ((App) getApplication()).getRequestQueue();
		queue.add(request1);
		queue.getCache().remove(url);
		mDialogs.showLoader();
	}

	/**
	 * Shows the unavailability warning. Both the button and cancelling dismiss it, but only while
	 * it is still showing, and the last argument passes false to the dialog helper.
	 */
	private void showDialogUnAvailable()
	{

		final Dialogs unavailableDialog = new Dialogs(this);

		unavailableDialog.showUserVerifyDialog(getString(R.string.asap_driver), getString(R.string.unavailable_warning), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (unavailableDialog.isShowing())
					unavailableDialog.dialogDismiss();
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (unavailableDialog.isShowing())
					unavailableDialog.dialogDismiss();
			}
		}, false);
	}

	/**
	 * Above Honeycomb it sends the GPS_ENABLED_CHANGE broadcast with enabled set to true. Older
	 * versions read the allowed providers and poke the settings widget provider only when "gps" is
	 * missing.
	 */
	public void turnGPSOn()
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
		{
			Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
			intent.putExtra("enabled", true);
			getApplicationContext().sendBroadcast(intent);
		}
		else
		{

			String provider = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			if (!provider.contains("gps"))
			{ // if gps is
				// disabled
				final Intent poke = new Intent();
				poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
				poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
				poke.setData(Uri.parse("3"));
				getApplicationContext().sendBroadcast(poke);
			}

		}

	}

	// automatic turn off the gps
	public void turnGPSOff()
	{
		// Mirror of turnGPSOn: enabled is set to false, and the settings widget is poked only
		// while "gps" is listed.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
		{
			Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
			intent.putExtra("enabled", false);
			getApplicationContext().sendBroadcast(intent);
		}
		else
		{
			String provider = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (provider.contains("gps"))
			{ // if gps is
				// enabled
				final Intent poke = new Intent();
				poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
				poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
				poke.setData(Uri.parse("3"));
				getApplicationContext().sendBroadcast(poke);
			}
		}
	}

	/**
	 * Joins pairs as name=value with ampersands and no URL encoding. For example, base plus [a=1,
	 * b=2] gives base?a=1&b=2, and an empty list gives base followed by a lone question mark.
	 */
	private String getUrl(String url, ArrayList<NameValuePair> list)
	{
		String params = "";
		for (int i = 0; i < list.size(); i++)
		{
			if (i == list.size() - 1)
				params += list.get(i).getName() + "=" + list.get(i).getValue();
			else
				params += list.get(i).getName() + "=" + list.get(i).getValue() + "&";
		}
		return url + "?" + params;
	}

	/**
	 * Both loader helpers do nothing when mDialogs is null.
	 */
	private void showProgressDialog()
	{
		if (mDialogs != null)
			mDialogs.showLoader();
	}

	private void hideProgressDialog()
	{
		if (mDialogs != null)
			mDialogs.dialogDismiss();
	}

	/**
	 * Posts to get_driver.php and only logs the reply or error, hiding the loader in both cases.
	 */
	private void makeJsonObjReq()
	{
		showProgressDialog();
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Data.URL_SERVER + "webservices/get_driver.php", null, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						Log.d(TAG, response.toString());
						hideProgressDialog();
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						VolleyLog.d(TAG, "Error: " + error.getMessage());
						hideProgressDialog();
					}
				})
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("txtb_did", "test.driver@mail.example");
				return params;
			}
		};
		((App) getApplication()).getRequestQueue().add(jsonObjReq);
	}

	/**
	 * Posts the driver email, the origin coordinates and the radius to the nearby-drivers
	 * endpoint. It fills ListNearDrivers and the count button, then schedules the next poll.
	 */
	public class GetNearDriver extends AsyncTask<String, Void, JSONObject>
	{

		/**
		 * Each task instance builds its own request and client, so concurrent tasks share no HTTP
		 * state.
		 */
		HttpPost	_post	= new HttpPost(Data.URL_SERVER + "webservices/near_by_drivers.php");

		// Creating HTTP client
		HttpClient	_clinet	= new DefaultHttpClient();

		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params)
		{
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();

			// The request origin comes from ServiceGetLocations' static coordinates, not from
			// these GPS readings.
			double _lat = _gps.getLatitude();
			double _long = _gps.getLongitude();

			String email = _sp.getString("driver_email", "");

			list.add(new BasicNameValuePair("txtb_email", email));
			list.add(new BasicNameValuePair("origins", "" + ServiceGetLocations.LATITUDE));
			list.add(new BasicNameValuePair("origine", "" + ServiceGetLocations.LONGITUDE));

			// params[0] is the radius string, for example "7" for a 7 km circle.
			list.add(new BasicNameValuePair("circle", params[0]));

			Log.e("Near by drivers url : ", Data.URL_SERVER + "webservices/near_by_drivers.php" + list);

			try
			{
				// Form-encodes the list as the POST body. The encoding exception is only logged,
				// leaving the body unset.
				_post.setEntity(new UrlEncodedFormEntity(list));
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}

			// Making HTTP Request
			HttpResponse response = null;

			try
			{
				response = _clinet.execute(_post);
			}
			catch (ClientProtocolException e1)
			{
				e1.printStackTrace();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}

			// A failed execute leaves response null, so the status check throws into the empty
			// catch and the task returns null. Only status 200 is parsed, and unparsable text also
			// returns null.
			try
			{
				// checking response
				if (response.getStatusLine().getStatusCode() == 200)
				{

					HttpEntity e = response.getEntity();

					String data = null;

					try
					{
						data = EntityUtils.toString(e);
					}
					catch (ParseException e1)
					{
						e1.printStackTrace();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}

					JSONObject jsonobject = null;
					try
					{
						jsonobject = new JSONObject(data);
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
					}

					return jsonobject;
				}

			}
			catch (Exception ex)
			{

			}

			return null;

		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			// Dismisses the shared mDialogs loader, which also closes any dialog another request
			// is showing.
			if (mDialogs != null)
				mDialogs.dialogDismiss();

			if (result != null)
			{
				try
				{
					// total_drivers is read before the list is cleared. If that key is missing,
					// the old list and count stay in place, but a failure partway through the
					// array keeps only the drivers parsed so far.
					TotalNearDrivers = result.getString("total_drivers");
					ListNearDrivers.clear();
					JSONArray allDrivers = new JSONArray();
					allDrivers = result.getJSONArray("all_drivers");
					for (int i = 0; i < allDrivers.length(); i++)
					{

						String id = allDrivers.getJSONObject(i).getString("txtb_id");
						String email = allDrivers.getJSONObject(i).getString("txtb_email");
						String name = allDrivers.getJSONObject(i).getString("txtb_name");
						String lat = allDrivers.getJSONObject(i).getString("txtb_latit");
						String lng = allDrivers.getJSONObject(i).getString("txtb_longi");
						String img = allDrivers.getJSONObject(i).getString("txtb_image");
						String vehType = allDrivers.getJSONObject(i).getString("txtb_vehType");
						ListNearDrivers.add(new DriverModel(id, email, name, lat, lng, img, vehType));

					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				// For example, a total_drivers of "3" shows "3 Drivers Near". The map is not
				// redrawn here and only picks up the list on the next map tab click.
				driver_near.setText(TotalNearDrivers + " Drivers Near");
			}
			// poll the nearby drivers again after ten seconds, also after a failed poll; one poll waits at a time,
			// and none starts once the screen is gone
			if (mCountDownTimer != null)
				mCountDownTimer.cancel();
			// Runs for 10000 ms with 1000 ms ticks that do nothing, and only onFinish matters.
			mCountDownTimer = new CountDownTimer(10000, 1000)
			{

				@Override
				public void onTick(long millisUntilFinished)
				{
				}

				@Override
				public void onFinish()
				{
					// myVisibility is read when the timer fires, so a radius chosen in the
					// meantime applies to the next poll. These follow-up polls use the default
					// serial executor.
					if (!isDestroyed())
						new GetNearDriver().execute(myVisibility + "");
				}
			};
			mCountDownTimer.start();
		}
	}

	/**
	 * Older logout path that form-posts the tag and email to json.php, with its own loader shown
	 * in onPreExecute.
	 */
	public class Logout extends AsyncTask<String, Void, JSONObject>
	{
		Dialogs			loaderDialog	= new Dialogs(ActivityIxteNiaDriver.this);

		HttpPost		_postLogout		= new HttpPost(Data.URL_SERVER + "json.php");

		// Creating HTTP client
		HttpClient		_clinetLogout	= new DefaultHttpClient();

		protected void onPreExecute()
		{
			super.onPreExecute();
			loaderDialog.showLoader();
		}

		@Override
		protected JSONObject doInBackground(String... params)
		{
			// The tag and email travel as form fields in the POST body.
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("tag", "logout"));
			nameValuePair.add(new BasicNameValuePair("email", "" + _sp.getString("driver_email", "")));

			try
			{
				_postLogout.setEntity(new UrlEncodedFormEntity(nameValuePair));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			HttpResponse response = null;
			try
			{
				response = _clinetLogout.execute(_postLogout);
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// As in GetNearDriver, a null response or non-200 status ends in returning null, which
			// onPostExecute reports as a connection problem.
			try
			{
				// checking response
				if (response.getStatusLine().getStatusCode() == 200)
				{
					HttpEntity l_httpEntity = response.getEntity();

					String l_data = null;

					try
					{
						l_data = EntityUtils.toString(l_httpEntity);
					}
					catch (ParseException e1)
					{
						e1.printStackTrace();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}

					JSONObject jsonObject = null;
					try
					{
						jsonObject = new JSONObject(l_data);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					return jsonObject;
				}

			}
			catch (Exception ex)
			{

			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if (loaderDialog != null)
				loaderDialog.dialogDismiss();
			if (result == null)
			{
				Toast.makeText(getApplicationContext(), "Check your Internet", Toast.LENGTH_SHORT).show();
			}
			else
			{
				String success_msg = null;
				try
				{
					success_msg = result.getString("success_msg");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Logout only counts when success_msg matches this exact text, in which case the
				// login flag and stored email are cleared.
				if (success_msg.compareTo("YOU ARE LOGOUT") == 0)
				{
					finish();
					startActivity(new Intent(getApplicationContext(), ActivityLogin.class));
					_ed.putBoolean("login_status", false);
					_ed.putString("driver_email", "");
					_ed.commit();
				}
				Toast.makeText(getApplicationContext(), "" + success_msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * True while the active network is connected or still connecting. With no active network it
	 * returns false.
	 */
	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Informational alert only: the positive button just closes it and nothing retries.
	 */
	public void showInternetDialogue(Context context)
	{
		new AlertDialog.Builder(context).setTitle("Internet not available").setMessage("Please check your internet connection.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).show();
	}

	@Override
	public void onjsonReturned(JSONObject respJsonObj, int tag_identifier)
	{
		// Tag 0 shows the raw JSON as a toast, and every other tag is ignored.
		switch (tag_identifier)
		{
			case 0:
				Toast.makeText(getApplicationContext(), "" + respJsonObj, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
		}
	}
}
