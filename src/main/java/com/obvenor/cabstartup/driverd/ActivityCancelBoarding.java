/*
 * Lets a driver choose a reason for cancelling a boarding and reports it to the server. Selecting
 * a radio button maps the reason to message_id 1, 2 or 3 and immediately builds a Cancel_boarding.
 * That constructor starts an AsyncTask posting the driver email and reference id from default
 * SharedPreferences, plus the message id, to tripe_journey_call.php. On a non-null reply the task
 * sets several resume flags in preferences and static fields on ActivityBoardPassenger, then
 * closes this screen. The Cancel button only closes the screen, and the progress dialog belongs to
 * the outer activity.
 */
package com.obvenor.cabstartup.driverd;

import com.ixtenia.driver.utils.Data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ixtenia.driver.otherclasses.Singleton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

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
import org.apache.http.util.EntityUtils;

public class ActivityCancelBoarding extends Activity implements RadioGroup.OnCheckedChangeListener{

	ProgressDialog _pDialog;
	HttpClient _client;
	HttpPost _post;
	SharedPreferences _sp;
	SharedPreferences.Editor _ed;
	Button btnCancel;
	private RadioGroup rg;
	/**
	 * Reason code sent as message_id: 1 is not seen, 2 is traffic jam and 3 is urgent work. It
	 * stays 0 until a button is picked.
	 */
	int position=0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cancel_boarding);
		_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		_ed=_sp.edit();
		
		_pDialog=new ProgressDialog(this);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		_post = new HttpPost(Data.URL_SERVER + "webservices/tripe_journey_call.php");
		_client = new DefaultHttpClient();
		
		rg = (RadioGroup) findViewById(R.id.radioGroup1);
		Singleton.getInstance().setContext(this);
		rg.setOnCheckedChangeListener(this);
		
		// Closes the screen without sending anything.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Fires only when the checked button changes, so picking a reason sends one request at
		// once. Picking a different reason later sends another.
		switch (checkedId) {
		case R.id.rbPassengerNotSeen:
			position=1;
			new Cancel_boarding(ActivityCancelBoarding.this,position);
			break;
		case R.id.rbTrafficeJam:
			position=2;
			new Cancel_boarding(ActivityCancelBoarding.this,position);
			break;
		case R.id.rbSorryUrgentWork:
			position=3;
			new Cancel_boarding(ActivityCancelBoarding.this,position);
			break;

		default:
			break;
		}		
	}
	
	/**
	 * A non-static inner class, so _pDialog and finish() below refer to the enclosing activity.
	 * Its own _sp, _ed and position hide the outer fields of the same names.
	 */
	public class Cancel_boarding 
	{
		Context context;
		SharedPreferences _sp;
		SharedPreferences.Editor _ed;
		int position;
		HttpClient _client;
		HttpPost _post;
		
		/**
		 * Starting the request is a side effect of construction, and any exception from launching
		 * it is swallowed.
		 */
		public Cancel_boarding(Context context, int position) {
			this.context=context;
			_sp=PreferenceManager.getDefaultSharedPreferences(this.context);
			_ed=_sp.edit();
			this.position=position;
			_post = new HttpPost(Data.URL_SERVER + "webservices/tripe_journey_call.php");
			_client = new DefaultHttpClient();
			try {
				new Cancel_Boarding().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {
			}
		}
		
		/**
		 * Log-only URL with no encoding. For example, [txtb_did=a, refference_id=5, message_id=2]
		 * gives url?txtb_did=a&refference_id=5&message_id=2.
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
		
		private class Cancel_Boarding extends AsyncTask <String, Void, String>{

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				_pDialog.setCancelable(false);
				_pDialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				
				
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				// Missing preference values are sent as empty strings.
				nameValuePairs.add(new BasicNameValuePair("txtb_did",""+_sp.getString("driver_email", "")));
				nameValuePairs.add(new BasicNameValuePair("refference_id",""+_sp.getString("refference_id", "")));
				nameValuePairs.add(new BasicNameValuePair("message_id",""+position));
				
				Log.e("Url Tripped Call : ",
						""+getUrl(Data.URL_SERVER + "webservices/tripe_journey_call.php", nameValuePairs));
				
				 // Encoding or network failures return null, which onPostExecute reports as a
				 // connection problem.
				 try {
					_post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					return null;
				}
				  HttpResponse response = null;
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
			          
			        	// Only a 200 status yields the body. If reading the body fails, l_data
			        	// stays null, and any other status also ends in null.
			        	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String l_data = null;
							HttpEntity l_httpEntity = response.getEntity();
							try {
								l_data = EntityUtils.toString(l_httpEntity);
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
			        		return l_data;
			        	}
					} catch (Exception e) {
						return null;
					}
			        return null;
			   
			}

			@Override
			protected void onPostExecute(String result) {

				Log.i("Login Response",""+result);

				// The spinner is dismissed before the result is checked, so it closes on failure
				// too.
				try {
					if(_pDialog.isShowing())
					{
						_pDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(result==null){
					Toast toast =Toast.makeText(context, "Check your Internet", Toast.LENGTH_SHORT);
					toast.show();
				}else if(position!=10){
					_ed.putBoolean("activity_board_passenger_is_running", true);
					_ed.putBoolean("account_status", true);
					_ed.putBoolean("resume_last_trip_boarding_check", true);
					_ed.putBoolean("resume_last_trip_end_of_ride_check", true);
					_ed.commit();
					// Static flags read by ActivityBoardPassenger, set together with the matching
					// preference keys above.
					ActivityBoardPassenger.res_lt_boarding_passenger_done=true;
					ActivityBoardPassenger.res_lt_end_of_ride_driver_done=true;
					// Resolves to the enclosing ActivityCancelBoarding, closing the reason screen
					// after a successful send.
					finish();
				}
			}
		}
	}

}
