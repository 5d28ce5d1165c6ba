/*
 * A sticky service that samples the current location every 200 ms in two-second cycles and posts
 * the samples at the end of each cycle. onStartCommand replaces any running CountDownTimer. Each
 * tick appends a "lat,lng||" entry, taken from ActivityBoardPassenger's static fields while
 * JOURNEY_STARTED is set and from ServiceGetLocations otherwise. At the end of a cycle, if samples
 * exist and login_status is true, onFinish starts CheckDataBase, then always restarts the timer,
 * so cycles repeat until onDestroy cancels it. CheckDataBase sends the driver email, the sample
 * string and a journey flag, then clears the string.
 */
package com.ixtenia.driver.otherclasses;

import com.ixtenia.driver.utils.Data;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obvenor.cabstartup.driverd.ActivityBoardPassenger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDriverLocationUpdate extends Service {
	private HttpPost _post;
	private HttpClient _clinet;
	/**
	 * Appended to by timer callbacks on the main thread, read by CheckDataBase in the background,
	 * and cleared only in onPostExecute.
	 */
	String LatLngString = "";
	/**
	 * Raised by 200 on each sampling tick and not reset between cycles. Starting at 0, eight ticks
	 * append samples and bring it to 1600; the ninth tick only resets it to 0. So one tick in nine
	 * adds no sample.
	 */
	int countTimer = 0;
	CountDownTimer cdt;
	
	SharedPreferences _sp;
	SharedPreferences.Editor _ed;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Preferences and the editor are reloaded on every start command.
		_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		_ed = _sp.edit();
		
		// Cancelling first keeps a repeated start from leaving two timers appending to the same
		// string.
		if (cdt != null)
			cdt.cancel();
		 // Runs for 2000 ms with onTick about every 200 ms.
		 cdt = new CountDownTimer(2000, 200) 
	    	     {

	    	     public void onTick(long millisUntilFinished) {
	    	     if (countTimer >= 1600)
	    	     {
	    	     	countTimer = 0;
	    	     }
	    	     else
	    	     {
	    	     	if (ActivityBoardPassenger.JOURNEY_STARTED) 
	    	     	{
	    	     		// A coordinate of exactly 0 counts as no fix, so that sample is dropped.
	    	     		if (!(ActivityBoardPassenger.LATITUE == 0) && !(ActivityBoardPassenger.LONGITUDE == 0)) 
	    	     		{
	    	     			// For example, a fix of 12.5, 77.25 appends "12.5,77.25||"; the string
	    	     			// grows by one entry per accepted tick.
	    	     			LatLngString += ActivityBoardPassenger.LATITUE+","+ActivityBoardPassenger.LONGITUDE+"||";
	    	     		}
					}
	    	     	else 
	    	     	{
	    	   	     if (!(ServiceGetLocations.LATITUDE == 0) && !(ServiceGetLocations.LONGITUDE == 0)) 
	    	   	     {
	    	   	   	LatLngString += ServiceGetLocations.LATITUDE+","+ServiceGetLocations.LONGITUDE+"||";
	    	   		}
					}
	    	     	 countTimer += 200;
				}
	    	     }

	    	     public void onFinish() {
	    	      // An empty string means no tick since the last clear had a non-zero fix.
	    	      if (LatLngString.compareTo("") == 0) 
	    	      {
	    	    	  Log.e("driverd Gps Loc: ",""+LatLngString);
	    	    	  Log.e("Gps not working:",""+LatLngString);
				}
	    	      else 
	    	      {
	    	    	  Log.e("driverd Lat Lng: ",""+LatLngString);
	    	    	  
	    	  	   		// When logged out, nothing is sent and the string is not cleared, so
	    	  	   		// samples keep piling up until a logged-in cycle posts them all.
	    	  	   		if(_sp.getBoolean("login_status", false))
	    	  	   		{
	    	  	   			new CheckDataBase().execute("");
	    	  	   		}
	    	  	   		
				}
	    	      
	    	     // Restarting from onFinish is what makes the timer loop; a timer replaced by
	    	     // onStartCommand was cancelled, so its onFinish no longer runs.
	    	     cdt.start();
	    	     }

	    	  }.start();
		
		// START_STICKY makes the system recreate the service after it is killed and call this
		// again with a null intent, which this method never reads.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (cdt != null)
			cdt.cancel();
		super.onDestroy();
	}
	
	public class CheckDataBase extends AsyncTask<String, Void, JSONObject>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			
			_clinet = new DefaultHttpClient();
			_post = new HttpPost(Data.URL_SERVER + "webservices/update_driver_location.php");
			
			JSONObject jsonobject = null;
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("txtb_email", ""+_sp.getString("driver_email", "")));
			// The whole accumulated sample string goes out as one form field.
			nameValuePairs.add(new BasicNameValuePair("txtb_locations", ""+LatLngString));
			
			_sp.getBoolean("journey_running", false);
			
			// The journey flag reflects ActivityBoardPassenger.journey_after_boarding at the
			// moment of sending, not when the samples were taken.
			if (ActivityBoardPassenger.journey_after_boarding) 
			{
				nameValuePairs.add(new BasicNameValuePair("journey","1"));
				Log.e("111111111111111111", "1");
			}
			else
			{
				nameValuePairs.add(new BasicNameValuePair("journey","0"));
				Log.e("0000000000000000000", "0");
			}
			
			try {
				_post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
			
				e.printStackTrace();
			}
			
			HttpResponse response = null;
			// Errors are only logged; a null response leads to a null result.
			try {
				response = _clinet.execute(_post);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Checking response
			if (response != null) {
				
				if(response.getStatusLine().getStatusCode() == 200){
					HttpEntity e = response.getEntity();
					String data = null;
					try {
						data = EntityUtils.toString(e);
					} catch (ParseException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					try {
						if (data != null)
							jsonobject = new JSONObject(data);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				
			}
			
			return jsonobject;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			
			try {
				
				// Both branches clear the samples, so a failed post loses them. Entries appended
				// while the request was in flight are also discarded.
				if (result == null) 
				{
					LatLngString = "";
				}
				else 
				{
					LatLngString = "";
				}
				
			} catch (Exception e) {
			}
			
			

		}
		
	}

}
