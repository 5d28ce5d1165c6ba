/*
 * Posts form parameters to a URL on a background thread and hands the parsed JSON reply to a
 * listener. A caller registers the listener with setonJsonReturned and then calls execute. Each
 * call starts a new ExecuteWebService task on the shared thread pool, optionally behind a
 * non-cancelable progress dialog. The listener also receives the id given to execute, so one
 * listener can tell concurrent replies apart, and it gets null when the request or parsing fails
 * or the status is not 200.
 */
package com.obvenor.cabstartup.driverd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.ParseException;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Webservices
{
	/**
	 * One listener serves every task started from this instance and is read only when a task
	 * finishes, so replacing it redirects results of tasks still running.
	 */
	private onjsonParser mJsonParer;
	private Activity _context;

	public Webservices(Activity context)
	{
		this._context = context;

	}

	public Webservices()
	{

	}

	public interface onjsonParser
	{
		public void onjsonReturned(JSONObject obj, int id);
	}

	public void setonJsonReturned(onjsonParser obj)
	{

		mJsonParer = obj;

	}

	/**
	 * Sends the request without a dialog; the empty message is never shown.
	 */
	public void execute(int Resultid, String url,ArrayList<NameValuePair> data)
	{
		new ExecuteWebService(data, url,"" , Resultid, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Shows progressDialogMessage in a dialog until the result has been delivered.
	 */
	public void execute(int Resultid, String url,ArrayList<NameValuePair> data, String progressDialogMessage)
	{
		new ExecuteWebService(data, url, progressDialogMessage, Resultid, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class ExecuteWebService extends AsyncTask<Void, Void, JSONObject>
	{
		private ArrayList<NameValuePair> _list;
		private String _progressDialogMessage;
		int _id;
		private String _url;
		private boolean _showProgressDialog;
		ProgressDialog _pDialog;
		private HttpPost _post;
		private HttpClient _client;

		public ExecuteWebService(ArrayList<NameValuePair> list, String url, String progressDialogMessage, int id,
				boolean showProgressDialog)
		{
			try
			{
				
				this._list = list;
				this._url = url;
				this._progressDialogMessage = progressDialogMessage;
				this._id = id;
				this._showProgressDialog = showProgressDialog;
				

				// Each task gets its own post and client, so concurrent tasks share no connection
				// state.
				_post = new HttpPost(_url);
				_client = new DefaultHttpClient();
				// The dialog is created on the calling thread with the stored Activity, but it is
				// shown only when _showProgressDialog is true.
				_pDialog = new ProgressDialog(_context);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		protected void onPreExecute()
		{
			try
			{
				if (_showProgressDialog)
				{
					_pDialog.setMessage(_progressDialogMessage + "");
					// Non-cancelable, so the back key cannot hide it; only onPostExecute dismisses
					// it.
					_pDialog.setCancelable(false);
					_pDialog.show();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
		
			try
			{
				// Parameters are sent as an application/x-www-form-urlencoded body in UTF-8.
				_post.setEntity(new UrlEncodedFormEntity(_list, "UTF-8"));
			}
			catch (UnsupportedEncodingException e2)
			{
				e2.printStackTrace();
			}
			// If execute throws, response stays null, and the getStatusCode call below throws; the
			// outer catch then sends the task to return null.
			HttpResponse response = null;
			try
			{
				response = _client.execute(_post);
			}
			catch (ClientProtocolException e1)
			{
				e1.printStackTrace();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			try
			{
				// Only status 200 is parsed; any other status, such as 404, falls through to
				// return null.
				if (response.getStatusLine().getStatusCode() == 200)
				{
					HttpEntity l_httpEntity = response.getEntity();
					String l_data = null;
					try
					{
						l_data = EntityUtils.toString(l_httpEntity);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					JSONObject jsonObject = null;
					try
					{
						// The body must be a JSON object; an array or invalid text raises
						// JSONException, and the task returns null.
						jsonObject = new JSONObject(l_data);
						return jsonObject;
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(JSONObject result)
		{
			try
			{
				// Runs on the UI thread; the listener is called before the dialog is dismissed, so
				// the dialog is still visible while the listener handles the result.
				mJsonParer.onjsonReturned(result, _id);
				if (_showProgressDialog)
				{
					if (_pDialog.isShowing())
					{
						_pDialog.dismiss();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
