/*
 * Shows a driver an incoming advance-booking request and sends the driver's accept or reject
 * answer to the server. onCreate reads the booking JSON held by Singleton, fills the views, starts
 * a ringtone loop and starts a 30-second timeout. A button tap posts "conform" yes or no to
 * confirm_advance_booking.php through ExecuteWebService, and its reply is shown in an alert whose
 * OK button closes the screen. Default SharedPreferences are shared with other screens:
 * "call_refused" can be raised from outside to close this screen, and every exit path shown sets
 * "incomming_call" to true.
 */
package com.obvenor.cabstartup.driverd;

import com.ixtenia.driver.utils.Data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ixtenia.driver.otherclasses.Singleton;
import com.ixtenia.driver.widgets.CircularImageView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAdvanceCallingDriver extends Activity implements
		View.OnClickListener, Webservices.onjsonParser {

	private Button _bCallReceive, _bCallReject;
	private TextView  _tvDistance, _tvAddress , _tvName;
	private ProgressDialog _pDialog;
	Webservices wb;
	SharedPreferences _sp;
	SharedPreferences.Editor _ed;
	private TextView _tvCallType;
	CircularImageView img;
	RatingBar ratings;
	private TextView _tvEndAddress;
	private TextView _tvRatingCount;
	private TextView _tvDateTime;

	/**
	 * cdtCallerTune replays the booking sound for the first 8 seconds, and cdtCallTimer bounds how
	 * long the request stays on screen.
	 */
	CountDownTimer cdtCallerTune, cdtCallTimer;
	MediaPlayer _mpSound;

	ImageLoader imgLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advance_booking_calling);

		wb = new Webservices(this);
		_sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		_ed = _sp.edit();
		// Clears any leftover refusal so that the 100 ms poll in cdtCallTimer does not close this
		// new screen straight away.
		_ed.putBoolean("call_refused", false);
		_ed.commit();
		
		// Views must be bound before this point, because the code below writes into ratings, img
		// and the TextViews.
		InitializeViews();
		imgLoader = ImageLoader.getInstance();
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()

		.cacheOnDisc(true)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(300)).build();

		// Global ImageLoader setup: 100 MB disc cache, weakly held memory cache and a 300 ms
		// fade-in. It must run before displayImage is called further down.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
		.defaultDisplayImageOptions(defaultOptions)
		.memoryCache(new WeakMemoryCache())
		.discCacheSize(100 * 1024 * 1024).build();

		ImageLoader.getInstance().init(config);
		
		_pDialog= new ProgressDialog(this);

		// With no stored booking, the object stays empty, every getString below throws, and each
		// field keeps its default.
		JSONObject result=new JSONObject();
		if (Singleton.getInstance().getJsonAdvanceBookingDetails() != null) {
			result = Singleton.getInstance().getJsonAdvanceBookingDetails();
		}

		// Defaults that stay in place when a key is missing. A missing "pass_distence" leaves "0",
		// which is shown as "0.000 Km away".
		String distance = "0";
		String address = null;
		String name = null;
		// A missing or non-numeric "rating" both end in the catch, which sets zero stars.
		try {
			String rating= result.getString("rating");
			ratings.setRating(Float.parseFloat(rating));
		} catch (Exception e) {
			ratings.setRating(0);
		}
		try {
			distance = result.getString("pass_distence");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		

		try {
			String imgUrl= result.getString("fbid");
			imgLoader.displayImage(imgUrl, img);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			address = result.getString("start_address");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			name = result.getString("txtb_name");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		String endAddress="";
		try {
			endAddress = result.getString("end_address");
		} catch (Exception e) {
			e.printStackTrace();			
		}
		String ratingCount = "";
		try {
			ratingCount = result.getString("ratingCount");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		String dateTime = "";
		try {
			dateTime = result.getString("txtb_start_datetime");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Formats to three decimals, for example "2.5" becomes 2.5 and then "2.500", shown as
		// "2.500 Km away".
		double dis = Double.valueOf(distance);
		String s = String.format("%.3f", dis);
		
		// Because of string concatenation, a null address or name is shown as the text "null". A
		// missing end address shows an empty string, since it defaults to "".
		_tvAddress.setText(""+address);
		_tvEndAddress.setText(""+endAddress);
		_tvDistance.setText(s + " Km away");
		_tvName.setText(""+name);
		_tvRatingCount .setText("("+ratingCount+")");
		_tvDateTime.setText(""+dateTime);
		
		_tvEndAddress.setSelected(true);
		_tvAddress.setSelected(true);

		_mpSound = MediaPlayer.create(getApplicationContext(), R.raw.taxi_female_1);
		_mpSound.start();

		// onTick fires at the start and then every 2 seconds until 8 seconds have passed. Each
		// tick calls start() again so the clip replays, and any player error is ignored.
		cdtCallerTune = new CountDownTimer(8000, 2000) {
			@Override
			public void onTick(long millisUntilFinished) {
				try {
					_mpSound.start();
				} catch (Exception e) {
				}
			}

			@Override
			public void onFinish() {
			}
		};
		cdtCallerTune.start();
		
		// Closes the screen once the call is refused or after 30 seconds
		cdtCallTimer = new CountDownTimer(30000, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Polled every 100 ms. The flag is reset before finishing so a later calling
				// screen does not inherit it, and "incomming_call" is set to mark this screen as
				// no longer showing.
				if(_sp.getBoolean("call_refused", false))
				{
					_ed.putBoolean("call_refused", false);
					_ed.putBoolean("incomming_call", true);
					_ed.commit();
					finish();
				}
			}

			@Override
			public void onFinish() {
				_ed.putBoolean("incomming_call", true);
				_ed.commit();
				finish();
			}
		};
		cdtCallTimer.start();
		setListners();

	}

	private void InitializeViews() {
		_tvName = (TextView) findViewById(R.id.tv_name_calling);
		_bCallReject = (Button) findViewById(R.id.bCallRej);
		_bCallReceive = (Button) findViewById(R.id.bCallReceive);
		_tvAddress = (TextView) findViewById(R.id.tvAddressCalling);
		_tvDistance = (TextView) findViewById(R.id.tvDistanceCalling);
		img=(CircularImageView)findViewById(R.id.iv_person_calling);
		_tvCallType = (TextView)findViewById(R.id.tv_call_type);
		ratings=(RatingBar)findViewById(R.id.ratingBar1);
		_tvEndAddress = (TextView)findViewById(R.id.tvEndAddress);
		_tvRatingCount = (TextView)findViewById(R.id.tvRatingCount);
		_tvDateTime = (TextView)findViewById(R.id.tvDateTime);
		
		
		// Requires the launching Intent to carry extras with "Call_Type". Without extras,
		// getExtras() returns null and this line throws.
		String bType = getIntent().getExtras().getString("Call_Type");
		_tvCallType.setText(""+bType);
	}
	
	/**
	 * Builds a URL only for logging, without URL-encoding. For example, url with [refference_id=7,
	 * conform=no] gives url?refference_id=7&conform=no, and an empty list gives url followed by
	 * "?".
	 */
	private  String getUrl(String url,ArrayList<NameValuePair> list) {
		String params ="";
		 for (int i = 0; i < list.size(); i++) {
		        if (i == list.size() - 1)
		            params+=(list.get(i).getName() + "=" + list.get(i).getValue());
		        else
		        	params+=(list.get(i).getName() + "=" + list.get(i).getValue() + "&");
		    }
	    return url+ "?" + params;
	}

	private void setListners() {
		_bCallReceive.setOnClickListener(this);
		_bCallReject.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Reject sends conform=no with task id 1. The reference id comes from the launching
		// Intent, not from preferences.
		if (v.getId() == R.id.bCallRej) {

			String url=Data.URL_SERVER + "webservices/confirm_advance_booking.php";
			ArrayList<NameValuePair> list =new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("refference_id", getIntent().getExtras().getString("refference_id")));
			list.add(new BasicNameValuePair("conform", "no"));
			
			Log.e("Url Cancel Advance Booking : ",""+getUrl(url, list));
			ExecuteWebService ews = new ExecuteWebService(list,url,1);
			ews.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		}else if(v.getId()==R.id.bCallReceive){
			// Accept dims itself and disables Reject before sending conform=yes with task id 2, so
			// the driver cannot answer both ways.
			_bCallReceive.setAlpha(0.5f);
			_bCallReject.setEnabled(false);
			
			String url=Data.URL_SERVER + "webservices/confirm_advance_booking.php";
			ArrayList<NameValuePair> list =new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("refference_id", getIntent().getExtras().getString("refference_id")));
			list.add(new BasicNameValuePair("conform", "yes"));
			
			Log.e("Url Cancel Advance Booking : ",""+getUrl(url, list));
			ExecuteWebService ews = new ExecuteWebService(list,url,2);
			ews.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			// The request has already been launched by this point. Accept is disabled only when
			// online; offline, it stays enabled so the driver can retry after the dialog.
			if (isOnline()) {
				_bCallReceive.setEnabled(false);
			}
			else
			{
				showInternetDialogue();
			}
		}
			
	}
	
	/**
	 * The dialog cannot be cancelled, so OK is the only way out. OK marks "incomming_call" and
	 * closes the screen.
	 */
	private void showAlert(String msg)
	{
		new AlertDialog.Builder(this)
		.setMessage(""+msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				_ed.putBoolean("incomming_call", true);
				_ed.commit();
				finish();
			}
		})
		.setCancelable(false)
		.show();
	}

	/**
	 * Counts a connecting network as online, not only a fully connected one.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	
	public void showInternetDialogue() {
		new AlertDialog.Builder(this)
		        .setTitle("Internet not available")
		        .setMessage("Please check your internet connection.")
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        	}
		        }).show();		
	}

	
	 /**
	  * Left empty so the back key cannot dismiss the request; the driver must answer or wait for
	  * the timeout.
	  */
	 @Override    
	    public void onBackPressed() {}

	@Override
	protected void onStop() {		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Runs on every way this screen is destroyed, so "incomming_call" ends up true even if
		// finish() came from elsewhere.
		_ed.putBoolean("incomming_call", true);
		_ed.commit();
		super.onDestroy();
	}

	@Override
	public void onjsonReturned(JSONObject object, int id) {
		// Shows the raw JSON reply as a short toast.
		Toast.makeText(getApplicationContext(), ""+object.toString(), Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Posts form fields to one URL off the main thread, then uses _id to decide which reply
	 * strings to expect: 1 is cancel and 2 is confirm. It shares the activity's _pDialog.
	 */
	private class ExecuteWebService extends AsyncTask<Void, Void, JSONObject>
	{
		private ArrayList<NameValuePair> _list;
		private String _url;
		private HttpPost _post;
		private HttpClient _client;
		private String _progressDialogMessage;
		private boolean _showProgressDialog;
		int _id;

		/**
		 * Each task gets its own HttpPost and DefaultHttpClient, so a task object serves one
		 * request.
		 */
		public ExecuteWebService(ArrayList<NameValuePair> list, String url, int id) {
			try {
				_list = list;
				_url = url;
				_id=id;
				_post = new HttpPost(_url);
				_client = new DefaultHttpClient();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The non-cancellable progress dialog stays up until onPostExecute dismisses it.
		 */
		protected void onPreExecute() {

			try {
				_pDialog.setCancelable(false);
				_pDialog.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}


		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				// The pairs are sent as a form-encoded POST body, not as the query string built by
				// getUrl.
				_post.setEntity(new UrlEncodedFormEntity(_list));
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			HttpResponse response = null;
			try {
				response = _client.execute(_post);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// A failed execute leaves response null, so this access throws into the outer catch
			// and the method returns null. A non-200 status or unparsable body also returns null.
			try {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Getting response from HTTP Request
					HttpEntity l_httpEntity = response.getEntity();
					String l_data = null;
					try {
						l_data = EntityUtils.toString(l_httpEntity);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						return new JSONObject(l_data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result shows the error alert. The getString calls below then throw and land
			// in the catch blocks, so no second alert appears.
			if (result==null) {
				showAlert("Sorry, There was an error!");
			}	
			// The reply text must match exactly. If "Message" is absent, getString throws and the
			// "Error" key is checked instead. If neither matches, no alert is shown and the screen
			// stays open.
			if(_id==2){
				try {
					if(result.getString("Message").compareTo("Booking Confirmed Successfully")==0){
						showAlert("Advance Booking has been confirmed!");
					}
				} catch (Exception e) {
					try {
						if(result.getString("Error").compareTo("Error Confirmed Booking")==0){
							showAlert("Sorry, There was an error!");
						}
					} catch (Exception e2) {		
						e.printStackTrace();
					}
				}
			}else if(_id==1){
				// Same two-step check as confirm, but with the cancellation strings.
				try {
					if(result.getString("Message").compareTo("Booking Cancelled Successfully")==0){
						showAlert("Advance Booking has been cancelled!");
					}
				} catch (Exception e) {
					try {
						if(result.getString("Error").compareTo("Error Cancelled Booking")==0){
							showAlert("Sorry, There was an error!");
						}
					} catch (Exception e2) {		
						e.printStackTrace();
					}
				}
			}

			// Dismissed after any alert has been shown, so the alert is what the driver sees once
			// the spinner closes.
			if(_pDialog.isShowing())
			{
				_pDialog.dismiss();
			}
		}
	}
	

}
