/*
 * Shows the logged-in driver's payment history as a list of names. onViewCreated sets the header
 * title and creates an empty list. It then sends a Volley POST carrying the email saved in default
 * shared preferences and binds PaymentsAdapter to that same list. When the response is handled,
 * each entry of its data array becomes a PaymentListData holding txtb_name and is appended to the
 * shared list, and the adapter is told to redraw. PaymentsAdapter reuses row views through
 * ViewHolder tags.
 */
package com.Zalnevan;

import com.ixtenia.driver.utils.Data;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obvenor.cabstartup.driverd.App;
import com.obvenor.cabstartup.driverd.R;
import com.models.PaymentListData;
import com.ixtenia.driver.widgets.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentListFragment extends BaseFragment {

    private ListView list;

    private List<PaymentListData> listData;

    /**
     * Only read inside onResponse; each response replaces both.
     */
    private JSONArray jsonArray;
    private JSONObject jsonObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.payment_history));

        list = (ListView) view.findViewById(R.id.list);

        // The request completes later; it fills listData, which the adapter below holds, and
        // tells the adapter.
        listData = new ArrayList<>();
        // onResponse reaches the adapter through list.getAdapter(), so it relies on the setAdapter
        // call below having run by the time the response is handled.
        sendVolleyRequestForPaymentHistory();

        PaymentsAdapter paymentsAdapter = new PaymentsAdapter(getActivity(), listData);
        list.setAdapter(paymentsAdapter);
    }


    private void sendVolleyRequestForPaymentHistory() {
        // If no email was saved, an empty string is sent as txtb_email.
        final String email = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("driver_email", "");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Data.URL_SERVER + "json.php?tag=" + "userPaymentHistory",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Returns early once the fragment is detached, since the Toast and the
                        // adapter below need the activity's context.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            jsonObject = new JSONObject(s);
                            // Throws JSONException if the body is not an object with a data array,
                            // which lands in the catch. An item without txtb_name also throws, and
                            // any rows added before it stay in the list.
                            jsonArray = jsonObject.getJSONArray("data");

                            // For a data array of three objects the loop appends three rows in
                            // array order, and one notifyDataSetChanged afterwards covers them
                            // all.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject dataObject = jsonArray.getJSONObject(i);
                                PaymentListData paymentInfo = new PaymentListData();
                                paymentInfo.setTxtb_name(dataObject.getString("txtb_name"));
                                listData.add(paymentInfo);

                                Toast.makeText(getActivity(), dataObject.get("txtb_name").toString(), Toast.LENGTH_SHORT).show();

                            }
                            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("txtb_email", email);
                return params;
            }
        };

        ((App) getActivity().getApplication()).getRequestQueue().add(stringRequest);

    }


    /**
     * Static, so it holds no reference to the fragment. It reads the caller's list directly, so
     * rows appended there appear after notifyDataSetChanged.
     */
    public static class PaymentsAdapter extends BaseAdapter {

        private List<PaymentListData> data;
        private Context mContext;

        public PaymentsAdapter(Context context, List<PaymentListData> list) {
            mContext = context;
            data = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return data == null ? 0 : data.size();
        }

        @Override
        public PaymentListData getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // First use inflates a row and stores a ViewHolder as its tag; recycled rows reuse
            // that holder and skip the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_payment_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }
            holder.name.setText(data.get(position).getTxtb_name());

            return convertView;
        }

        public static class ViewHolder {

            public ImageView image;
            public FontTextView name;
            public FontTextView date;
            public FontTextView paymentVia;
            public FontTextView amount;
            public FontTextView cardNo;
            public FontTextView success;

            /**
             * Each row view is looked up once here; a field is null for any id the row layout
             * lacks.
             */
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
