/*
 * Constructing an instance starts a background POST to the server's cancel-end-boarding endpoint.
 * The request sends the passenger email, driver email and reference id that are stored in the
 * default shared preferences. A loader dialog is shown before the request and dismissed after it
 * finishes. The JSON response is parsed and then ignored.
 */
package com.obvenor.cabstartup.driverd;

import com.ixtenia.driver.utils.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixtenia.driver.utils.Dialogs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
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

public class CancelEndBordingDriver {

	Context mContext;
	
	Dialogs dialogs;
	
	SharedPreferences _sp;
	
	/**
	 * The constructor does the work. It stores the context, builds the dialog helper and
	 * immediately runs the task on the thread-pool executor, so separate instances can run at the
	 * same time; the empty string argument is never read.
	 */
	CancelEndBordingDriver(Context con)
	{
		
		mContext=con;
		dialogs=new Dialogs(mContext);
		
		
	    new LongOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
		
	}
	
	   
	
	private class LongOperation extends AsyncTask<String, Void, JSONObject> {
		
		@Override
		protected void onPreExecute() {
			dialogs.showLoader();
		}

		@Override
		protected JSONObject doInBackground(String... prms) {
			
			
			// Each of the three values falls back to the default "" when its preference key is
			// missing, so the request is still sent, with blank fields.
			_sp=PreferenceManager.getDefaultSharedPreferences(mContext);
			 
			HttpClient httpClient=new DefaultHttpClient();
			HttpPost  post=new HttpPost(Data.URL_SERVER + "webservices/cancel_end_boarding_by_driver.php?");
			JSONObject json=null;
			
			List<NameValuePair> nameValuePair=new ArrayList<NameValuePair>();
			 
			 nameValuePair.add(new BasicNameValuePair("txtb_pid",""+_sp.getString("passenger_email","")));
			 nameValuePair.add(new BasicNameValuePair("txtb_did",""+_sp.getString("driver_email","")));
			 nameValuePair.add(new BasicNameValuePair("refference_id",""+_sp.getString("refference_id","")));
			
		    
		     
		     // If the form cannot be encoded, the exception is only printed and execution still
		     // goes on to execute the request.
		     try {
				post.setEntity(new UrlEncodedFormEntity(nameValuePair));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			
             // A protocol, I/O or JSON failure is printed and leaves json as null, and that null
             // is what the task returns.
             try 
             {
				HttpResponse response=httpClient.execute(post);
				String  jsonResult=EntityUtils.toString(response.getEntity());
				Log.i("Response",jsonResult);
				json=new JSONObject(jsonResult);
				
		
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
				return json;
			
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			
			// The result is not inspected here; the only effect is closing the loader if it is
			// still open.
			if(dialogs.isShowing())
				
			dialogs.dialogDismiss();
			
		}

		
		
		
	}

}
