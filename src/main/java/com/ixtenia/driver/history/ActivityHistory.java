/*
 * Shows the driver's past journeys in a list. onCreate wires the back controls and starts
 * GetHistory, which posts the email stored under driver_email to the journey history service and
 * parses the JSON reply. Each journey becomes a map of display fields, and the list of maps is
 * handed to CustomListAdapter. Total_trips and Next_page are kept in static fields, so their
 * values are shared across instances and outlive the activity.
 */
package com.ixtenia.driver.history;

import com.ixtenia.driver.utils.Data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenor.cabstartup.driverd.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class ActivityHistory extends Activity {
	SharedPreferences _sp;
	SharedPreferences.Editor _ed;
	ProgressDialog _proDialogue;
	CustomListAdapter mAdapter;
	ListView mListView;
	List<HistoryRecord> recordtList;
	public static String totalTrips;
	public static String nextPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_history);
		TextView tvBack=(TextView) findViewById(R.id.tvBackHistory);
		ImageView iv = (ImageView) findViewById(R.id.img_logo_history);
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
		mListView = (ListView)findViewById(R.id.lv_history);
		_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The dialog is created here, before the task starts, because GetHistory shows and
		// dismisses this same instance.
		_proDialogue = new ProgressDialog(this);

		// The empty-string argument is passed, but doInBackground never reads params.
		new GetHistory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");

	}

	public class GetHistory extends AsyncTask<String, Void, JSONObject> {

		HttpPost _postHistory = new HttpPost(Data.URL_SERVER + "webservices/journey_history.php");
		HttpClient _clinetHistory = new DefaultHttpClient();



		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing the dialog is wrapped so that a failure there does not stop the request.
			try {

				_proDialogue.setMessage("Loading...");
				_proDialogue.setCancelable(false);
				_proDialogue.show();

			} catch (Exception e) {
				
			}

		}

		@Override
		protected JSONObject doInBackground(String... params)
		{
			JSONObject jsonobject = null;
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			// A missing driver_email preference sends an empty email.
			list.add(new BasicNameValuePair("txtb_email", ""+ _sp.getString("driver_email", "")));

			try {
				_postHistory.setEntity(new UrlEncodedFormEntity(list));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpResponse response = null;
			try {
				response = _clinetHistory.execute(_postHistory);
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			// A failed execute leaves response null, and non-200 replies are ignored. Both return
			// null, as does a body that is not valid JSON.
			if (response != null && response.getStatusLine().getStatusCode() == 200)
			{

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
					if (data != null) {
						jsonobject = new JSONObject(data);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return jsonobject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			ArrayList<HashMap<String, String>> param = new ArrayList<HashMap<String, String>>();

			// Network failure, a bad status and unparsable JSON all arrive here as null and are
			// all reported as No History.
			if (result == null) {
				if (_proDialogue.isShowing()) {
					_proDialogue.dismiss();
				}
				Toast.makeText(getApplicationContext(), "No History", Toast.LENGTH_SHORT).show();
			}
			else
			{
				recordtList = new ArrayList<HistoryRecord>();
				try 
				{
					
					 // Total_trips, Next_page and journies must all be present. A missing one
					 // throws into the catch below, which only dismisses the dialog and leaves the
					 // list empty with no message.
					 totalTrips = result.getString("Total_trips");
					 nextPage = result.getString("Next_page");
					JSONArray journies = result.getJSONArray("journies");

					for(int i=0;i<journies.length();i++)
					{
						// These map keys are the names CustomListAdapter reads, such as tripID,
						// paymentType and image. Renaming a key here needs the same change there.
						HashMap<String, String> tempMap = new HashMap<String, String>();

						tempMap.put("startAddress", journies.getJSONObject(i).getString("start_address"));
						tempMap.put("endAddress", journies.getJSONObject(i).getString("end_address"));
						tempMap.put("paymentAmount", journies.getJSONObject(i).getString("paymentAmount"));
						tempMap.put("paymentType", journies.getJSONObject(i).getString("paymentType"));
						tempMap.put("refferenceId", journies.getJSONObject(i).getString("refference_id"));
						tempMap.put("contactNo", journies.getJSONObject(i).getString("txtb_contactno"));
						tempMap.put("email", journies.getJSONObject(i).getString("txtb_email"));
						tempMap.put("id", journies.getJSONObject(i).getString("txtb_id"));						
						tempMap.put("image", journies.getJSONObject(i).getString("txtb_image"));
						tempMap.put("name", journies.getJSONObject(i).getString("txtb_name"));
						tempMap.put("startTime", journies.getJSONObject(i).getString("txtb_starttime"));						
						tempMap.put("endTime", journies.getJSONObject(i).getString("txtb_endtime"));						
						tempMap.put("tripID", journies.getJSONObject(i).getString("tripID"));
						param.add(tempMap);
					}
					
					
					if (_proDialogue.isShowing()) {
						_proDialogue.dismiss();
					}
					
					// An empty journies array shows a No Records toast and sets no adapter.
					if(param.size()!=0)
					{
						mAdapter = new CustomListAdapter(ActivityHistory.this, param);
						mListView.setAdapter(mAdapter);
					}else{
						Toast.makeText(getApplicationContext(), "No Records", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (_proDialogue.isShowing()) {
						_proDialogue.dismiss();
					}
				}

			}

		}
	}
	
	public void back(View v){
		this.finish();
	}
}
