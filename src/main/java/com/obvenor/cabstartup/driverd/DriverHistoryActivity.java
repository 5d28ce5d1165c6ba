/*
 * Shows the driver's past trips as a list, loaded page by page from the server. The activity only
 * hosts the fragment, and the fragment does the work. Each GetHistory task posts the driver email
 * with a page number and a page size of 10. It appends one string map per journey to the list that
 * backs the adapter, then advances nextPage. A swipe-to-refresh waits 3 seconds and then fetches
 * the next page, but only while the server's last reported Next_page is 1 or more.
 */
package com.obvenor.cabstartup.driverd;

import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ixtenia.driver.history.CustomListAdapter;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;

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

public class DriverHistoryActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_history);
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener {

        /**
         * strNextPage holds the server's Next_page as text and starts at "0", so a refresh before
         * any successful load only stops the spinner. nextPage is the page number to send next and
         * starts at 1.
         */
        public String strTotalTrips, strNextPage = "0";
        public int totalTrips = 0;
        public int nextPage = 1;
        SharedPreferences.Editor _ed;
        SharedPreferences _sp;
        Dialogs _proDialogue;
        /**
         * This is the adapter's backing list. Rows are appended and never removed, so each loaded
         * page extends the list below the earlier ones.
         */
        ArrayList<HashMap<String, String>> param;
        ListView mListView;
        CustomListAdapter mAdapter;
        private TextView title;
        private ImageView back, noTrips;

        SwipyRefreshLayout refreshPassengerHistory;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_driver_history,
                    container, false);

            intializeViews(rootView);

            _sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            _proDialogue = new Dialogs(getActivity());

            // The list is created before the adapter and the first request, so GetHistory appends
            // to the same instance the adapter was given.
            param = new ArrayList<HashMap<String, String>>();

            mAdapter = new CustomListAdapter(getActivity(), param);
            mListView.setAdapter(mAdapter);

            // With no connection a toast is shown and nothing is loaded, which leaves the list
            // empty until a later refresh.
            if (Utils.haveInternet(getActivity())) {
                new GetHistory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
            }

            title.setText(getString(R.string.driver_history_title));

            refreshPassengerHistory.setColorScheme(android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light,
                    android.R.color.holo_red_light);

            refreshPassengerHistory.setOnRefreshListener(this);

            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    getActivity().onBackPressed();

                }
            });

            return rootView;
        }

        private void intializeViews(View rootView) {
            noTrips = (ImageView) rootView.findViewById(R.id.noTrips);
            refreshPassengerHistory=(SwipyRefreshLayout)rootView.findViewById(R.id.swipeContainer);
            title = (TextView) rootView.findViewById(R.id.heading);
            back = (ImageView) rootView.findViewById(R.id.back);
            mListView = (ListView) rootView.findViewById(R.id.driver_history_list);

        }



        public class GetHistory extends AsyncTask<String, Void, JSONObject> {

            /**
             * The request and client are fields of each task instance; a new GetHistory is created
             * for every load.
             */
            HttpPost _postHistory = new HttpPost(Utils.GET_DRIVER_JOURNEY_HISTORY);
            HttpClient _clinetHistory = new DefaultHttpClient();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {

                    // The loader is opened only if it is not already showing. Any exception here
                    // is printed so that the request still runs.
                    if (_proDialogue != null && !_proDialogue.isShowing()) {

                        _proDialogue.showLoader();

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }


            }

            @Override
            protected JSONObject doInBackground(String... params) {


                HttpResponse _response = null;
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                // For example, the first call sends page_no=1 and page_rd=10; after that page
                // parses without error, the next call sends page_no=2.
                pairs.add(new BasicNameValuePair("txtb_email", "" + _sp.getString("driver_email", "")));
                pairs.add(new BasicNameValuePair("page_no", "" + nextPage));
                pairs.add(new BasicNameValuePair("page_rd", "10"));

                try {
                    _postHistory.setEntity(new UrlEncodedFormEntity(pairs));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    _response = _clinetHistory.execute(_postHistory);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                }

                // A missing response or any status other than 200 returns null, and onPostExecute
                // reports that null as "No more payments".
                if (_response != null && _response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity _entity = _response.getEntity();
                    String _jsonString = null;
                    JSONObject _jsonObject = null;
                    try {
                        _jsonString = EntityUtils.toString(_entity);
                    } catch (ParseException e) {

                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A body that is not valid JSON leaves _jsonObject null, and that null is
                    // returned.
                    try {

                        _jsonObject = new JSONObject(_jsonString);

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }


                    return _jsonObject;
                } else {

                    return null;
                }

            }

            @Override
            protected void onPostExecute(JSONObject result) {

                // If the fragment is no longer attached there is no activity for toasts, so the
                // result is dropped.
                if (getActivity() == null) {
                    return;
                }
                if (result == null) {
                    if (_proDialogue.isShowing()) {
                        _proDialogue.dialogDismiss();
                    }
                    Toast.makeText(getActivity(), "No more payments", Toast.LENGTH_SHORT).show();
                } else {

                    String strTrips = null;

                    try {
                        strTrips = result.getString("Total_trips");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // A Total_trips value of "0" shows the no-trips image and skips parsing; any
                    // other value hides the image and reads the journeys.
                    if (strTrips.compareToIgnoreCase("0") == 0) {
                        noTrips.setVisibility(View.VISIBLE);
                    } else {
                        noTrips.setVisibility(View.GONE);
                        try {
                            strTotalTrips = result.getString("Total_trips");
                            // Next_page is saved as text here, and onRefresh later parses it to
                            // decide whether another page may be requested.
                            strNextPage = result.getString("Next_page");
                            JSONArray array = result.getJSONArray("journies");
                            // Each journey object becomes one map that renames the server fields
                            // to the row keys, for example start_address to startAddress. Any
                            // missing field throws, which jumps to the catch below.
                            for (int i = 0; i < array.length(); i++) {
                                HashMap<String, String> tempMap = new HashMap<String, String>();
                                tempMap.put("startAddress", array.getJSONObject(i).getString("start_address"));
                                tempMap.put("endAddress", array.getJSONObject(i).getString("end_address"));
                                tempMap.put("paymentAmount", array.getJSONObject(i).getString("paymentAmount"));
                                tempMap.put("paymentType", array.getJSONObject(i).getString("paymentType"));
                                tempMap.put("refferenceId", array.getJSONObject(i).getString("refference_id"));
                                tempMap.put("contactNo", array.getJSONObject(i).getString("txtb_contactno"));
                                tempMap.put("email", array.getJSONObject(i).getString("txtb_email"));
                                tempMap.put("id", array.getJSONObject(i).getString("txtb_id"));
                                // The image entry is optional; when this check fails, the row map
                                // has no image key at all.
                                if (array.getJSONObject(i).getString("fbid") != null && array.getJSONObject(i).getString("fbid") != "") {
                                    tempMap.put("image", array.getJSONObject(i).getString("fbid"));
                                }
                                tempMap.put("name", array.getJSONObject(i).getString("txtb_name"));
                                tempMap.put("startTime", array.getJSONObject(i).getString("txtb_starttime"));
                                tempMap.put("endTime", array.getJSONObject(i).getString("txtb_endtime"));
                                tempMap.put("tripID", array.getJSONObject(i).getString("tripID"));
                                param.add(tempMap);
                            }
                            // The page counter advances only after the whole array is read. If an
                            // exception occurs, the catch shows its text and nextPage stays the
                            // same, so the next refresh asks for the same page again.
                            nextPage = nextPage + 1;

                        } catch (Exception e) {
                            
                            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                    // The adapter is notified and the spinner stopped on both the zero-trips path
                    // and the parsed path.
                    mAdapter.notifyDataSetChanged();
                    refreshPassengerHistory.setRefreshing(false);


                    if (_proDialogue.isShowing()) {
                        _proDialogue.dialogDismiss();
                    }
                }
            }
        }

        @Override
        public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(getActivity()!=null) {

                        int nexPage=Integer.parseInt(strNextPage);

                        if(nexPage>=1) {
                            if (Utils.haveInternet(getActivity())) {
                                new GetHistory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            refreshPassengerHistory.setRefreshing(false);
                        }
                    }
                }
            }, 3000);

        }
    }
}
