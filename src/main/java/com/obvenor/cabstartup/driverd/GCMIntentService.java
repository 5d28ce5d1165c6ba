/*
 * Receives cloud push messages for the driver app and turns each one into local state, screens,
 * broadcasts or notifications. onMessage reads the "Message" extra and, only while the stored
 * login flag is true, picks one branch by comparing it with known texts. Some branches only write
 * flags to the default shared preferences, some start an activity, and others post a notification
 * that opens a screen when tapped. Booking and chat messages carry just an id, so an AsyncTask
 * posts that id to a web service and finishes the work on the UI thread. The preferences editor
 * set in onMessage is shared with those tasks and helpers.
 */
package com.obvenor.cabstartup.driverd;

import com.ixtenia.driver.utils.Contants;
import com.ixtenia.driver.utils.Data;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.ixtenia.driver.chat.ChatActivity1;
import com.ixtenia.driver.otherclasses.Singleton;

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

public class GCMIntentService extends GCMBaseIntentService{

	/**
	 * Both are reassigned at the start of every onMessage call. createNotForPayment and
	 * ReciveChat.onPostExecute read them, so they rely on onMessage having run first.
	 */
	SharedPreferences _sp;
	SharedPreferences.Editor _ed;
	 		
	private Context  mContext;
	
	 /**
	  * Action of the broadcast sent when a chat message arrives for the conversation that is open.
	  * Receivers must register for this exact string.
	  */
	 public static final String CHAT_UPDATE = 
	            "com.ixtenia.driverd.GCMIntentService.action.CHAT_UPDATE";
	 
