/*
 * Screen that sends an email address as a lost-password request and shows the server's answer as a
 * toast. onViewCreated binds the email field, the submit and back buttons, and the Dialogs helper.
 * A submit click starts a ForgotRequest. Its onPreExecute shows the loader, doInBackground posts a
 * multipart form to the forgotPassword endpoint off the main thread, and onPostExecute dismisses
 * the loader and toasts the stored message. The back button hands control to the activity's back
 * handling.
 */
package com.Zalnevan;

import com.ixtenia.driver.utils.Data;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvenor.cabstartup.driverd.R;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.HttpRequests;
import com.ixtenia.driver.widgets.FontButton;
import com.ixtenia.driver.widgets.FontEditText;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class LostPassword extends BaseFragment implements View.OnClickListener {

	private Dialogs mDialogs;

	private ForgotRequest request;

	private FontEditText mail;

	private FontButton submit;

	private ImageView backButton;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_lost_pass, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mail = (FontEditText) view.findViewById(R.id.etUserNameLogin);
		submit = (FontButton) view.findViewById(R.id.bRegisterLogin);
		backButton = (ImageView) view.findViewById(R.id.back);

		submit.setOnClickListener(this);
		backButton.setOnClickListener(this);
		setTitle(getString(R.string.heading_lost_password));

		// Set during view setup, before any click can be dispatched, so onPreExecute can use it.
		mDialogs = new Dialogs(getActivity());

	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.bRegisterLogin:

			// A fresh task is needed on each click because an AsyncTask instance can be executed
			// only once; repeated clicks start separate requests.
			request = new ForgotRequest();
			request.execute();

			break;

		case R.id.back:
			getActivity().onBackPressed();
			break;

		default:
			break;
		}

	}

	private class ForgotRequest extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background step finishes.
		 */
		private String message = "";

		@Override
		protected void onPreExecute() {
			mDialogs.showLoader();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ok = false;

			HttpRequests request = new HttpRequests();

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.addTextBody("email", mail.getText().toString());
			builder.addTextBody("userType", "d");

			String url = Data.URL_SERVER + "json.php?tag=forgotPassword";
			String result = request.requestPostMethodeWithFile(url,
					builder.build());
			System.out.println("ok" + result);
			// A result flagged by checkError becomes display text without parsing. Otherwise the
			// body must be JSON with a boolean type and a string message, e.g.
			// {"type":true,"message":"Sent"} yields true and "Sent".
			if (request.checkError(result)) {
				message = HttpRequests.getErrorString(result);
			} else {
				try {
					JSONObject mainObject = new JSONObject(result);
					boolean type = mainObject.getBoolean("type");
					message = mainObject.getString("message");
					ok = type;
				} catch (JSONException e) {
					e.printStackTrace();
					message = HttpRequests.getErrorString("Parsing error");
				}
			}

			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The Boolean result is not read here; success and failure both just show message.
			if (mDialogs != null) {
				mDialogs.dialogDismiss();
				mDialogs.makeToast(message);
			}

		}

	}
}
