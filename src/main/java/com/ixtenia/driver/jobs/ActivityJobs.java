/*
 * Shows the logged-in driver's advance-booking jobs in a list. onCreate sets the back label to
 * close the screen, loads the default shared preferences, creates the progress dialog and starts
 * GetHistory. GetHistory shows the dialog and posts the stored driver email to the jobs endpoint
 * off the UI thread. It parses a 200 response body as a JSON object and, back on the UI thread,
 * turns each element of its "jobs" array into a JobsRecord. The records are then bound to the
 * ListView through a new JobsListAdapter. Any failure yields a null result, which only dismisses
 * the dialog and shows a toast.
 */
package com.ixtenia.driver.jobs;

import com.ixtenia.driver.utils.Data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenor.cabstartup.driverd.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class ActivityJobs extends Activity {
	
	ProgressDialog _proDialogue;
	
	/**
	 * Assigned in onCreate before the task starts, because doInBackground reads driver_email from
	 * it.
	 */
	SharedPreferences _sp;
	SharedPreferences.Editor _ed;
	
	ListView mListView;
	JobsListAdapter mAdapter;
	
	/**
	 * Replaced with a fresh list on every non-null result, so rows from an earlier load are never
	 * mixed in.
	 */
	List<JobsRecord> recordtList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jobs);
		
		
		mListView = (ListView)findViewById(R.id.lv_jobs);

		TextView tvBack = (TextView)findViewById(R.id.tvBackJobs);
		tvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Must exist before the task runs, since onPreExecute shows it and onPostExecute dismisses
		// it.
		_proDialogue = new ProgressDialog(this);
		// The thread-pool executor lets this request run alongside other AsyncTasks instead of
		// waiting in the default serial queue; the empty string argument is never read.
		new GetHistory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	   
	}
	
	public class GetHistory extends AsyncTask<String, Void, JSONObject>{

		/**
		 * Request and client are built when the task object is constructed on the UI thread, one
		 * pair per task instance.
		 */
		HttpPost _postJobs = new HttpPost(Data.URL_SERVER + "/webservices/advance_booking_jobs.php");
		HttpClient _clinetJobs = new DefaultHttpClient();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			_proDialogue.setMessage("Loading...");
			_proDialogue.setCancelable(false);
			_proDialogue.show();
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonobject = null;
			
			List<NameValuePair> listJobs = new ArrayList<NameValuePair>();
			// With no stored driver_email the field is sent as an empty string.
			listJobs.add(new BasicNameValuePair("txtb_email", ""+_sp.getString("driver_email", "")));
			
			try {
				// If encoding fails, the post has no body but the request below is still sent.
				_postJobs.setEntity(new UrlEncodedFormEntity(listJobs));
			} catch (UnsupportedEncodingException e) {
		
				e.printStackTrace();
			}
			
			HttpResponse response = null;
			// Protocol and I/O errors are only logged; response stays null and the method returns
			// null.
			try {
				response = _clinetJobs.execute(_postJobs);
			} catch (ClientProtocolException e) {
			
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Checking response
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				// Any status other than 200 is treated the same as a network failure: the method
				// returns null.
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
					if (data != null) {
						// The body must be a JSON object; an array or plain text throws
						// JSONException and leaves the result null.
						jsonobject = new JSONObject(data);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			return jsonobject;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			
			// Null stands for every failure in doInBackground, so "No Jobs" is shown for network
			// and parse errors as well as for an empty answer.
			if (result == null) 
			{
				if (_proDialogue.isShowing()) {
					_proDialogue.dismiss();
				}
				Toast.makeText(getApplicationContext(), "No Jobs", Toast.LENGTH_SHORT).show();
			}
			else 
			{
				Log.i("Jobs Responce", result.toString());
				
				recordtList = new ArrayList<>();
				
				try {
					// A missing "jobs" array or a missing key in any element throws and ends the
					// loop, but records already added stay in the list. For example, if element 2
					// lacks travel_time, elements 0 and 1 are still shown.
					JSONArray jaroot = result.getJSONArray("jobs");
					
					for (int i=0; i<jaroot.length(); i++) 
					{
						String status = jaroot.getJSONObject(i).getString("txtb_bstatus");
						String name = jaroot.getJSONObject(i).getString("txtb_name");
						String dateTime = jaroot.getJSONObject(i).getString("txtb_start_datetime");
						String sAddress = jaroot.getJSONObject(i).getString("start_address");
						String eAddress = jaroot.getJSONObject(i).getString("end_address");
						String etsPickUp =  jaroot.getJSONObject(i).getString("travel_time");
						String imgUrl = jaroot.getJSONObject(i).getString("txtb_image");
						
						JobsRecord record = new JobsRecord();
						
						record.setStatus(status);
						record.setName(name);
						record.setDateTime(dateTime);
						record.setsAddress(sAddress);
						record.seteAddress(eAddress);
						record.setEtsPickUp(etsPickUp);
						record.setImgUrl(imgUrl);
						
						recordtList.add(record);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The dialog is dismissed on both branches before the list is bound.
				if (_proDialogue.isShowing()) {
					_proDialogue.dismiss();
				}
				
				// A new adapter is created for each result, using the application context.
				mAdapter = new JobsListAdapter(getApplicationContext(), recordtList);
				mListView.setAdapter(mAdapter);
			}
			
		}
		
	}

}
