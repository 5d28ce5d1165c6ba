/*
 * Shows a Google map for the driver and, in five-second cycles, posts the driver's collected GPS
 * readings to the server and redraws the passengers the server returns as markers. A
 * CountDownTimer created in onCreate appends readings from ServiceGpsTracker to the shared
 * LatLngString on its ticks; its onFinish starts a CheckDataBase task and restarts the timer.
 * CheckDataBase posts that string with the stored email through the client and request built in
 * initialzeOthers, and parses the reply as JSON on a background thread. On the UI thread it then
 * clears the map, adds a marker for each passenger and empties the string. initialzeViews must run
 * before initialzeOthers, because the latter uses the map the former fetches.
 */
package com.obvenor.cabstartup.driverd;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixtenia.driver.otherclasses.ServiceGpsTracker;
import com.ixtenia.driver.otherclasses.Singleton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class ActivityNearDriverMap extends Activity implements GoogleMap.OnMyLocationChangeListener {

    private GoogleMap _googleMap;
    /**
     * Accumulates readings as "lat-lng||" pairs between uploads. onPostExecute resets it only when
     * a non-null reply arrives, so after a failed request the next upload also carries the older
     * readings.
     */
    String LatLngString = "";
    private ServiceGpsTracker _gps;

    int g_Count = 0;
    ArrayList<String> _coords = new ArrayList<String>(10);
    /**
     * Milliseconds counted by the ticks. It is reset to 0 once it reaches 4000, and it carries
     * over when the timer restarts.
     */
    int countTimer = 0;

    // for sending driver location to driver server ---------------------
    private HttpClient _clinet;
    private HttpPost _post;
    CountDownTimer cdt;


    double lat;
    double lng;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_driver_map);

        initialzeViews();
        initialzeOthers();


        cdt = new CountDownTimer(5000, 500) {

            @Override
            public void onTick(long millisUntilFinished) {

                // Each tick that finds the counter below 4000 appends one reading and adds 500.
                // That gives eight readings (at counts 0, 500 … 3500) before the counter reaches
                // 4000; the following tick takes no reading and only resets the counter to 0.
                if (countTimer >= 4000) {

                    countTimer = 0;
                } else {

                    // A new tracker is created on every tick and read at once.
                    _gps = new ServiceGpsTracker(getApplicationContext());

                    LatLngString += _gps.getLatitude() + "-" + _gps.getLongitude() + "||";
                    countTimer += 500;
                }
            }

            @Override
            public void onFinish() {
                // send the collected positions, then restart the timer
                new CheckDataBase().execute("");
                // Restarting from onFinish repeats the five-second cycle until onDestroy cancels
                // the timer.
                cdt.start();
            }
        }.start();


    }


    /**
     * Sends the accumulated readings and returns the parsed server reply. It returns null when the
     * request throws, the status is not 200, or the body can't be read or parsed as JSON.
     */
    public class CheckDataBase extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * The readings come from the shared LatLngString field, not from the task parameters.
         */
        @Override
        protected JSONObject doInBackground(String... params) {

            Log.e("locations", "" + LatLngString);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("txtb_email", Singleton.getInstance().getEmail()));
            nameValuePairs.add(new BasicNameValuePair("txtb_locations", "" + LatLngString));

            try {
                // Url Encoding the POST parameters
                _post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                // writing exception to log
                e.printStackTrace();
            }

            Log.e("post", "" + _post);
            JSONObject jObj = null;
            // Making a request to url and getting response
            HttpResponse response = null;
            try {
                // Network errors are only logged. They leave response null, so the method returns
                // null and the readings are kept for the next cycle.
                response = _clinet.execute(_post);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Checking response
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                // Server response

                HttpEntity e = response.getEntity();
                // The body is parsed only if reading it succeeded; a read or parse failure leaves
                // jObj null.
                String data = null;
                try {
                    data = EntityUtils.toString(e);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                try {
                    if (data != null)
                        jObj = new JSONObject(data);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return jObj;
        }

        /**
         * Runs on the UI thread, so the map can be changed here.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            // Response Handler
            if (result != null) {
                Log.e("Driver update Response", "" + result);

                JSONArray ja = new JSONArray();
                try {
                    // A reply without "all_passengers" throws JSONException. That skips clearing
                    // and redrawing the markers, but the string is still reset below.
                    ja = result.getJSONArray("all_passengers");

                    // the markers of the last answer go, so each passenger shows once, where the server has them now
                    _googleMap.clear();
                    List<Marker> _riders = new ArrayList<Marker>();
                    for (int i = 0; i < ja.length(); i++) {
                        // Each element needs numeric "txtb_latit" and "txtb_longi" values. A bad
                        // element ends the loop and keeps the markers already added.
                        JSONObject jobj = ja.getJSONObject(i);

                        Marker marker = _googleMap.addMarker(new MarkerOptions()
                                .title("Passenger")
                                .position(new LatLng(jobj.getDouble("txtb_latit"), jobj.getDouble("txtb_longi")))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pass_icon)));

                        _riders.add(marker);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Clearing only after a reply means the next upload carries just the readings
                // taken since then.
                LatLngString = "";


            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling breaks the restart loop in onFinish; otherwise the timer would keep posting
        // after the activity is destroyed.
        cdt.cancel();
        super.onDestroy();
    }


    private void initialzeOthers() {

        // Uses the map fetched in initialzeViews, so this method must run after it.
        _googleMap.setMyLocationEnabled(true);
        _googleMap.setOnMyLocationChangeListener(this);

        _clinet = new DefaultHttpClient();
        // The endpoint is the base URL resource plus a fixed path. This one request object is
        // reused for every upload.
        _post = new HttpPost(getResources().getString(R.string.app_base_url) + "webservices/update_driver_location.php");

    }


    private void initialzeViews() {
        android.app.FragmentManager fm = getFragmentManager();
        android.app.Fragment mf = fm.findFragmentById(R.id.mapNearDriverMap);
        // getMap returns the map synchronously, which is why onCreate carries the deprecation
        // suppression.
        _googleMap = ((MapFragment) mf).getMap();
    }

    /**
     * Location updates from the map arrive here and are discarded; the uploaded positions come
     * from ServiceGpsTracker.
     */
    @Override
    public void onMyLocationChange(Location location) {
    }
}
