/*
 * Shows a payment receipt for one transaction, then hands off to the feedback screen. The fragment
 * reads the transaction id from the launching intent. It then posts a request for the payment
 * record, whose response fills the name, the date and the driver amount. Only after that does it
 * post a second request for tax, fee and currency. The second response fills the price lines and
 * stores the grand total in fAmount, which the skip button passes to ActivityFeedback.
 */
package com.obvenor.cabstartup.driverd;

import com.ixtenia.driver.utils.Data;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_details);
		// The fragment is added only on a fresh start, because after recreation the framework
		// restores the existing fragment and adding another would stack two.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}


	/**
	 * Not calling super keeps the activity from finishing, so the user leaves through the skip
	 * button, which finishes it.
	 */
	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen.
	}

	/**
	 * The fields are filled by two chained network callbacks and are read later by the skip
	 * button.
	 */
	public static class PlaceholderFragment extends Fragment {

		private Button skipButton;
		private FontTextView title, priceAmmount, tipAmmount, taxAmmount,
				otherChargesAmmount, finalAmmount, totalAmmount,
				subTotalAmmount, paymentDate;
		/**
		 * Stays "$" until the tax response replaces it, and the skip button uses whatever value is
		 * current when it is tapped.
		 */
		private String currency = "$";
		private ImageView backButton;
		/**
		 * transactionId comes from the intent extras. driverAmmount is set by the payment response
		 * and must be set before getTaxAndCurrency runs, because that method parses it as a
		 * double.
		 */
		private String transactionId, driverAmmount;
		private Dialogs payHistoryLoader;
		private TextView name;
		private final String inFormat = "yyyy-MM-dd HH:mm:ss";
		/**
		 * Parses the server's paymentDate string before Utils reformats it for display.
		 */
		private SimpleDateFormat inFormatter = new SimpleDateFormat(inFormat);
		/**
		 * Grand total of tip, driver amount, tax and fee, set by the tax response; it stays 0.0 if
		 * that response never arrives.
		 */
		private Double fAmount = 0.0;
		private SharedPreferences _sp;

		public PlaceholderFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Preferences supply the driver email that identifies the driver in both requests; a
			// missing key sends an empty string.
			_sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			Intent intent = getActivity().getIntent();
			if ((intent != null) & (intent.getExtras() != null)) {

				transactionId = intent.getExtras().getString("trans_id");

			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_payment_details,
					container, false);

			// The loader must exist before getPaymentSlip runs, because that method's success and
			// error paths both use it.
			payHistoryLoader = new Dialogs(getActivity());
			// The request is only queued here. Volley delivers responses on the main thread, so
			// the callbacks run after onViewCreated has bound the views they write to.
			if (Utils.haveInternet(getActivity())) {
				getPaymentSlip();
			} else {
				Toast.makeText(getActivity(), getString(R.string.error_internet),
						Toast.LENGTH_SHORT).show();
			}

			return rootView;
		}

		@Override
		public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Views are bound before setListeners, which needs skipButton.
			initializeView(view);
			setListeners();
		}

		/**
		 * Second request of the chain, called from the payment response. It reads curr_fee_tax to
		 * fill the price breakdown. getActivity() is checked because the fragment may have
		 * detached by the time the first response arrives.
		 */
		private void getTaxAndCurrency() {
			if (getActivity() != null) {

				StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.SERVER_URL+ Utils.GET_DRIVER_URL,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Checked again because this response can also arrive after the fragment
						// has detached.
						if(getActivity() != null){
							try {
								JSONObject jsonResponse = new JSONObject(response);
								if (jsonResponse != null) {
									// The tip is fixed at zero, so it adds nothing to either
									// total.
									String tipPayment = "0";
	
									currency = jsonResponse.getJSONObject("curr_fee_tax")
											.getString("currency");
	
									taxAmmount
											.setText(jsonResponse.getJSONObject("curr_fee_tax")
													.getString("tax")
													+ " "
													+ currency);
									otherChargesAmmount
											.setText(jsonResponse.getJSONObject("curr_fee_tax")
													.getString("fee")
													+ " "
													+ currency);
									// Price and subtotal both show the raw driverAmmount string,
									// with no charges added between them.
									priceAmmount.setText(" " + driverAmmount + " "
											+ currency);
									subTotalAmmount.setText(" " + driverAmmount + " "
											+ currency);
									tipAmmount.setText(" " + tipPayment + " "
											+ currency);
									// This total is tip plus driver amount only; for example, a
									// driverAmmount of "12.5" gives 0.0 + 12.5 = 12.5, shown as "
									// 12.5 $".
									totalAmmount
											.setText(" "
													+ (Double.parseDouble(tipPayment) + Double
															.parseDouble(driverAmmount))
													+ " " + currency);
									// The final amount also adds tax and fee; with driver 12.5,
									// tax "1.5" and fee "2" it is 0 + 12.5 + 1.5 + 2 = 16.0, then
									// formatted by Utils.formatAmount.
									fAmount = Double.parseDouble(tipPayment)
											+ Double.parseDouble(driverAmmount)
											+ Double.parseDouble(jsonResponse
													.getJSONObject("curr_fee_tax")
													.getString("tax"))
											+ Double.parseDouble(jsonResponse
													.getJSONObject("curr_fee_tax")
													.getString("fee"));
									finalAmmount.setText(" "
											+ Utils.formatAmount(fAmount) + " "
											+ currency);
	
								}
	
							} catch (JSONException e) {
								// If a key is missing, views set before the failure keep their new
								// text and the later views stay as they were.
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("get tax", error.toString());
						// The error is logged before this check, so it is recorded even when the
						// fragment has detached.
						if (getActivity() == null) {
							return;
						}
						Toast.makeText(getActivity(),
								getString(R.string.error_occured), Toast.LENGTH_SHORT)
								.show();
					}
				}) {

					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> param = new HashMap<String, String>();
						// The driver is identified by the stored email, sent under the txtb_did
						// key.
						param.put("txtb_did", _sp.getString("driver_email", ""));
						return param;
					}
				};

				((App) getActivity().getApplication()).getRequestQueue()
						.getCache().clear();

				if (Utils.haveInternet(getActivity())) {
					// Starting from a 3000 ms timeout, each of up to 3 retries grows the timeout
					// by a factor of 1 + 3, so the attempts wait 3000, 12000, 48000 and 192000 ms.
					stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 3f));
					((App) getActivity().getApplication()).getRequestQueue()
							.add(stringRequest);
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.error_internet), Toast.LENGTH_SHORT)
							.show();
				}

			}
		}

		/**
		 * First request of the chain. It posts the stored email and transaction id and shows the
		 * loader while waiting. On success it fills the name and date from the first element of
		 * data, then stores paymentAmount before starting the tax request.
		 */
		private void getPaymentSlip() {
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					Data.URL_SERVER + "json.php?tag=userPaymentHistory",
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							if (getActivity() == null) {
								return;
							}
							// The loader is dismissed before parsing, so it closes even when the
							// body is invalid JSON.
							if (payHistoryLoader.isShowing()) {
								payHistoryLoader.dialogDismiss();
							}
							try {
								// A null or empty body is ignored, leaving the views blank.
								if (response != null && !response.isEmpty()) {

									JSONObject jObj = new JSONObject(response);
									JSONArray jArray = jObj.getJSONArray("data");
									// Only the first record is used; an empty data array leaves
									// the screen blank and never starts the tax request.
									if (jArray != null && jArray.length() != 0
											&& jArray.getJSONObject(0) != null) {
										jArray.getJSONObject(0).getString(
												"transactionID");
										name.setText(getString(R.string.pay_details_name)
												+ " "
												+ jArray.getJSONObject(0).getString(
														"txtb_name"));
										driverAmmount = jArray.getJSONObject(0).getString(
												"paymentAmount");
										Log.wtf("driverammount:", driverAmmount.toString());
										// Called only after driverAmmount is set, because the tax
										// response parses it.
										getTaxAndCurrency();

										// The date gets its own try, so a date that does not match
										// inFormat leaves only the date view unset.
										try {

											paymentDate.setText(Utils.formattedDateForInvoice(inFormatter
													.parse(jArray.getJSONObject(0).getString("paymentDate"))));
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}}

							} catch (JSONException e) {
								e.printStackTrace();
								// JSON errors show the exception text to the user as a long toast.
								Toast.makeText(getActivity(), e.toString(),
										Toast.LENGTH_LONG).show();
							}
							
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							if (getActivity() == null) {
								return;
							}
							if (payHistoryLoader != null
									&& payHistoryLoader.isShowing()) {
								payHistoryLoader.dialogDismiss();
							}
							// Shows the message of the underlying cause when there is one, and a
							// generic timeout text otherwise.
							if (error.getCause() != null) {
								payHistoryLoader.makeToast(error.getCause()
										.getMessage());
							} else {
								payHistoryLoader.makeToast(getString(R.string.error_connection_timeout));
							}
						}
					}) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> param = new HashMap<String, String>();
					param.put("txtb_email",_sp.getString("driver_email", ""));
					// This is the value read from the intent in onCreate.
					param.put("trans_id", transactionId);
					return param;
				}
			};

			((App) getActivity().getApplication()).getRequestQueue().getCache()
					.clear();

			if (Utils.haveInternet(getActivity())) {
				stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 3f));
				((App) getActivity().getApplication()).getRequestQueue().add(
						stringRequest);
				// The loader is shown only after the request is queued, and only if it is not
				// already visible.
				if (payHistoryLoader != null && !payHistoryLoader.isShowing()) {
					payHistoryLoader.showLoader();
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.error_internet),
						Toast.LENGTH_SHORT).show();
			}

		}

		/**
		 * Binds the views used by both response callbacks and the skip button, sets the fixed
		 * heading and hides the back icon.
		 */
		private void initializeView(View v) {

			title = (FontTextView) v.findViewById(R.id.heading);
			backButton = (ImageView) v.findViewById(R.id.back);
			skipButton = (Button) v.findViewById(R.id.btn_skip);
			tipAmmount = (FontTextView) v.findViewById(R.id.tip_ammount);
			taxAmmount = (FontTextView) v.findViewById(R.id.tax_ammount);
			otherChargesAmmount = (FontTextView) v
					.findViewById(R.id.other_charges_ammount);
			priceAmmount = (FontTextView) v.findViewById(R.id.price_amount);
			name = (TextView) v.findViewById(R.id.tv_name);
			paymentDate = (FontTextView) v.findViewById(R.id.date);
			finalAmmount = (FontTextView) v.findViewById(R.id.final_ammount);
			totalAmmount = (FontTextView) v.findViewById(R.id.total_ammount);
			subTotalAmmount = (FontTextView) v.findViewById(R.id.sub_total_ammount);

			title.setText(getString(R.string.payment_received));

			backButton.setVisibility(View.GONE);

		}

		private void setListeners() {
			skipButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Utils.print("Payment amount: " + String.valueOf(fAmount));
					Intent i = new Intent(getActivity(), ActivityFeedback.class);
					// If the tax response has not arrived yet, this sends the formatted 0.0 with
					// the default "$".
					i.putExtra("paidAmmount",
							Utils.formatAmount(fAmount) + " " + currency);
					// NEW_TASK together with CLEAR_TASK starts the feedback screen in a cleared
					// task, so the screens below it are not kept.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					getActivity().finish();
				}
			});

		}

	}

}