	 /**
	  * Holds the chat alert player from start() until its completion listener stops it, releases
	  * it and sets the field back to null.
	  */
	 MediaPlayer mPlayer;
	 String rId;
	 boolean chatSingle = true;
	 
	
/**
 * Passes the sender id string to GCMBaseIntentService, which uses it for registration.
 */
public GCMIntentService()
{
	 super("YOUR_GCM_SENDER_ID");
}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			String message = intent.getExtras().getString("Message"); 
		}
				
		// Logs the "Message", "data" and "status" extras in one line. Any of them may print as
		// null when the sender left it out.
		Log.i("message notification", intent.getExtras().getString("Message")+" : "+intent.getExtras().getString("data")+" : "+intent.getExtras().getString("status"));


		// Preferences are read again for each message, so values other screens wrote since the
		// last push are seen here.
		_sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		_ed=_sp.edit();

		// check if user is currently Logged in 
		if(_sp.getBoolean("login_status", false))
		{
			// Branches are tried in order, matching the "Message" extra exactly and with case. The
			// two trip-start texts and the payment text are the exceptions and ignore case, so
			// "passenger boarding" matches, while "chat" does not reach the Chat branch.
			if (intent.getExtras().getString("Message").compareTo("Passenger Calling")==0)
			{
				// The flag defaults to true and is set to false below. A second "Passenger
				// Calling" is then ignored until some other code sets it back to true, so a driver
				// gets only one calling screen at a time.
				if(_sp.getBoolean("incomming_call", true))
				{
					String email= intent.getExtras().getString("txtb_email");
					String rid= intent.getExtras().getString("refference_id");
					String callType= intent.getExtras().getString("Call_Type");

					Log.i("calling data:", email+", "+rid+", "+callType);

					// The passenger email and reference id are saved so later screens can read
					// them after the calling screen has been closed.
					_ed.putString("passenger_email", email );
					_ed.putString("refference_id", rid );
					_ed.putBoolean("incomming_call", false);
					_ed.commit();

					// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
					// service context, not from an activity.
					Intent int4= new Intent(getApplicationContext(), ActivityCallingDriver.class);
					int4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
					int4.putExtra("email", email );
					int4.putExtra("ref_id", rid);
					int4.putExtra("Call_Type", callType);
					startActivity(int4);
				}
			}
			else if(intent.getExtras().getString("Message").equals("Account Status"))
			{
				// The "" + prefix turns a missing status into the text "null" instead of storing a
				// null.
				_ed.putString("AccountStatus", ""+intent.getExtras().getString("status"));
				_ed.commit();
				
				// Screens that registered for this action string get the new status at once. The
				// value saved above serves screens that start later.
				Intent intent_status=new Intent("ACCOUNT_STATUS_CHECK_ACTION");
				intent_status.putExtra("account_status_value", ""+intent.getExtras().getString("status"));
				sendBroadcast(intent_status);
			}
			else if (intent.getExtras().getString("Message").compareTo("Accept Response Received Successfully")==0)
			{

				// The accept response marks the call as accepted and turns on both resume-trip
				// checks. It also clears the account_status flag.
				_ed.putBoolean("call_accepted", true);
				_ed.putBoolean("receive_call", true);
				_ed.putBoolean("resume_last_trip_boarding_check", true);
				_ed.putBoolean("resume_last_trip_end_of_ride_check", true);
				_ed.putBoolean("account_status", false);
				
				_ed.commit();
			}
			else if (intent.getExtras().getString("Message").compareTo("Response Received Successfully")==0)
			{

				_ed.putBoolean("receive_call", true);
				_ed.putBoolean("resume_last_trip_boarding_check", true);
				_ed.putBoolean("resume_last_trip_end_of_ride_check", true);
				
				_ed.commit();

				// CLEAR_TASK together with NEW_TASK removes the existing task before the boarding
				// screen opens, so back does not return to the calling screens.
				Intent int_ad = new Intent(getApplicationContext(), ActivityBoardPassenger.class);
				int_ad.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				int_ad.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(int_ad);

				// reset account status
				_ed.putBoolean("account_status", false);
				// A second commit is needed because account_status is written after the first
				// commit.
				_ed.commit();

			}
			else if (intent.getExtras().getString("Message").compareToIgnoreCase("Passenger Start Trip")==0 || intent.getExtras().getString("Message").compareToIgnoreCase("Passenger Boarding")==0)
			{

				// activityBoardPassStatus is a static flag on that screen. A notification is
				// posted only while it is false.
				if(!ActivityBoardPassenger.activityBoardPassStatus)
					createNotification(getString(R.string.app_name),  intent.getExtras().getString("Message"), Contants.NOTI_ID_PASS_START_TRIP);

				// These flags are set whatever the notification check decided, so the boarding
				// screen can pick them up when it next reads preferences.
				_ed.putBoolean("passenger_boarding", true);
				_ed.putBoolean("journey_running", true);
				
				_ed.commit();

			}
			else if (intent.getExtras().getString("Message").compareTo("Passenger Boarding Cancelled")==0)
			{
				_ed.putBoolean("passenger_boarding_cancelled", true); 
				_ed.commit();
			}
			else if (intent.getExtras().getString("Message").compareTo("Passenger End Ride")==0)
			{
								
				if(!ActivityBoardPassenger.activityBoardPassStatus) // check if board passenger is not currently running
					createNotification(getString(R.string.app_name),  intent.getExtras().getString("Message"), Contants.NOTI_ID_PASS_END_RIDE);
				
				// Set even when no notification was posted, so the end of the ride is not lost.
				_ed.putBoolean("passenger_end_ride", true);
				_ed.commit();

			}
			else if (intent.getExtras().getString("Message").compareTo("Advance_Booking_Call")==0)
			{
				// Only the reference id comes in the push. The booking details are fetched on the
				// thread pool, with the reference id as params[0] and the call type as params[1].
				String reco_id = intent.getExtras().getString("refference_id");
				
				// get details of booking based on reco_id
				
				new getAdvanceBookingDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						reco_id, intent.getExtras().getString("Call_Type"));

			} else if (intent.getExtras().getString("Message").compareTo("Chat")==0) {
				String chatType = intent.getExtras().getString("Type");
				String chat_id = intent.getExtras().getString("chat_id");
				
				// The push carries only the chat id. The message itself is fetched by ReciveChat.
				new ReciveChat().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, chat_id);

			}
			else if(intent.getExtras().getString("Message").compareToIgnoreCase("Passenger payment done")==0)
			{
				intent.getExtras().getString("trans_id");
				
				// The transaction id is committed before createNotForPayment runs, because that
				// method reads it back from preferences.
				_ed.putString("trans_id", intent.getExtras().getString("trans_id"));
				_ed.putBoolean("passenger_payment", true);
				
				_ed.commit();
				
				if(!ActivityBoardPassenger.activityBoardPassStatus) // check if ActivityBoardPassenger is currently running
					createNotForPayment(getString(R.string.app_name),  intent.getExtras().getString("Message"));
				
			
			}
			else if(intent.getExtras().getString("Message").compareTo("Cabstartup Message")==0) // From Admin
			{
				// An admin message posts a notification showing the "data" extra. It is read with
				// get() and joined to "", so a value that is not a String is still shown as text.
				NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder builder;


				Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chat_alert_sound);

				builder = new NotificationCompat.Builder(getApplicationContext())
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(getString(R.string.app_name))
						.setContentText("" + intent.getExtras().get("data"))
						.setSound(soundUri).setAutoCancel(true);

				Intent targetIntent = new Intent(getApplicationContext(),
						AdminNotification.class);
				targetIntent.putExtra("title", "Cab Startup Admin");
				targetIntent.putExtra("msg", "" + intent.getExtras().get("data"));


				// With FLAG_UPDATE_CURRENT, an existing pending intent for the same target class
				// and request code keeps its identity, but its extras are replaced by these.
				PendingIntent contentIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, targetIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				builder.setContentIntent(contentIntent);
				nManager.notify(Contants.NOTI_ID_ADMIN, builder.build());

				
			
			}
			else if(intent.getExtras().getString("Message").compareTo("Account verification Status")==0)
			{
				// The notification text shows the raw status. The screen opened by tapping it gets
				// one of two string resources instead.
				NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder builder;


				Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chat_alert_sound);

				builder = new NotificationCompat.Builder(getApplicationContext())
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentTitle(getString(R.string.app_name))
						.setContentText("" + intent.getExtras().getString("status"))
						.setSound(soundUri).setAutoCancel(true);

				Intent targetIntent = new Intent(getApplicationContext(),
						AdminNotification.class);
				targetIntent.putExtra("title", "Cab Startup Admin");
				// Only a status that is exactly "verified" picks the verified text. Every other
				// value, differing case included, gets the unverified text.
				if(intent.getExtras().getString("status").compareTo("verified")==0)
					targetIntent.putExtra("msg", "" + getString(R.string.account_verified));
				else
					targetIntent.putExtra("msg", "" + getString(R.string.account_unverified));
				
				// This request code is different from the 0 used by the admin notification, so the
				// two pending intents for AdminNotification do not overwrite each other's extras.
				PendingIntent contentIntent = PendingIntent.getActivity(
						getApplicationContext(), 2489, targetIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				builder.setContentIntent(contentIntent);
				nManager.notify(Contants.NOTI_ID_ACCOUNT_VERIFY, builder.build());
				
			}

		}		
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {

	}

	/**
	 * Stores the registration id in the singleton so other code can send it to the server. The ""
	 * + prefix turns a null id into "null".
	 */
	@Override
	protected void onRegistered(Context ctx, String RegId) {

		Log.i("GCMBaseIntentService", "Device registered");
		Singleton.getInstance().setRegId(""+RegId);
				
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	public void onError(Context context, String errorId) {
		
		
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// Keeps the base class's retry decision unchanged.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * The title argument travels only as an extra. The visible title is always the app name. The
	 * id keeps each event's notification separate, and a later post with the same id replaces the
	 * earlier one.
	 */
	private void createNotification(String title, String msgText, int id) {
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder;

		
		Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chat_alert_sound);

		builder = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_name))
				.setContentText("" + msgText)
				.setSound(soundUri)
				.setAutoCancel(true);

		
		Intent targetIntent = new Intent(getApplicationContext(),
				ActivityBoardPassenger.class);
		targetIntent.putExtra("title", title);
		targetIntent.putExtra("msg", ""+msgText);

		// Request code 0 with FLAG_UPDATE_CURRENT means a pending boarding-screen intent already
		// shown has its title and message extras replaced by the newest ones.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, targetIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(contentIntent);
		nManager.notify(id, builder.build());
	}
	
	/**
	 * A service has no activity window, so the dialog's window type is set to a system alert
	 * before show(). Without that, show() has no window to attach to.
	 */
	public void showAlertDialog(String title, String msg)
	{
		final AlertDialog d =new AlertDialog.Builder(this)
		.setTitle(title).setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); 
		d.show();
	}
	
	/**
	 * Fetches an advance booking by reference id and opens the advance calling screen with it.
	 * onPreExecute builds the request on the UI thread, doInBackground posts it and parses the
	 * JSON reply, and onPostExecute acts on the result there.
	 */
	public class getAdvanceBookingDetails extends AsyncTask<String, Void, JSONObject> {

		private HttpClient _clinetBookingDetail;
		private HttpPost _postBookingDetailRequest;
		private String _refId, _callType;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_clinetBookingDetail = new DefaultHttpClient();
			_postBookingDetailRequest = new HttpPost(Data.URL_SERVER + "webservices/get_advance_booking_details.php"); 
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Kept in fields because onPostExecute receives only the JSON result and needs both
			// values for the screen it starts.
			_refId = params[0];
			_callType = params[1];

			ArrayList<NameValuePair> _nameValuePairs = new ArrayList<NameValuePair>();
			_nameValuePairs.add(new BasicNameValuePair("refference_id", params[0])); // refference_id of booking

			try {
				// If encoding fails, the request is sent without a body.
				_postBookingDetailRequest.setEntity(new UrlEncodedFormEntity(_nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			HttpResponse _response = null;

			try {
				_response = _clinetBookingDetail.execute(_postBookingDetailRequest);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// If execute threw, _response is still null, and the NullPointerException here is
				// caught below, giving a null result. A status other than 200 also gives null.
				if (_response.getStatusLine().getStatusCode() == 200) {
					HttpEntity _entity = _response.getEntity();

					String _responseString = null;
					try {
						_responseString = EntityUtils.toString(_entity);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					JSONObject _json = null;

					try {
						// If the body is not valid JSON, _json stays null. So null covers network
						// failure, a non-200 status and bad JSON alike.
						_json = new JSONObject(_responseString);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					return _json;
				}
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// Every failure shows the same internet toast and starts no screen.
			if (result == null) {
				Toast.makeText(
						getApplicationContext(),
						"Check your internet",
						Toast.LENGTH_SHORT).show();
			} else { 
				Log.i("Booking Details", ""+result);
				String start_address = null, end_address = null, travel_time = null, road_distance = null, txtb_name = null, txtb_email = null, fbid= null;
				// A missing key throws and skips the reads after it, but the flow goes on, because
				// the whole object is handed on below.
				try {
					road_distance= result.getString("road_distance");
					start_address = result.getString("start_address");
					end_address = result.getString("end_address");
					travel_time = result.getString("travel_time");
					txtb_name = result.getString("txtb_name");
					txtb_email = result.getString("txtb_email");
					fbid = result.getString("fbid");
				} catch (JSONException e) {
					e.printStackTrace();
				}  

				// The full JSON goes through the singleton rather than as extras, so the advance
				// calling screen must read it from there.
				Singleton.getInstance().setJsonAdvanceBookingDetails(result);

				Intent int_adv = new Intent(getApplicationContext(), ActivityAdvanceCallingDriver.class);
				int_adv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				int_adv.putExtra("refference_id", _refId);
				int_adv.putExtra("Call_Type", _callType);
				startActivity(int_adv);
				
			}
		}
	}

	
	/**
	 * Same post-and-parse pattern as getAdvanceBookingDetails, sent to the normal booking
	 * endpoint. The result is shown in a dialog instead of opening a screen.
	 */
	public class getBookingDetails extends AsyncTask<String, Void, JSONObject> {

		private HttpClient _clinetBookingDetail;
		private HttpPost _postBookingDetailRequest;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_clinetBookingDetail = new DefaultHttpClient();
			_postBookingDetailRequest = new HttpPost(Data.URL_SERVER + "webservices/get_normal_booking_details.php"); 
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			ArrayList<NameValuePair> _nameValuePairs = new ArrayList<NameValuePair>();
			_nameValuePairs.add(new BasicNameValuePair("refference_id", params[0])); // refference_id of booking

			try {
				_postBookingDetailRequest.setEntity(new UrlEncodedFormEntity(_nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			HttpResponse _response = null;

			try {
				_response = _clinetBookingDetail.execute(_postBookingDetailRequest);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (_response.getStatusLine().getStatusCode() == 200) {
					HttpEntity _entity = _response.getEntity();

					String _responseString = null;
					try {
						_responseString = EntityUtils.toString(_entity);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					JSONObject _json = null;

					try {
						_json = new JSONObject(_responseString);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					return _json;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (result == null) {
				Toast.makeText(
						getApplicationContext(),
						"Check your internet",
						Toast.LENGTH_SHORT).show();
			} else { 
				Log.i("Booking Details", ""+result);
				String start_address = null, end_address = null, travel_time = null, road_distance= null, txtb_name = null, txtb_email = null, fbid= null;
				try {
					road_distance= result.getString("road_distance");
					start_address = result.getString("start_address");
					end_address = result.getString("end_address");
					travel_time = result.getString("travel_time");
					txtb_name = result.getString("txtb_name");
					txtb_email = result.getString("txtb_email");
					fbid = result.getString("fbid");
				} catch (JSONException e) {
					e.printStackTrace();
				}  

				// Fields that failed to parse appear as "null". For example, a reply without
				// travel_time ends with "Travel Time: null".
				String message = "Passenger Name: "+txtb_name+"\nPassenger E-mail: "+txtb_email+"\nStart Address: "+start_address+"\nEnd Address: "+end_address+"\nRoad Distance: "+road_distance+"\nTravel Time: "+travel_time;
				
				showAlertDialog("Advance Booking Alert!", message);
				
			}
		}
	}
	
	/**
	 * Fetches one chat message by chat id. It either hands the message to the open chat screen or
	 * posts a notification that opens the chat.
	 */
	private class ReciveChat extends AsyncTask<String, String, JSONObject> {
		private HttpPost _post;
		/**
		 * These are instance fields, and an AsyncTask instance can be executed only once, so the
		 * list never holds more than the one chat_id pair.
		 */
		private HttpClient _clinet = new DefaultHttpClient();
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			_post = new HttpPost(Data.URL_SERVER + "webservices/get_chat.php");
		}

		
		@Override
		protected JSONObject doInBackground(String... args) {

			// The "" + prefix sends "null" when no chat id came in the push.
			nameValuePairs.add(new BasicNameValuePair("chat_id", ""+args[0]));

			Log.i("chat_id",""+args[0]);
			
			
			try {
				_post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			HttpResponse _response = null;

			try {
				_response = _clinet.execute(_post);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (_response.getStatusLine().getStatusCode() == 200) {
					HttpEntity _entity = _response.getEntity();

					String _responseString = null;
					try {
						_responseString = EntityUtils.toString(_entity);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					JSONObject _json = null;

					try {
						_json = new JSONObject(_responseString);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					return _json;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			
			// All stay null unless parsing succeeds. The sender and message checks below depend on
			// that.
			String sender = null ,message = null, type = null, time = null, imgUrl = null ,reciversIds = null,UserType = null;
			
			if (json != null) {
				try {												
					
					Log.i("Recived Message",""+json);

					sender = json.getString("txtb_name");
					message = json.getString("txtb_msg");
					UserType = json.getString("user_type");
					
					
					// Only the exact value "p" maps to Passenger. Any other value, an empty one
					// included, becomes Driver.
					if(UserType.equals("p")){
						UserType = "Passenger";
					}else  UserType = "Driver" ;
						
					
					time = json.getString("txtb_time");
					type = json.getString("chat_type");
					imgUrl = ""+ json.getString("txtb_image");
					reciversIds = json.getString("txtb_rid");
					
					// _ed is the editor set by the onMessage call that started this task. It
					// stores the latest message so the chat screen can read it.
					_ed.putString("sender", sender) ;
					_ed.putString("message", message);
					_ed.putString("userType", UserType);
			    	_ed.putString("chatType", type);
			    	_ed.putString("imgUrl", imgUrl);
			    	_ed.putString("receiverId", reciversIds);
			    	_ed.putString("time", time);
			    	_ed.commit();
	
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// One fixed id for every chat notification, so each new message replaces the one
				// before instead of stacking.
				int NOTIFICATION_ID=12345;
				
				// If a JSONException came before txtb_msg was read, message stays null and nothing
				// is shown for this push.
				if(sender != null && message != null){
					
					// Sets a static flag on the chat screen before either delivery path runs.
					ChatActivity1.isFromCalling = true;
					if(isRunning()){ // chat activity is running: play a sound and pass the message on if it belongs to the open chat
											
						// Compares the receiver ids of the open chat with those in the message. On
						// a match, the open screen gets a sound and a broadcast. Otherwise a
						// notification is posted even though a chat screen is open.
						if(ChatActivity1.reciverIds.equals(reciversIds)){
							
							mPlayer = MediaPlayer.create(GCMIntentService.this.getApplicationContext(), R.raw.chat_alert_sound);
							// The listener stops and releases the player itself when playback
							// ends, and clears the field.
							mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									
						             mPlayer.stop();
						             mPlayer.release();
						             mPlayer = null;
						             
							        			 
								}
							});
							
				            mPlayer.start();					
							
							// The extras are the ones the CHAT_UPDATE receiver reads to add the
							// message to the open conversation.
							Intent intent = new Intent(CHAT_UPDATE);
							intent.putExtra("sender", sender);
							intent.putExtra("message", message);
							intent.putExtra("message_type", type);
							intent.putExtra("time", time);
							intent.putExtra("sender_img", imgUrl);
							
							sendBroadcast(intent);
							
						}else{
							
							NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							NotificationCompat.Builder builder;
		
							Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chat_alert_sound);
		
							builder = new NotificationCompat.Builder(
									GCMIntentService.this.getApplicationContext())
									.setSmallIcon(R.mipmap.ic_launcher)
									.setContentTitle("Message from "+ UserType)
									.setContentText("" + sender)
									.setSound(soundUri)
									.setAutoCancel(true);
		
							Intent targetIntent = new Intent(
									GCMIntentService.this.getApplicationContext(),
									ChatActivity1.class);
		
							targetIntent.putExtra("RECIVER_IDS", reciversIds);
							targetIntent.putExtra("sender", sender);
							targetIntent.putExtra("message", message);
							targetIntent.putExtra("message_type", type);
							targetIntent.putExtra("time", time);
							targetIntent.putExtra("sender_img", imgUrl);
		
							// Request code 0 with FLAG_UPDATE_CURRENT means an earlier chat
							// pending intent is reused with the newest message's extras, so
							// tapping opens the latest one.
							PendingIntent contentIntent = PendingIntent.getActivity(
									GCMIntentService.this.getApplicationContext(), 0,
									targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
							builder.setContentIntent(contentIntent);
							nManager.notify(NOTIFICATION_ID, builder.build());
							
						}
						
						
					}else{
						
						// When no chat screen is running, the same notification is built as in the
						// mismatch case above.
						Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chat_alert_sound);
		
						NotificationCompat.Builder builder  = new NotificationCompat.Builder(GCMIntentService.this.getApplicationContext())
								.setSmallIcon(R.mipmap.ic_launcher)
								.setContentTitle("Message from "+ UserType)
								.setContentText("" + sender)
								.setSound(soundUri)
								.setAutoCancel(true);
						        
		
						Intent targetIntent = new Intent(GCMIntentService.this.getApplicationContext(),ChatActivity1.class);
						
						targetIntent.putExtra("RECIVER_IDS", reciversIds);
						targetIntent.putExtra("sender", sender);
						targetIntent.putExtra("message", message);
						targetIntent.putExtra("message_type", type);
						targetIntent.putExtra("time", time);
						targetIntent.putExtra("sender_img", imgUrl);
		
						PendingIntent contentIntent = PendingIntent.getActivity(
								GCMIntentService.this.getApplicationContext(), 0,
								targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
						builder.setContentIntent(contentIntent);
						
						NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						
						nManager.notify(NOTIFICATION_ID, builder.build());
					}										
				}				
				
			}else {		
					// A null reply means the request or parsing failed, and the user sees the
					// internet toast.
					Toast.makeText(getApplicationContext(), 
							"Check your internet",Toast.LENGTH_SHORT).show();
				}
		}
	}
	/**
	 * Reads the static flag the chat activity keeps, which decides between broadcast delivery and
	 * a notification.
	 */
	public boolean isRunning()
	{		
	   return ChatActivity1.isChatRunning;		   		
	}
	
	/**
	 * Reads trans_id back from _sp, which the payment branch of onMessage committed just before
	 * this call. The fixed id means each payment notification replaces the previous one.
	 */
	private void createNotForPayment(String title, String msgText) {
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder;

		
		Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chat_alert_sound);

		builder = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(""+msgText)
				.setSound(soundUri)
				.setAutoCancel(true);

		Intent targetIntent = new Intent(getApplicationContext(),
				PaymentDetailsActivity.class);
		
		targetIntent.putExtra("title", title);
		targetIntent.putExtra("msg", ""+msgText);
		targetIntent.putExtra("trans_id", _sp.getString("trans_id", ""));

		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, targetIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(contentIntent);
		nManager.notify(42001, builder.build());
		
	
	}
}
