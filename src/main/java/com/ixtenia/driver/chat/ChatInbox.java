/*
 * Shows the driver's chat conversations as a paged list loaded from the server, and opens a chat
 * when a row is tapped. onCreate wires the list to an adapter that shares `listFinal`, then starts
 * the first `getConversationList` task. Pull-to-refresh waits three seconds and starts another
 * task for the next page while `nextPage` is at least 1. Each task posts the page request and
 * parses the reply, then appends rows to `listFinal` and receiver ids to `reciverIds` at the same
 * indexes, and advances `pageNo`. The `Chat_history` preference is true from creation until
 * destruction.
 */
package com.ixtenia.driver.chat;

import com.ixtenia.driver.utils.Data;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.obvenor.cabstartup.driverd.App;
import com.obvenor.cabstartup.driverd.R;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontTextView;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatInbox extends Activity implements SwipeRefreshLayout.OnRefreshListener{

	private Dialogs _pDialogue;
	private SharedPreferences _sp;
	private SharedPreferences.Editor _ed;
	/**
	 * `nextPage` holds the server's `Next_page` value as text, which onRefresh parses. Starting it
	 * at "1" lets the first refresh go ahead before any reply has set it.
	 */
	private String sender, totalPage, nextPage = "1";
	/**
	 * This list is index-aligned with `listFinal`: entry n is the receiver id for row n, which
	 * startChat relies on.
	 */
	private ArrayList<String> reciverIds= new ArrayList<String>();
	private ListView lvConversation;
	private ConversationAdater adapter1;
	private ArrayList<Users> usersList = new ArrayList<Users>();
	private ArrayList<String> names = new ArrayList<String>();
	private SwipeRefreshLayout refreshConversation;
	/**
	 * This is the same list object the adapter was given, so appending to it and calling
	 * notifyDataSetChanged is enough to show new rows.
	 */
	private ArrayList<ModelConversationList> listFinal = new ArrayList<ModelConversationList>();
	/**
	 * The page to request next. It starts at 1 and rises by one only after a page that returned
	 * messages.
	 */
	private int pageNo = 1;
	private ImageView noMsgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inbox);

		// The flag is committed true here and set back to false in onDestroy, so it is true only
		// while this screen exists.
		_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		_ed = _sp.edit();
		_ed.putBoolean("Chat_history", true);
		_ed.commit();

		noMsgs = (ImageView) findViewById(R.id.noMsgs);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();

			}
		});
		
		((FontTextView)findViewById(R.id.heading)).setText(getString(R.string.inbox));

		refreshConversation = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		lvConversation = (ListView) findViewById(R.id.conversation_list);
		// The application context is passed to the adapter, which uses it for inflating rows and
		// configuring the image loader.
		adapter1 = new ConversationAdater(getApplicationContext(),listFinal);
		lvConversation.setAdapter(adapter1);

		refreshConversation.setColorScheme(android.R.color.holo_blue_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_green_light, 
				android.R.color.holo_red_light);

		refreshConversation.setOnRefreshListener(this);

		lvConversation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				startChat(position);
			}
		});

		_pDialogue = new Dialogs(this);
		String email = ((App)getApplication()).getmEmail();
		Log.e("Email : ", ""+email);

		// Without a connection, only a toast is shown and the list stays empty until a refresh
		// succeeds.
		if(Utils.haveInternet(this)) {
			new getConversationList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
		else {
			Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onDestroy() {
		_ed.putBoolean("Chat_history", false);
		_ed.commit();
		super.onDestroy();
	}	

	/**
	 * The same position indexes both `reciverIds` and `listFinal`, so both lists must have been
	 * appended in step. The static `isFromInbox` flag is set before the chat screen starts.
	 */
	public void startChat(int position){
		Intent i = new Intent(this, ChatActivity1.class);
		i.putExtra("RECIVER_IDS", reciverIds.get(position));
		i.putExtra("name", listFinal.get(position).getName());
		ChatActivity1.isFromInbox=true;
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * onPreExecute builds the POST and shows the loader on the UI thread. doInBackground sends the
	 * form and returns the parsed JSON, or null. onPostExecute appends the rows. A fresh instance
	 * is created for each load because an AsyncTask can run only once.
	 */
	private class getConversationList extends AsyncTask<String, String, JSONObject> {

		private HttpPost _post;
		private HttpClient _clinet = new DefaultHttpClient(); 
		private ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		@Override
		protected void onPreExecute(){
			try {
				_post = new HttpPost(Data.URL_SERVER + "webservices/conversation_list.php");

				if(_pDialogue!=null && !_pDialogue.isShowing())	{
					_pDialogue.showLoader();
				}	
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params)	{
			try {

				Utils.print("Inbox Params: "+ _sp.getString("driver_email", "")+ pageNo+ " 15 ");
				// The form carries the driver email from preferences, the current `pageNo` and a
				// fixed page size of 15.
				nameValuePairs.add(new BasicNameValuePair("txtb_email", _sp.getString("driver_email", "")));
				nameValuePairs.add(new BasicNameValuePair("page_no", "" + pageNo));
				nameValuePairs.add(new BasicNameValuePair("page_rd", "15"));

				try {
					_post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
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

				// Only an HTTP 200 reply yields a JSON object. Any other status, or a caught
				// exception, ends in the null return, which onPostExecute reports with a
				// connectivity toast.
				if(response.getStatusLine().getStatusCode() == 200) {
					HttpEntity e = response.getEntity();
					String data = null;
					try {
						data = EntityUtils.toString(e);
					} catch (ParseException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					JSONObject last=null;
					Utils.print("Inbox Response: "+ data);

					try {
						last = new JSONObject(data);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					return last;

				}

			}
			catch(Exception e) {
				e.printStackTrace();
			}

			return null;

		}
		@Override
		protected void onPostExecute(JSONObject result)	{

			try {

				// The loader and the refresh spinner are stopped first, so they end whatever the
				// result.
				if(_pDialogue!=null && _pDialogue.isShowing()) {
					_pDialogue.dialogDismiss();
				}
				refreshConversation.setRefreshing(false);

				if(result!=null)
				{
					Log.i("Conversation List", result.toString());
					// Starting from an empty array means a missing "messages" key shows the
					// no-messages image while the list is empty.
					JSONArray mJArrayConversation = new JSONArray();

					try {
						// `Next_page` is read before `messages`. If it is missing, the exception
						// also skips the array read, and the page is treated as empty.
						nextPage = result.getString("Next_page");
						mJArrayConversation = result.getJSONArray("messages");
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
					// An empty page shows the no-messages image only if no rows were loaded
					// earlier. Earlier rows stay visible either way.
					if(mJArrayConversation.length() == 0)
						noMsgs.setVisibility(listFinal.isEmpty() ? View.VISIBLE : View.GONE);
					else
					{
						noMsgs.setVisibility(View.GONE);
						for(int i=0;i<mJArrayConversation.length();i++)
						{
							try {

								ModelConversationList conversationList = new ModelConversationList();
								JSONArray mJArrayUsers = new JSONArray();
								mJArrayUsers = mJArrayConversation.getJSONObject(i).getJSONArray("all_users");

								// With more than one participant, the marker "group_chat" is
								// stored, which the adapter turns into a group icon. Otherwise the
								// single user's `fbid` becomes the image URL. For example, three
								// users give the group icon.
								if(mJArrayUsers.length()>1)
								{
									conversationList.setImage_url("group_chat");
								}
								else
								{
									conversationList.setImage_url(mJArrayUsers.getJSONObject(0).getString("fbid"));
								}

								conversationList.setDate(mJArrayConversation.getJSONObject(i).getString("txtb_time"));
								String string = "";
								// Participant names are joined with commas, and the trailing comma
								// is then cut off. For example, "Ann,Bo," becomes "Ann,Bo".
								for(int j=0;j<mJArrayUsers.length();j++)
								{

									string+=(mJArrayUsers.getJSONObject(j).getString("txtb_name")) + ",";
									usersList.add(new Users(mJArrayUsers.getJSONObject(j).getString("txtb_id"), mJArrayUsers.getJSONObject(j).getString("txtb_name"), mJArrayUsers.getJSONObject(j).getString("txtb_email")));
								}

								if(string.length()>0 && string.charAt(string.length()-1)==',')
									string = string.substring(0, string.length()-1);
								conversationList.setName(""+string);
								names.add(string);
								// The receiver id is stored with its row, so startChat can look it
								// up by list position.
								reciverIds.add(mJArrayConversation.getJSONObject(i).getString("txtb_rid"));
								listFinal.add(conversationList);

							} catch (JSONException e) {
								e.printStackTrace();
							}			
						}
						// Because only a non-empty page advances `pageNo`, the next refresh asks
						// for the same page again after an empty reply.
						pageNo++;
						adapter1.notifyDataSetChanged();
					}
				}
				else
					Toast.makeText(getApplicationContext(), "Check your Internet", Toast.LENGTH_SHORT).show();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	@Override
	public void onRefresh() {
		// The check runs three seconds later on the UI thread. A `nextPage` below 1, such as 0,
		// only stops the spinner and sends no request.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				int nPageNo = Integer.parseInt(nextPage);
				if(nPageNo >=1)
				{
					if(Utils.haveInternet(ChatInbox.this)) {
						new getConversationList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
					else {
						refreshConversation.setRefreshing(false);
						Toast.makeText(ChatInbox.this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
					}
				}
				else
					refreshConversation.setRefreshing(false);
			}
		}, 3000);
		
	}


}
