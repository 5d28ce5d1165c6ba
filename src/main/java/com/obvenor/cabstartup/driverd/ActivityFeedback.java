/*
 * Shows the end-of-trip feedback screen for the driver. It marks the journey as finished in the
 * default shared preferences, loads the passenger's name and photo with a Volley POST, and lets
 * the driver either rate and comment or skip. Submitting checks the rating and the comment, then a
 * background AsyncTask posts them as a form to the feedback endpoint, together with the reference
 * id and both emails. The comment and rating pass from the views to the task through the
 * strComment and ratings fields. A successful submit and a skip both open ActivityIxteNiaDriver
 * and finish this screen.
 */
package com.obvenor.cabstartup.driverd;

import com.ixtenia.driver.utils.Data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixtenia.driver.otherclasses.Singleton;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.CircularImageView;
import com.ixtenia.driver.widgets.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedback extends Activity {

	private CircularImageView pImage;
	private TextView pName;
	private RatingBar rbRating;
	private EditText mComment;
	/**
	 * Star count read from the rating bar in sendFeedback and sent by the task as text; for
	 * example, 3.5 stars becomes "3.5".
	 */
	float ratings = 0;
	private Button submit, skip;
	private HttpClient _clinet;
	/**
	 * Built once in onCreate and reused by every feedback task; each run replaces its form entity
	 * before executing.
	 */
	private HttpPost _post;
	SharedPreferences _sp;
	SharedPreferences.Editor _ed;
	ProgressDialog _pDialogue;
	Dialogs loader;
	private ImageView back;
	private FontTextView title;
	/**
	 * Comment text captured in sendFeedback just before the task starts, so the task posts what
	 * was typed at submit time.
	 */
	String strComment ="";
	private TextView paidAmmount;
	String ammount;
	
	ImageLoader imgLoader;
	String imgUrl = "";
	Bitmap bitmap;
	String name = "", address = "";
	JSONObject passengerInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		Intent intent = getIntent();
		if (intent!=null && intent.getExtras()!=null) {
			Utils.print("Feedback ammount: "+getIntent().getExtras().getString("paidAmmount"));
			// Read before initializeViews, which appends this amount to the paid-amount label.
			ammount = getIntent().getExtras().getString("paidAmmount");
		}
		
		
		// Preferences must exist before getPassengerData is called, because its request parameters
		// read the passenger email from them.
		_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		_ed = _sp.edit();
		
		initializeViews();
		setListeners();
		getPassengerData();
		
		loader = new Dialogs(this);
		_clinet = new DefaultHttpClient();
		_post = new HttpPost(Data.URL_SERVER + "webservices/response_feedback.php");
		
			// Saving State into SharedPrefference 
			_ed.putBoolean("incomming_call", true);
			_ed.putBoolean("account_status", true);
			_ed.putBoolean("journey_running", false);
			// These flags mark the trip as over: journey_running is cleared and account_status is
			// set true again. commit writes them synchronously.
			_ed.commit();
		
		passengerInfo = new JSONObject();
		passengerInfo = Singleton.getInstance().getJsonDriverDetails();
		Log.i("passenger info", ""+passengerInfo);
		// passengerInfo may be null or may lack start_address, and the exception is only logged.
		// Because the reads run in order, imgUrl and name keep their values when only the address
		// read fails.
		try {
			imgUrl = _sp.getString("fbid_singleton", "");
			name = _sp.getString("name_singleton", "");
			address = passengerInfo.getString("start_address");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Back navigation is disabled on this screen
	@Override
	public void onBackPressed() {
	}
	
	// Set Listeners
	private void setListeners() {
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkipFeedback();		
			}
		});
		
	}

	// initialize Views
	private void initializeViews() {
		pImage = (CircularImageView) findViewById(R.id.img_pasanger_pic);
		pName = (TextView) findViewById(R.id.txt_passenger_name);
		title = (FontTextView) findViewById(R.id.heading);
		back = (ImageView) findViewById(R.id.back);
		back.setVisibility(View.GONE);
		mComment = (EditText) findViewById(R.id.et_comment);
		rbRating = (RatingBar) findViewById(R.id.rtbPassengerRating);
		submit = (Button) findViewById(R.id.btn_send);
		skip = (Button) findViewById(R.id.btn_skip);
		paidAmmount = (TextView) findViewById(R.id.feedback_pAmount_tv);
		paidAmmount.setText(getString(R.string.feedback_pAmount)+"  "+ammount);
		title.setText(getString(R.string.title_feedback_activity));
	}


	// get and set data for Passenger
	
	public void getPassengerData(){
			final Dialogs dialogLoader = new Dialogs(this);
			// POSTs the passenger email and expects a JSON object with fbid (an image URL) and
			// txtb_name. The dialog is dismissed on success, on a parse failure and on a network
			// error alike.
			StringRequest req = new StringRequest(Request.Method.POST, Utils.GET_PASSENGER_URL,new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				try {
					JSONObject passengerInfo = new JSONObject(response);
					String image = passengerInfo.getString("fbid");
					String name = passengerInfo.getString("txtb_name");
					
				// loading image
					if (image != null && !image.isEmpty() && image != "") {
						Picasso.with(ActivityFeedback.this)
						.load(image)
						.resize(200,200)
						.placeholder(R.drawable.avatar_user)
						.centerCrop()
						.into(pImage);}
					
				pName.setText(name);
				}catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ActivityFeedback.this, e.toString(), Toast.LENGTH_LONG).show();
					}
				if (dialogLoader!=null && dialogLoader.isShowing())
					dialogLoader.dialogDismiss();
				}
			
			}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialogLoader!=null && dialogLoader.isShowing())
					dialogLoader.dialogDismiss();
				Toast.makeText(ActivityFeedback.this, getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
				}
			}) {
			// Post params to be sent to the server
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> param = new HashMap<String, String>();
				try {
					// Falls back to an empty id when no passenger email was stored.
					param.put("txtb_pid", _sp.getString("passenger_email", ""));
				} catch (NullPointerException e) {
					if (dialogLoader!=null && dialogLoader.isShowing())
						dialogLoader.dialogDismiss();
					e.printStackTrace();
					Toast.makeText(ActivityFeedback.this, getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
				}

				return param;
			}
			};
			// The loader shows before queueing. Clearing the shared queue's cache next makes the
			// passenger data come from the server rather than from a stored response.
			dialogLoader.showLoader();
			((App)getApplication()).getRequestQueue().getCache().clear();
			((App)getApplication()).getRequestQueue().add(req);
		}
	
	
	
	// Send Feedback with Response to server
	public void sendFeedback() {
		
		strComment = mComment.getText().toString();
		ratings = rbRating.getRating();
		
		// Checks run in order: no stars shows a toast, an empty comment flags the field, and only
		// then is connectivity tested. So a comment is mandatory.
		if (ratings <= 0) {
			Toast.makeText(ActivityFeedback.this, "Please! give some rating",
					Toast.LENGTH_LONG).show();
		} else if (strComment.length()<=0) {
			mComment.setError(getString(R.string.error_field_must_not_be_empty));
		} else if (isOnline()) {
			feedback _feedback = new feedback();
			// The thread-pool executor lets the task run alongside other AsyncTasks instead of
			// waiting in the serial queue; the empty string argument is never read.
			_feedback.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,""	);
		} else {
			showInternetDialogue();
		}
	}

	public void SkipFeedback() {
			// Skipping sends nothing and goes straight to the main driver screen; finish removes
			// this screen from the back stack.
			startActivity(new Intent(getApplicationContext(), ActivityIxteNiaDriver.class));
			finish();
		
	}
	
	/**
	 * @category method to check network connectivity
	 * @return whether Internet is Available or not
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Counts a network that is still connecting as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * @category method to show Alert Dialogue for internet problem
	 */
	public void showInternetDialogue() {		
		// The OK button only closes the dialog, so the driver stays here and can submit again.
		new AlertDialog.Builder(ActivityFeedback.this)
				.setTitle("Internet not available")
				.setMessage("Please check your internet connection.")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
							}
						}).show();
	}

	/**
	 * @category Async Task to send the feedback
	 * 
	 */
	public class feedback extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loader!= null && !loader.isShowing())
			loader.showLoader();
		}

		@Override
		protected JSONObject doInBackground(final String... params) {
			HttpResponse response = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Each value is read from preferences at send time, and absent keys are sent as empty
			// strings. txtb_issuccessfull and txtb_ratedby are fixed to y and d.
			nameValuePairs.add(new BasicNameValuePair("refference_id", ""+ _sp.getString("refference_id", "")));
			nameValuePairs.add(new BasicNameValuePair("txtb_pid", ""+ _sp.getString("passenger_email", "")));
			nameValuePairs.add(new BasicNameValuePair("txtb_did", ""+ _sp.getString("driver_email", "")));
			nameValuePairs.add(new BasicNameValuePair("txtb_comments", ""+ strComment));
			nameValuePairs.add(new BasicNameValuePair("txtb_stars", "" + String.valueOf(ratings)));
			nameValuePairs.add(new BasicNameValuePair("txtb_issuccessfull", "y"));
			nameValuePairs.add(new BasicNameValuePair("txtb_ratedby", "d"));
			
			try {
				_post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				 response = _clinet.execute(_post);
				int statusCode = response.getStatusLine().getStatusCode();
				// Only a 200 response is parsed. Any other status, or a body that fails to parse,
				// returns null.
				if (statusCode == 200) {
					HttpEntity e = response.getEntity();
					String data = EntityUtils.toString(e);
					JSONObject driver = new JSONObject(data);
					return driver;
					}
			} catch (Exception e) {
				if (loader!=null && loader.isShowing())
				loader.dialogDismiss();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (loader!=null && loader.isShowing())
			loader.dialogDismiss();
			String _successMsg = null;
			Log.i("Feedback Responce", ""+result);
			// Null means there was no usable reply: a toast appears and the screen stays, so the
			// driver can retry.
			if (result == null) {
				Toast.makeText(getApplicationContext(), "Check your Internet",Toast.LENGTH_SHORT).show();
			} else {
				try {
					_successMsg = result.getString("Message");
				} catch (JSONException e1) {
					
					e1.printStackTrace();
				}
				// Success is judged by an exact match on the Message text. Either way, the driver
				// is then taken to the main screen.
				if ("FeedBack Added Successfully".equals(_successMsg)) {
					Toast.makeText(getApplicationContext(), "FeedBack Added Successfully",Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), "Error Adding FeedBack",Toast.LENGTH_SHORT).show();
				}
				startActivity(new Intent(getApplicationContext(), ActivityIxteNiaDriver.class));
				finish();
			}
		}
	}
}
