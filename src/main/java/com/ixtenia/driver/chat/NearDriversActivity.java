/*
 * Shows drivers near the current GPS position and returns the ones the user ticks to the calling
 * activity. On creation the list view is bound to an adapter over ListNearDrivers. A background
 * task then posts the stored driver email, the latitude, the longitude and a radius of 10 to the
 * server; when offline, a dialog is shown instead. The task's result fills ListNearDrivers and
 * appends one false entry per driver to DriversAdapter.SelectedBox, so the two lists stay
 * index-aligned. The Done button reads that pairing to build the RECIVER_IDS result extra.
 */
package com.ixtenia.driver.chat;

import com.ixtenia.driver.utils.Data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenor.cabstartup.driverd.DriverModel;
import com.obvenor.cabstartup.driverd.R;
import com.ixtenia.driver.otherclasses.ServiceGpsTracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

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

public class NearDriversActivity extends Activity{
	/**
	 * Backing list handed to the adapter. It is filled only in GetNearDriver.onPostExecute, so it
	 * stays empty until the request returns.
	 */
	ArrayList<DriverModel> ListNearDrivers = new ArrayList<DriverModel>();
	
	private DriversAdapter adapter;
	private ListView driverList;
	TextView btnDone;
	TextView btnCancle;
	ArrayList<Boolean> check = new ArrayList<Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_drivers);
		initilizeView();
		TextView tvBack=(TextView) findViewById(R.id.tvBackNearDrivers);
		ImageView iv = (ImageView) findViewById(R.id.img_logo_near_drivers);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		tvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		// Done builds RECIVER_IDS from the drivers whose SelectedBox entry at the same index is
		// true. With nothing selected, the activity just finishes without setting a result.
		btnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					
					ArrayList<Integer> ids = new ArrayList<Integer>();
					
					for(int i = 0; i < ListNearDrivers.size(); i++)
					{
						// Relies on SelectedBox having at least as many entries as
						// ListNearDrivers. Any exception here, or while turning ids into integers,
						// lands in the catch below and shows a toast instead of returning.
						if(DriversAdapter.SelectedBox.get(i)==true)
						{
							ids.add(Integer.valueOf(ListNearDrivers.get(i).getId()));
						}
					}
					if(ids.size()!=0 ){
						// Several ids are sorted ascending before joining, so the same selection
						// gives the same string whatever order the boxes were ticked in.
						if (ids.size()>1) {
							Collections.sort(ids);
							// Comma-separated list of the selected driver ids
							String idsText = ids.toString();
							// Strips the brackets from List.toString, so sorted ids [3, 7, 12]
							// become "3, 7, 12" and keep the comma-and-space separators.
							idsText = idsText.substring(1,idsText.length()-1);
							Log.i("Group Ids", idsText);
							
						

						Intent returnIntent = new Intent();
						returnIntent.putExtra("RECIVER_IDS",idsText);
						setResult(Activity.RESULT_OK,returnIntent);
						finish();
						}
						else{
							// A single id is sent bare, e.g. "7", with no separator.
							Intent returnIntent = new Intent();
							returnIntent.putExtra("RECIVER_IDS",ids.get(0).toString());
							setResult(Activity.RESULT_OK,returnIntent);
							finish();
						}
						
					}
					else{
						finish();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "No Drivers Selected", Toast.LENGTH_SHORT).show();
				}
			}
		});


	}



	private void initilizeView() {
		driverList = (ListView) findViewById(R.id.lv_drivers);
		btnDone = (TextView)findViewById(R.id.txtDone);
		btnCancle = (TextView)findViewById(R.id.txtCancle);
		adapter = new DriversAdapter(this, ListNearDrivers);
		driverList.setAdapter(adapter);
		// The request starts only when a network is connected or connecting. Otherwise the list
		// stays empty and only the dialog is shown.
		if(isOnline())
			new GetNearDriver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			showInternetDialogue();
	}
	
	/**
	 * A network that is still connecting counts as online here.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	/**
	 * The dialog's button only closes it, and nothing retries the request. Failures while building
	 * or showing the dialog are swallowed.
	 */
	public void showInternetDialogue(){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Internet not available")
			.setMessage("Please check your internet connection.")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}catch(Exception e){}
	}
	/**
	 * onPreExecute shows a non-cancelable progress dialog and reads GPS and preferences on the UI
	 * thread. doInBackground posts the form and parses the reply. onPostExecute appends the
	 * drivers and refreshes the adapter.
	 */
	public class GetNearDriver extends AsyncTask<String, Void, JSONObject>
	 {
		 HttpPost _post = new HttpPost(Data.URL_SERVER + "webservices/near_by_drivers.php");
		 HttpClient _clinet = new DefaultHttpClient();
		 ProgressDialog _pDialog;
		 private ServiceGpsTracker _gps;
		 SharedPreferences _sp;
		 
		 @Override
		 protected void onPreExecute() {
		  super.onPreExecute();
		 
		  _pDialog = new ProgressDialog(NearDriversActivity.this);
		  _gps = new ServiceGpsTracker(NearDriversActivity.this.getApplicationContext());
		  _sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		  
		  
		  _pDialog.setMessage("Loading...");
		  _pDialog.setCancelable(false);
		  _pDialog.show();
		  
		 }
		 
		 @Override
		 protected JSONObject doInBackground(String... params) {

		  JSONObject jsonobject = null;
		  ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		  // The position comes from the ServiceGpsTracker created in onPreExecute, and whatever
		  // values it holds at this moment are sent as they are.
		  double _lat = _gps.getLatitude(); double _lng = _gps.getLongitude();
		  
		  String DriverEmail= _sp.getString("driver_email", "");
		  list.add(new BasicNameValuePair("txtb_email", DriverEmail));
		  list.add(new BasicNameValuePair("origins", String.valueOf(_lat)));
		  list.add(new BasicNameValuePair("origine", String.valueOf(_lng)));
		  // origins carries the latitude and origine the longitude; circle is always the fixed
		  // string 10.
		  list.add(new BasicNameValuePair("circle", "10"));
		  
		  try {
		   _post.setEntity(new UrlEncodedFormEntity(list));
		  } catch (UnsupportedEncodingException e) {
		   e.printStackTrace();
		  }
		  HttpResponse response = null;
		  try {
		   response = _clinet.execute(_post);
		  } catch (ClientProtocolException e) {
		   e.printStackTrace();
		  } catch (IOException e) {
		   e.printStackTrace();
		  }
		  try {
		   // If execute failed, response is still null and this line throws. The outer catch then
		   // returns null, which onPostExecute handles the same way as having no connection.
		   int status_code = response.getStatusLine().getStatusCode();
		   // Non-200 replies skip parsing and return null. A body that is not valid JSON also
		   // leaves jsonobject null.
		   if (status_code == 200) {
		    HttpEntity entity = response.getEntity();
		    String data = null;
		    try {
		     data = EntityUtils.toString(entity);
		    } catch (ParseException e) {
		     e.printStackTrace();
		    } catch (IOException e) {
		     e.printStackTrace();
		    }
		    try {
		     jsonobject = new JSONObject(data);
		    } catch (JSONException e) {
		     e.printStackTrace();
		    }
		   }
		   return jsonobject;
		  } catch (Exception e) {
		   return null;
		  }
		 }
		 
		 @Override
		 protected void onPostExecute(JSONObject result) {
		  // The dialog is dismissed before anything else, so it closes on both success and
		  // failure.
		  if (_pDialog.isShowing()) {
		   _pDialog.dismiss();
		  }
		  if (result != null) {
		   Log.i("Near Drivers", result.toString());
		   try {
			   JSONArray allDrivers;
			   
			   
			   // Each entry needs all six txtb_ keys. A missing key throws and stops the loop, but
			   // the drivers already added are kept and the adapter is still refreshed.
			   allDrivers = result.getJSONArray("all_drivers");
			  
			   String id, email, name, lat0, lng0, img;
		    for (int i = 0; i < allDrivers.length();i++)
		    {
		    
		    	id = allDrivers.getJSONObject(i).getString("txtb_id");
		    	email = allDrivers.getJSONObject(i).getString("txtb_email");
		    	name  = allDrivers.getJSONObject(i).getString("txtb_name");
		    	lat0  = allDrivers.getJSONObject(i).getString("txtb_latit");
		    	lng0  = allDrivers.getJSONObject(i).getString("txtb_longi");
		    	img   = allDrivers.getJSONObject(i).getString("txtb_image");
		    	
		    	// New drivers start unselected, and the matching false added to SelectedBox keeps
		    	// both lists the same length.
		    	ListNearDrivers.add(new DriverModel(id, email, name, lat0, lng0, img, false));
		    	DriversAdapter.SelectedBox.add(false);
		    }
		   } catch (JSONException e) {
		    e.printStackTrace();
		   }
		   adapter.notifyDataSetChanged();
		  }	 else {
			   // A null result, from a failed request, a non-200 status or bad JSON, shows the
			   // same dialog as being offline.
			   showInternetDialogue();
		   }
	}
	} 
}
