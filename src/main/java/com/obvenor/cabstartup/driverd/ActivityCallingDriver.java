/*
 * Runs the driver's incoming-ride screen: it plays a ringtone, counts down 20 seconds, loads the
 * booking details over Volley and fills the views, then lets the driver reject with a button or
 * accept with a slide gesture. Default SharedPreferences act as a mailbox with other code: the
 * timers poll flags such as receive_call, reject_call, call_accepted and call_refused, which this
 * class resets, and other code sets. Views must be bound by InitializeViews before the timers and
 * response handlers write to them. After an accept, a 30-second wait timer decides between the
 * boarding screen and the main driver screen. onDestroy stops the timers and the sound.
 */
package com.obvenor.cabstartup.driverd;

import com.ixtenia.driver.utils.Data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ixtenia.driver.otherclasses.ServiceGpsTracker;
import com.ixtenia.driver.otherclasses.Singleton;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.CallingLoader;
import com.ixtenia.driver.widgets.CircularImageView;
import com.ixtenia.driver.widgets.FontTextView;
import com.ixtenia.driver.widgets.SlideToUnlock;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that the reject button can route to onClick; acceptance arrives
 * through the slide control instead.
 */
public class ActivityCallingDriver extends Activity implements OnClickListener{
	
		private Button _bCallReject,_bCallReceive;
		private String pId ,pName, callType;
		private TextView _tvAddress,_tvDistance,_tvName,activity_Title,_tvCallType,_tvEndAddress,_tvRatingCount;
		private RatingBar ratings;
		/**
		 * cdt is the 20-second window for attending the call; cdtCallerTune replays the ringtone
		 * while the call is ringing.
		 */
		private CountDownTimer cdt,cdtCallerTune;
		private FontTextView counter,aged;
		private View disabilityView;
		private int sountCount = 0;
		private MediaPlayer  _mpSound;
		private SlideToUnlock mSlideToUnlock;  
		private String _pId;
		private CircularImageView img;
		private Bitmap bitmap;
		private CallingLoader loader;
		private HttpClient _clinetDriverResponding,_clinetDriverDetails;
		private HttpPost _postDriverResponding,_postDriverDetails;
		private SharedPreferences _sp;
		private SharedPreferences.Editor _ed;
		private ImageLoader imgLoader;
		private CountDownTimer passengerWaitingCounter;
		private ServiceGpsTracker _gps;
		private double _latDriver,_longDriver;
		private RequestQueue queue;
		private Dialogs dialogs;
		private EditText etTime;
		private int timeLimit;
		/**
		 * Set by cdt's ticks when the matching preference flag appears; cdt's onFinish reads them
		 * to decide whether to mark the driver available again.
		 */
		private boolean callAccepted,callRejected;
		private TextView noteTextView;
		/**
		 * Filled from travel_time in the details response: timeMins goes into etTime, and
		 * timeHours is put in front of it when the accept request is sent. For example, "1 hour 25
		 * mins" gives timeMins "25" and timeHours "1 hour ".
		 */
		private String timeMins = "0";
		private String timeHours = "";
		/**
		 * Guards the slide listener so that callAccept runs at most once per screen, even if the
		 * unlock callback fires again.
		 */
		public boolean isCallAccepted = false;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_calling);
			  
			// permitAll lets the main thread do disk and network work without StrictMode
			// penalties.
			if (Build.VERSION.SDK_INT > 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
			if(getIntent()!=null)
			{
				if(getIntent().getExtras()!=null)
				{
					// The "" prefix means that a missing email extra is stored as the text "null"
					// rather than as a null reference.
					_pId = ""+getIntent().getStringExtra("email");
					Log.i("calling intent:", getIntent().getStringExtra("email")+", "+getIntent().getStringExtra("ref_id")+", "+getIntent().getStringExtra("Call_Type"));
				}
			}
			queue = Volley.newRequestQueue(getApplicationContext());
			dialogs = new Dialogs(getApplicationContext());
			InitializeViews();
			
			//universal image loader initialization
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
			// Sets up the shared image loader used for the passenger photo, with disc caching
			// capped at 100 MB and weakly held memory entries.
			ImageLoader.getInstance().init(config);
			_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			_ed = _sp.edit();
			
			//initialize with call reject false
			_ed.putBoolean("reject_call",false);
			//initialize with call receive false
			_ed.putBoolean("receive_call",false);
			
			_ed.putBoolean("call_rejected",true);
			// Commits the cleared flags right away so that cdt's first poll cannot act on a
			// receive_call or reject_call left true by an earlier call.
			_ed.commit();
			
			
			// sound file play
			_mpSound = MediaPlayer.create(getApplicationContext(), R.raw.taxi_female_1);
			_mpSound.start();
			
			//replay the caller tune every 2 seconds for 8 seconds
			cdtCallerTune = new CountDownTimer(8000,2000) 
			{
				@Override
				public void onTick(long millisUntilFinished) 
				{
					try 
					{
						// Called on each 2-second tick over 8 seconds; the try keeps a player in a
						// bad state from crashing the tick.
						_mpSound.start();
					} 
					
					catch (Exception e) 
					{
						
						e.printStackTrace();
					}
				}

				@Override
				public void onFinish() {
				}
			}.start();
			
			//put the single ton for passenger email
			Singleton.getInstance().setPassengerEmail(""+_pId);
			// set on click listners
			setListners();
			
			// initialize other variables and components like webservices calls
			initializeOthers();
			//timer for passenger call to be attended by driver
			cdt =   new CountDownTimer(20000, 100) 
			{
			     // Fires about every 100 ms. The counter shows whole seconds, so 19,950 ms left
			     // displays "19". Each flag is reset before it is acted on, so one signal is
			     // handled once.
			     public void onTick(long millisUntilFinished) 
			     {
			         counter.setText(String.valueOf(millisUntilFinished/1000));
			         
			         if(_sp.getBoolean("receive_call", false))
			         {
			        	 	_ed.putBoolean("receive_call",false);
			        	 	_ed.commit();
			        	 	callAccepted = true;
			         }
			         if(_sp.getBoolean("reject_call", false))
			         {
			        	 	_ed.putBoolean("reject_call",false);
			        	 	_ed.commit();
			        	 	callRejected = true;
			        	 	// A reject signal closes the screen at once; onDestroy then cancels
			        	 	// this timer.
			        	 	finish();
			         }
			       
			     }
	
			     public void onFinish() 
			     {
			    	 	// Reached only when neither flag was seen in 20 seconds. It puts the
			    	 	// driver back to available and raises incomming_call, and the screen
			    	 	// closes either way unless callAccept restarted the timer or the success
			    	 	// response cancelled it.
			    	 	if(!isCallAccept() && !isCallReject())
			    	 	{
						ActivityIxteNiaDriver.doAvailable = true; 
					
						_ed.putBoolean("incomming_call",true);
						_ed.commit();
			    	 	}
			    	 	Log.i("counter calling", "calling counter has finished");
					    finish();	
			     }
			  }.start();
			
			// getting the gps instance to find current location
			 _gps  = new ServiceGpsTracker(getApplicationContext());
	        
			// The location is read once here and sent to the details endpoint, so a later fix is
			// not reported.
			_latDriver = _gps.getLatitude(); 
	        _longDriver= _gps.getLongitude();
	        
			// Without a network, the details are not requested, and the dialog's button closes the
			// screen.
			if (isOnline())
			{
				callPassengerDetailsWebServices();
			} 
			else 
			{
				showInternetDialogue();
			}
		
			
		
		}
		@Override
		protected void onResume() {
			super.onResume();
			  
		}
		private boolean isCallAccept()
		{
			return callAccepted;
		}
		private boolean isCallReject()
		{
			return callRejected;
		}
		/**
		 * Posts the rejection as form fields and closes the screen on success. On error it shows a
		 * toast and stays open, so the driver can press reject again until cdt closes the screen.
		 * Its values come from preferences, not from the intent extras that the accept request
		 * uses.
		 */
		private void driverCallRejectResponse() 
	    {
			
			final Dialogs dialogLoader = new Dialogs(ActivityCallingDriver.this);
			StringRequest stringRequest = new StringRequest(	Request.Method.POST,
															   Utils.DRIVER_CALL_REJECT_RESPONSE,
			        new Response.Listener<String>() 
			        {
			            @Override
			            public void onResponse(String response) 
			            {
			            	if(dialogLoader!=null && dialogLoader.isShowing())
			            	{
			            		dialogLoader.dialogDismiss();
			            	}
			            	finish();
			            }
			        }, 
			        new Response.ErrorListener() 
					{
						@Override
						public void onErrorResponse(VolleyError volleyError) 
						{
							if(dialogLoader!=null && dialogLoader.isShowing())
			            	{
			            		dialogLoader.dialogDismiss();
			            	}
							Toast.makeText(ActivityCallingDriver.this, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}) 
			{
				@Override
				   protected Map<String, String> getParams() throws AuthFailureError 
				  {
					Map<String, String> param = new HashMap<String, String>();
					param.put("txtb_email",_sp.getString("driver_email", ""));
					param.put("txtb_pid",_sp.getString("passenger_email", ""));
					param.put("Call_Type","Normal_Booking");
					param.put("refference_id",_sp.getString("refference_id", ""));
					return param;
				  }
			};
			dialogLoader.showLoader();
			// Allows a 5000 ms timeout with one retry and a backoff multiplier of 1.0; the
			// app-wide queue's cache is cleared before the request is added.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
              ((App) getApplication()).getRequestQueue().getCache().clear();
              ((App) getApplication()).getRequestQueue().add(stringRequest);
		 	   
		}

		/**
		 * Requests the booking for the intent's ref_id and the driver's position. Each response
		 * field is saved to preferences under a *_singleton key and then shown. Every field sits
		 * in its own try, so a missing key skips only that field.
		 */
		private void callPassengerDetailsWebServices() 
		{
			// The position goes into one parameter as "lat,long", for example
			// txtb_dlocations=12.97,77.59.
			String url = Data.URL_SERVER + "webservices/get_normal_booking_details.php?refference_id="+getIntent().getStringExtra("ref_id")+"&txtb_dlocations="+_latDriver+","+_longDriver;
			JsonObjectRequest request1 = new JsonObjectRequest(Request.Method.POST,url,null,new Response.Listener<JSONObject>() 
			{
				
				@Override
				public void onResponse(JSONObject result) 
				{
					Log.i("PassDetails", ""+result);

					if(result == null)
					{
						Toast.makeText(getApplicationContext(),"Check your Internet",Toast.LENGTH_SHORT).show();
						Log.i("Driver Details Response", ""+result);
						Log.e("Refference Id ", ""+getIntent().getExtras().getString("refference_id"));
					}
					else
					{
						Log.e("Driver Details Response", ""+result);

						try 
						{
							_ed.putString("end_address_singleton",""+result.getString("end_address"));
							_ed.commit();

						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}

						try {
							_ed.putString("name_singleton",result.getString("txtb_name"));
							_ed.commit();

						} catch (Exception e) {

							e.printStackTrace();
						}

						try {
							_ed.putString("start_points_singleton",result.getString("start_points"));
							_ed.commit();

						} catch (Exception e) {

							e.printStackTrace();
						}


						try {
							_ed.putString("end_points_singleton",result.getString("end_points"));
							_ed.commit();

						} catch (Exception e) {

							e.printStackTrace();
						}

						try {
							_ed.putString("pass_distance_singleton",result.getString("pass_distence"));
							_ed.commit();

						} catch (Exception e) {

							e.printStackTrace();
						}


						try 
						{
							_ed.putString("txtb_email_singleton",""+result.getString("txtb_email"));
							_ed.commit();

						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}

						try 
						{
							_ed.putString("fbid_singleton",""+result.getString("fbid"));
							_ed.commit();

						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}



						// The window is woken over the lock screen only once details have arrived,
						// so a failed fetch leaves the screen locked.
						unlockScreen();

						String distance = "0";
						String address=null;
						String name = null;

						try 
						{
							// A missing or non-numeric rating falls back to zero stars.
							String rating = result.getString("rating");
							ratings.setRating(Float.parseFloat(rating));
						} 
						catch (Exception e) 
						{
							ratings.setRating(0.0f);
						}

						try {
							// distance keeps its "0" default if pass_distence is absent, so the
							// later parse still gets a number.
							distance = result.getString("pass_distence");
						} catch (JSONException e1) {

							e1.printStackTrace();
						}

						try 
						{
							// The fbid value is used directly as the image URL for the circular
							// photo.
							String imgUrl = result.getString("fbid");
							imgLoader.displayImage(imgUrl, img);
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
						try 
						{
							address=result.getString("start_address");
						} 
						catch (JSONException e) 
						{
						e.printStackTrace();
						}
						try 
						{
							name=result.getString("txtb_name");
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}

						String endAddress = "";
						try 
						{
							endAddress = result.getString("end_address");		
						} catch (Exception e) {
							e.printStackTrace();
						}

						String ratingCount = "";
						// Everything here shares one try, so a missing ratingCount also skips the
						// note and the disability row. The marquee only scrolls because the view
						// is selected, single-line and set to MARQUEE ellipsizing.
						try 
						{
							ratingCount = result.getString("ratingCount");
							noteTextView.setSelected(true);
							noteTextView.setSingleLine();
							noteTextView.setEllipsize(TruncateAt.MARQUEE);
							noteTextView.setHorizontallyScrolling(true);
							noteTextView.setText(result.getString("txtb_note"));
							// The disability label and its divider are shown only for a non-empty
							// value; otherwise they keep their layout visibility.
							if(result.getString("txtb_disability")!=null && result.getString("txtb_disability").length()>0)
							{
								aged.setVisibility(View.VISIBLE);
								aged.setText(result.getString("txtb_disability"));
								disabilityView.setVisibility(View.VISIBLE);
							}
						}
						catch (JSONException e) 
						{
							e.printStackTrace();
						}

						String time = "";
						try 
						{
							time = result.getString("travel_time");
							
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
						try
						{
							// Minutes are always the second-to-last token. "25 mins" has 2 tokens
							// and leaves timeHours empty; "1 day 2 hours 5 mins" has 6 tokens and
							// takes the first four as timeHours. An empty time gives one token, so
							// index -1 throws, the catch runs, and etTime keeps its text.
							String arr[] = time.split(" ");
							timeMins = ""+arr[arr.length-2];
							
							if(arr.length == 2)
							{
								
							}
							else if(arr.length == 4)
							{
								timeHours = arr[0]+" "+arr[1]+" ";
							}
							else if(arr.length == 6)
							{
								timeHours = arr[0]+" "+arr[1]+" "+arr[2]+" "+arr[3];
							}
								
							etTime.setText(timeMins);
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}

						

						// Rounded to three decimals for display, so "2.34567" shows as "2.346 Km
						// away".
						double dis = Double.valueOf(distance);
						String s = String.format("%.3f",dis);

						_tvAddress.setText(""+address);
						_tvEndAddress.setText(""+endAddress);
						_tvDistance.setText(""+s+" Km away");
						_tvName.setText(""+name);
						_tvRatingCount.setText(ratingCount);
						_tvEndAddress.setSelected(true);
						_tvAddress.setSelected(true);
					}
				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) 
				{

					error.printStackTrace();
					Toast.makeText(getApplicationContext(),"Check your internet",Toast.LENGTH_SHORT).show();
				}
			});
			// A fresh queue is built for every request. Together with setShouldCache(false) and
			// removing the URL from the cache, this makes each call reach the server.
			queue = null;
			request1.setShouldCache(false);
			queue = Volley.newRequestQueue(getApplicationContext());
			queue.add(request1);
			queue.getCache().remove(url);
		}

		/**
		 * Prepares Apache HTTP client and POST objects for the response and booking-details
		 * endpoints; the requests shown in this class go through Volley.
		 */
		private void initializeOthers() 
		{
			_clinetDriverResponding = new DefaultHttpClient();
			_clinetDriverDetails = new DefaultHttpClient();
			
			_postDriverResponding = new HttpPost(Data.URL_SERVER + "webservices/driver_response_to_passenger_call.php");
			_postDriverDetails = new HttpPost(Data.URL_SERVER + "webservices/get_normal_booking_details.php");
		}
		/**
		 * Resets both call flags and binds the views that later timers and callbacks write into.
		 * It must run before cdt starts.
		 */
		private void InitializeViews() 
		{
			callAccepted = false;
			callRejected = false;
			aged = (FontTextView) findViewById(R.id.aged);
			disabilityView = findViewById(R.id.disability);
			activity_Title = (TextView) findViewById(R.id.heading);
			_tvName = (TextView) findViewById(R.id.tv_name_calling);
			_bCallReject = (Button) findViewById(R.id.bCallRej);
			_bCallReceive = (Button) findViewById(R.id.bCallReceive);
			_tvAddress=(TextView) findViewById(R.id.tvAddressCalling);
			_tvDistance=(TextView) findViewById(R.id.tvDistanceCalling);
			img = (CircularImageView) findViewById(R.id.iv_person_calling);
			_tvCallType=(TextView) findViewById(R.id.tv_call_type);
			ratings = (RatingBar) findViewById(R.id.ratingBar1);
			_tvEndAddress=(TextView) findViewById(R.id.tvEndAddress);
			counter = (FontTextView) findViewById(R.id.counter);
			_tvRatingCount=(TextView) findViewById(R.id.tvRatingCount);
			noteTextView=(TextView) findViewById(R.id.tv_note);
			// A placeholder shown until the details response supplies the real count.
			_tvRatingCount.setText("000");
			
			initLoader();
			initUnlockSlide();
			
			etTime = (EditText) findViewById(R.id.etTime);
			
			getIntent().getExtras().getString("Call_Type");
			activity_Title.setText(getString(R.string.calling_activity_title));
			
		}
		/**
		 * Builds and starts the calling animation on the calling_loader view.
		 */
		private void initLoader(){
			loader = new CallingLoader(findViewById(R.id.calling_loader));
			loader.build();
			loader.start();
		}
		/**
		 * The slide control on call_picker is the accept gesture.
		 */
		private void initUnlockSlide(){
			mSlideToUnlock = new SlideToUnlock(findViewById(R.id.call_picker));
			mSlideToUnlock.setListener(new SlideToUnlock.OnUnlockListener() {
					
				@Override
				public void onUnlock(){
					if(!isCallAccepted){
						isCallAccepted = true;
					 	callAccept();
					}
				}
			});
		}
											
		private void setListners() 
		{
			_bCallReject.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) 
		{
			// Raises incomming_call before sending the rejection; the screen only closes once the
			// server answers.
			if(v.getId()==R.id.bCallRej)
			{
				_ed.putBoolean("incomming_call",true);
				_ed.commit();
				
				driverCallRejectResponse();
			}
			else if(v.getId()==R.id.bCallReceive)
			{
			
			}
				
		}
		/**
		 * Cancelling and restarting gives cdt a full 20 seconds again, so the server has time to
		 * answer before the screen times out.
		 */
		private void callAccept()
		{
			cdt.cancel();
			cdt.start();
			if (isOnline())
			{
				callDriverRespondingWebservices();
			} 
			else 
			{
				showInternetDialogue();
			}
		}
		 /**
		  * Clears call_refused and call_accepted before sending, so stale values from an earlier
		  * call cannot decide where the wait timer goes.
		  */
		 private void callDriverRespondingWebservices() 
		 {
			 final Dialogs passWaitingDialog ;
				passWaitingDialog = new Dialogs(ActivityCallingDriver.this);
				_ed.putBoolean("call_refused",false);
				_ed.putBoolean("call_accepted",false);
				_ed.commit();
				
				// travel_time is timeHours followed by the minutes in etTime (which the driver may
				// have edited) plus " mins", for example "1 hour 25 mins".
				String url =  Utils.DRIVER_RESPONSE_TO_PASSENGER_CALL+"?txtb_pid="+_pId+"&txtb_did="+_sp.getString("driver_email","")+"&Call_Type="+"Normal_Booking"+"&refference_id="+getIntent().getExtras().getString("ref_id")+"&travel_time="+timeHours+etTime.getText().toString()+" mins";
				Log.i("PAss Call URL : ", ""+url);
				JsonObjectRequest request1 = new JsonObjectRequest(Request.Method.POST,url,null,new Response.Listener<JSONObject>() 
				{
					
					@Override
					public void onResponse(JSONObject result) 
					{
						Log.i("call accept",""+result.toString());
						
						if(result == null)
						{
							Toast.makeText(getApplicationContext(),"Check your Internet",Toast.LENGTH_SHORT).show();
						}
						else
						{
							String message = result.optString("Message");
							String error = result.optString("Error");
							
							// Only this exact server message counts as success; any other text
							// goes to the error dialog below.
							if(message!=null && message.compareTo("Respond For Call Successfully")==0)
							{
								// the passenger's wait below has its own timer, so the call's one must not close the screen
								cdt.cancel();
								passWaitingDialog.showActionDialog(ActivityCallingDriver.this, getString(R.string.waiting), getString(R.string.background_checking), null, null, null, false);
								// Waits up to 30 seconds, checking once a second for the
								// passenger's answer, which arrives in preferences from elsewhere.
								passengerWaitingCounter =  new CountDownTimer(30000,1000) 
								{
									@Override
									public void onTick(long millisUntilFinished) 
									{
										try 
										{
											if(_sp.getBoolean("call_accepted", false))
											{
												_ed.putBoolean("call_accepted",false);
												_ed.commit();
												Log.i("call_accepted", ""+_sp.getBoolean("call_accepted", false)) ;
												
												if(passWaitingDialog!=null && passWaitingDialog.isShowing())
												{
													passWaitingDialog.dialogDismiss();
												}
												
												Intent intentBoard = new Intent(getApplicationContext(),ActivityBoardPassenger.class);
												// CLEAR_TASK takes effect only together with
												// NEW_TASK. It clears the task holding this screen,
												// so there is no explicit finish on this path.
												intentBoard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
												intentBoard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intentBoard);
												// Stops the wait timer so that its onFinish cannot
												// also send the driver back to the main screen.
												cancel();
											}
											
											if(_sp.getBoolean("call_refused", false))
											{
												_ed.putBoolean("call_refused",false);
												
												_ed.putBoolean("account_status",true);
												_ed.commit();
												Log.i("call_refused", ""+_sp.getBoolean("call_refused", false)) ;
												// Sets both static done flags on the boarding screen
												// before returning the driver to the main screen.
												ActivityBoardPassenger.res_lt_boarding_passenger_done = true;
												ActivityBoardPassenger.res_lt_end_of_ride_driver_done = true;
												if(passWaitingDialog!=null && passWaitingDialog.isShowing())
												{
													passWaitingDialog.dialogDismiss();
												}
												
												startActivity(new Intent(getApplicationContext(),ActivityIxteNiaDriver.class));
												finish();
												cancel();
											}
										} 
										catch (Exception e) 
										{
											e.printStackTrace();
										}
										
									}
									
									// When the wait runs out, account_status is set. Navigation
									// back to the main screen happens only if the wait dialog is
									// still showing.
									@Override
									public void onFinish() {
										Log.i("counter call A/R", "counter has finish this activity");
										_ed.putBoolean("account_status",true);
										_ed.commit();
										if(passWaitingDialog!=null && passWaitingDialog.isShowing())
										{
											passWaitingDialog.dialogDismiss();
											_ed.putBoolean("call_refused",false);
											
											_ed.putBoolean("account_status",true);
											_ed.commit();
											ActivityIxteNiaDriver.doAvailable = true; 
											startActivity(new Intent(getApplicationContext(),ActivityIxteNiaDriver.class));
											
											finish();
										}
									}
								}.start();
								
							
							}
							else
							{
								// On any other message, the server's text is shown. The restarted
								// cdt is still running here, so the screen closes after 20 seconds
								// even if the dialog is left open.
								final Dialogs errorPassBoardingDialog;
								errorPassBoardingDialog = new Dialogs(ActivityCallingDriver.this);
								errorPassBoardingDialog.showUserVerifyDialog
								(
									getString(R.string.asap_driver), 
									message, 
									new OnClickListener() 
									{
										
										@Override
										public void onClick(View v) 
										{
											if(errorPassBoardingDialog.isShowing())
											{
												errorPassBoardingDialog.dialogDismiss();
											}
											// Confirming the error puts the driver back to
											// available before closing, as a timeout would.
											ActivityIxteNiaDriver.doAvailable = true; 
											_ed.putBoolean("incomming_call",true);
											_ed.commit();
											
											finish();
										}
									}, 
									new OnCancelListener() 
									{
										
										@Override
										public void onCancel(DialogInterface dialog) 
										{
								
										}
									}, 
									false
								);
							}
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) 
					{

						error.printStackTrace();
						Toast.makeText(getApplicationContext(),"Check your internet",Toast.LENGTH_SHORT).show();
					}
				});
				queue = null;
				request1.setShouldCache(false);
				queue = Volley.newRequestQueue(getApplicationContext());
				queue.add(request1);
				queue.getCache().remove(url);
		}
		 private void showAlertCallAlreadyAccepted(String msg)
		 {
				try 
				{
					// Skips showing the dialog while the activity is finishing, since a dialog
					// cannot attach to a window that is going away.
					if(!isFinishing())
					{
						new AlertDialog.Builder(ActivityCallingDriver.this).setMessage(""+msg)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();
									finish();
								}
							})
							.setCancelable(false).show();
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			} 
		private void unlockScreen(){
			//This is used to break out of lock screen
			Window window = this.getWindow();
			// Together, these flags show the window above the keyguard, turn the display on and
			// dismiss a non-secure keyguard.
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		} 
		
		////////////////////////////NETWORK CONNECTIVITY METHODS ///////////////////////////
		
		public boolean isOnline() {
			// A network that is still connecting counts as online.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}
			return false;
		}		
		public void showInternetDialogue()
		{
			// The dialog stays cancelable, so dismissing it by touch or back leaves the screen
			// open until a timer closes it.
			new AlertDialog.Builder(this).setTitle("Internet not available")
			.setMessage("Please check your internet connection.")
			.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					ActivityCallingDriver.this.finish();
				}
			}).show();
		}
		
		/**
		 * Back is swallowed, so the driver must reject, accept or let the countdown end.
		 */
		@Override
		public void onBackPressed() {
			//do nothing
		}

		/**
		 * Downloads a bitmap off the main thread and sets it on the view given to the constructor,
		 * or sets null when the download fails.
		 */
		public class ImageDownloader1 extends AsyncTask<String, Void, Bitmap>
		{
			CircularImageView ivvv;
			
			public ImageDownloader1(CircularImageView iv){
				ivvv = iv;
			}
		    @Override
		    protected Bitmap doInBackground(String... param) 
		    {
		        return downloadBitmap(param[0]);
		    }

		    @Override
		    protected void onPreExecute() 
		    {
		        Log.i("Async-Example", "onPreExecute Called");
		          
		    }

		    @Override
		    protected void onPostExecute(Bitmap result) 
		    {
		        Log.i("Async-Example", "onPostExecute Called");
		        ivvv.setImageBitmap(result);
		          
		    }

		    /**
		     * Returns null on a non-200 status or on any exception. The finally block closes the
		     * stream and consumes the entity even after a successful decode returns.
		     */
		    private Bitmap downloadBitmap(String url) 
		    {
		        // initilize the default HTTP client object
		        final DefaultHttpClient client = new DefaultHttpClient();

		        //forming a HttoGet request 
		        final HttpGet getRequest = new HttpGet(url);
		        try 
		        {

		            HttpResponse response = client.execute(getRequest);

		            //check 200 OK for success
		            final int statusCode = response.getStatusLine().getStatusCode();

		            if (statusCode != HttpStatus.SC_OK) 
		            {
		                Log.w("ImageDownloader", "Error " + statusCode + 
		                        " while retrieving bitmap from " + url);
		                return null;

		            }

		            final HttpEntity entity = response.getEntity();
		            if (entity != null) 
		            {
		                InputStream inputStream = null;
		                try {
		                    // getting contents from the stream 
		                    inputStream = entity.getContent();

		                    // decoding stream data back into image Bitmap that android understands
		                    return BitmapFactory.decodeStream(inputStream);
		                } finally {
		                    if (inputStream != null) {
		                        inputStream.close();  
		                    }
		                    entity.consumeContent();
		                }
		            }
		        } 

		        catch (Exception e) 
		        {
		            // Aborting releases the connection that the failed request was holding.
		            getRequest.abort();
		            Log.e("ImageDownloader", "Something went wrong while" +
		                    " retrieving bitmap from " + url + e.toString());
		        } 

		        return null;
		    }
		}	
		@Override
		protected void onStop() 
		{
			super.onStop();
			
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Cancels every timer so that no tick or onFinish touches this activity after it is
			// destroyed.
			if(passengerWaitingCounter!=null)
			{
				passengerWaitingCounter.cancel();
			}
			if(cdt!=null)
			{
				cdt.cancel();
			}
			try 
			{
				if(cdtCallerTune!=null)
				{
					cdtCallerTune.cancel();
					cdtCallerTune = null;
					// Stops and then releases the player. Nulling cdtCallerTune makes a repeat
					// pass skip this block, and any exception is swallowed.
					_mpSound.stop();
					_mpSound.release();
					_mpSound = null;
				}
			} 
			catch (Exception e) 
			{
				
			}
			
		}
		
	
}
