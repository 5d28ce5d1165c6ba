/*
 * Shows the driver's received payments: the activity hosts one fragment, and that fragment, once
 * its view exists, posts the stored driver email to the server's userPaymentHistory endpoint. The
 * fragment parses the JSON reply into PaymentListData records and binds them to a ListView through
 * PaymentsAdapter, or shows an empty-state image instead. A loader dialog is shown once the
 * request is queued and is dismissed on response or on error. The adapter reuses row views through
 * ViewHolder tags, rewrites each payment date into a month-name form, and shows an amount that
 * adds the stored fee and tax preference values to the payment.
 */
package com.obvenor.cabstartup.driverd;

import com.ixtenia.driver.utils.Data;

import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.models.PaymentListData;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontTextView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistory extends ActionBarActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing fragment and adding another would stack a second copy in
        // the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {


        private ListView list;
        private FontTextView mTitle;
        private ImageView noPayments;
        private ImageView backBtn;
        /**
         * Holds the whole parsed reply; it is replaced on every response.
         */
        public JSONObject jsonObject;
        /**
         * Holds the "data" array of the last reply that was not the no-history message.
         */
        public JSONArray jsonArray;
        /**
         * Rebuilt from scratch for each reply that has data, then handed to a new PaymentsAdapter.
         */
        private ArrayList<PaymentListData> listData;
        /**
         * Default shared preferences; getParams reads the driver email from here when the request
         * body is built.
         */
        private SharedPreferences sp;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            return inflater.inflate(R.layout.fragment_payment_history, container, false);


        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // sp is assigned before the request is sent so that getParams has preferences to read.
            sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            list = (ListView) view.findViewById(R.id.list);
            noPayments = (ImageView) view.findViewById(R.id.noPayments);
            mTitle = (FontTextView) view.findViewById(R.id.heading);
            backBtn = (ImageView) view.findViewById(R.id.back);
            mTitle.setText("Received Payments");
            sendVolleyRequestForPaymentHistory();

            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back closes the hosting activity rather than popping the fragment.
                    getActivity().finish();
                }
            });
        }

        /**
         * Builds a POST StringRequest with a success listener, an error listener and a getParams
         * override. It queues the request only when Utils reports connectivity, and shows the
         * loader after queueing.
         */
        private void sendVolleyRequestForPaymentHistory() {

            final Dialogs loader = new Dialogs(getActivity());
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    Data.URL_SERVER + "json.php?tag=userPaymentHistory",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {

                            try {

                                jsonObject = new JSONObject(s);
                                // A case-insensitive exact match on the message shows the
                                // empty-state image and leaves the list's adapter unchanged; any
                                // other message is treated as a reply that carries a "data" array.
                                if (jsonObject.getString("message").compareToIgnoreCase("No User Payment History Found") == 0) {

                                    noPayments.setVisibility(View.VISIBLE);
                                } else {
                                    noPayments.setVisibility(View.GONE);
                                    jsonArray = jsonObject.getJSONArray("data");
                                    listData = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Every object must have all thirteen keys read below;
                                        // getString throws JSONException on a missing key, which
                                        // ends the loop, so no adapter is set for that reply.
                                        JSONObject dataObject = jsonArray.getJSONObject(i);

                                        PaymentListData paymentInfo = new PaymentListData();
                                        paymentInfo.setTxtb_id(dataObject.getString("txtb_id"));
                                        paymentInfo.setTxtb_name(dataObject.getString("txtb_name"));
                                        paymentInfo.setTxtb_email(dataObject.getString("txtb_email"));
                                        paymentInfo.setTxtb_image(dataObject.getString("txtb_image"));
                                        paymentInfo.setTransactionId(dataObject.getString("transactionID"));
                                        paymentInfo.setRefferenceId(dataObject.getString("refference_id"));
                                        paymentInfo.setPaymentType(dataObject.getString("paymentType"));
                                        paymentInfo.setPaymentAmount(dataObject.getString("paymentAmount"));
                                        paymentInfo.setPaymentDate(dataObject.getString("paymentDate"));
                                        paymentInfo.setPaymentId(dataObject.getString("paymentID"));
                                        paymentInfo.setPaymentStatus(dataObject.getString("paymentStatus"));
                                        paymentInfo.setPaymentTimeZone(dataObject.getString("paymentTimeZone"));
                                        paymentInfo.setPaymentTimeZoneType(dataObject.getString("paymentTimeZoneType"));
                                        listData.add(paymentInfo);

                                    }
                                    // A new adapter is created on each successful reply instead of
                                    // updating the old one.
                                    PaymentsAdapter pAdapter = new PaymentsAdapter(getActivity(),listData);
                                    list.setAdapter(pAdapter);

                                }
                                // Dismissed only if still showing, since the error path or the
                                // user may already have closed it.
                                if (loader.isShowing())
                                    loader.dialogDismiss();

                            } catch (JSONException e) {
                                // On a malformed reply the loader is closed and the exception text
                                // is shown as a long toast and logged.
                                loader.dialogDismiss();
                                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                                Log.d("Json", e.toString());
                            } catch (NullPointerException e) {
                                loader.dialogDismiss();
                                Log.d("null", e.toString());
                                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    // When the fragment is no longer attached, getActivity returns null, so the
                    // handler stops before getString, which needs an attached context.
                    if (getActivity() == null) {
                        return;
                    }
                    if (loader != null) {
                        // The error toast appears only while the loader is showing. It uses the
                        // cause's message when there is a cause, otherwise the connection-timeout
                        // string.
                        if (loader.isShowing()) {
                            loader.dialogDismiss();

                            if (volleyError.getCause() != null) {
                                loader.makeToast(volleyError.getCause().getMessage());

                            } else {
                                loader.makeToast(getString(R.string.error_connection_timeout));
                            }
                        }
                    }

                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The only form field is txtb_email, taken from the driver_email preference,
                    // or an empty string if that preference is not set.
                    params.put("txtb_email", sp.getString("driver_email", ""));

                    return params;
                }
            };
            // Each attempt waits up to 5000 ms and uses Volley's default retry count and backoff
            // multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            if (Utils.haveInternet(getActivity())) {
                ((App) getActivity().getApplication()).getRequestQueue().add(stringRequest);
                loader.showLoader();
            } else {
                // Without connectivity, no request is made, the loader is never shown, and only
                // the no-internet toast appears.
                loader.makeToast(getString(R.string.error_internet));
            }
        }


        /**
         * Binds PaymentListData rows to list_payment_item views. Each row shows the name, total
         * amount, reformatted date, a cash or card icon, the transaction id, a fixed success line
         * and an avatar.
         */
        public static class PaymentsAdapter extends BaseAdapter {

            /**
             * Input shape is year-month-day with 24-hour time and seconds; the output is the full
             * month name, two-digit day, a comma and a four-digit year.
             */
            private final String inDateFormat = "yyyy-MM-dd HH:mm:ss";
            private final String outDateFormat = "MMMM dd, yyyy";
            private Context mContext;
            private ArrayList<PaymentListData> data;
            SharedPreferences sp;

            /**
             * Locale.US keeps month names in English and parsing independent of the device locale.
             */
            private SimpleDateFormat inDateFormater = new SimpleDateFormat(inDateFormat, Locale.US);
            private SimpleDateFormat outDateFormater = new SimpleDateFormat(outDateFormat, Locale.US);

            public PaymentsAdapter(Context context, ArrayList<PaymentListData> data) {
                mContext = context;
                this.data = data;
            }

            @Override
            public int getCount() {
                // A null list counts as zero rows, so the ListView shows nothing instead of
                // failing.
                return data == null ? 0 : data.size();
            }

            @Override
            public PaymentListData getItem(int position) {
                return data.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // A new row is inflated only when there is no recycled view; recycled views carry
                // their ViewHolder in the tag.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext)
                            .inflate(R.layout.list_payment_item, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                PaymentListData pLinfo = data.get(position);


                holder.name.setText(pLinfo.getTxtb_name());
                // The amount shown is fee plus tax plus payment; for example fee "1.25", tax "0.5"
                // and payment "10" give 11.75, formatted as "11.75".
                holder.amount.setText(mContext.getString(R.string.payment_amount) + " " + formateAmount(pLinfo.getPaymentAmount()));
                try {
                // The date is trimmed and parsed, then re-formatted. On ParseException the date
                // text is not set for this row, and the exception is shown as a short toast and
                // printed.
                holder.date.setText(outDateFormater.format(inDateFormater.parseObject(pLinfo.getPaymentDate().trim())));
                } catch (ParseException e) {
                    Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // Only a type equal to "cash", ignoring case, gets the cash icon; every other type
                // gets the card icon. The label text is the same in both branches.
                if (pLinfo.getPaymentType().equalsIgnoreCase("cash")) {
                    holder.paymentVia.setText(mContext.getString(R.string.payment_via) + " ");
                    holder.paymentVia.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            mContext.getResources().getDrawable(R.drawable.ic_cash), null);
                } else {
                    holder.paymentVia.setText(mContext.getString(R.string.payment_via) + " ");
                    holder.paymentVia.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources()
                            .getDrawable(R.drawable.ic_card), null);
                }

                // The invoice-number label is followed by the transaction id, not by the payment
                // id.
                holder.cardNo.setText(mContext.getString(R.string.invoice_number) + " " + pLinfo.getTransactionId());
                // The status line is fixed text and colour; paymentStatus is not read here.
                holder.success.setText("Transaction Successful.");
                holder.success.setTextColor(mContext.getResources().getColor(R.color.active_color));
                if (pLinfo.getTxtb_image() != null && pLinfo.getTxtb_image() != "" && !pLinfo.getTxtb_image().isEmpty()) {
                    // Picasso resizes the image to 300 by 300 and centre-crops it, showing the
                    // avatar until loading finishes.
                    Picasso.with(mContext).load(pLinfo.getTxtb_image()).resize(300,300).placeholder
                            (R.drawable.avatar_user).centerCrop().into(holder.image);
                } else {
                    // Cancelling first stops an earlier load started for a recycled ImageView from
                    // later replacing the default avatar.
                    Picasso.with(mContext).cancelRequest(holder.image);
                    holder.image.setImageResource(R.drawable.avatar_user);
                }

                return convertView;
            }


            /**
             * Reads fee and tax from default preferences on every call, with "0" when they are
             * unset. With "##.##" at most two fraction digits are kept and integral totals print
             * without decimals, so 12.0 becomes "12".
             */
            private String formateAmount(String payment) {

                sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                String temp = new DecimalFormat("##.##")
                        .format(Double.parseDouble(sp.getString("fee", "0")) + Double.parseDouble
                                (sp.getString("tax", "0")) + Double.parseDouble(payment));
                Log.i("format Amount: ", temp);
                return temp;

            }


            /**
             * Holds the row's child views, looked up once per inflated row, so getView avoids
             * repeated findViewById calls on recycled rows.
             */
            public static class ViewHolder {

                public FontTextView name;
                public FontTextView date;
                public ImageView image;
                public FontTextView paymentVia;
                public FontTextView cardNo;
                public FontTextView amount;
                public FontTextView success;


                public ViewHolder(View mView) {
                    image = (ImageView) mView.findViewById(R.id.image);
                    name = (FontTextView) mView.findViewById(R.id.name);
                    date = (FontTextView) mView.findViewById(R.id.date);
                    paymentVia = (FontTextView) mView.findViewById(R.id.payment);
                    cardNo = (FontTextView) mView.findViewById(R.id.card_no);
                    amount = (FontTextView) mView.findViewById(R.id.amount);
                    success = (FontTextView) mView.findViewById(R.id.transaction);

                }
            }
        }
    }
}
