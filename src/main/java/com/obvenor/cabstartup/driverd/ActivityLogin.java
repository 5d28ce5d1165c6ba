/*
 * Runs the driver sign-in screen. It checks the typed email and password, then sends them with the
 * GCM registration id to the server's json.php login endpoint through a Volley POST. On success it
 * stores login, account and tax settings in the default shared preferences before opening
 * ActivityIxteNiaDriver. Failed or unparsable replies show an error dialog, and network errors
 * show a toast. The remember-me checkbox saves or clears the credentials in the same preferences,
 * and onCreate refills the fields from them; the register and lost-password links open their own
 * screens.
 */
package com.obvenor.cabstartup.driverd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gcm.GCMRegistrar;
import com.ixtenia.driver.otherclasses.Singleton;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontEditText;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends Activity implements View.OnClickListener {

    private EditText _etUserName;
    private FontEditText _etPassword;
    private Button _bRegister, _bRememberMe, _bLogin;
    /**
     * _clinet and _post are created in initializeOthers, while the login request itself goes
     * through Volley.
     */
    private HttpClient _clinet;
    private HttpPost _post;
    private SharedPreferences _sp;
    private SharedPreferences.Editor _ed;
    ProgressDialog _pDialogue;
    /**
     * mDialogs shows the loading indicator while the request runs; loginDialog shows error
     * messages.
     */
    private Dialogs loginDialog, mDialogs;
    /**
     * Shared singleton that receives the trimmed email on each login attempt.
     */
    private Singleton _stObj = Singleton.getInstance();
    private TextView lostPassword;
    private CheckBox chkRememberMe;
    boolean isRemember;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_login);
        initializeViews();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_etUserName.getWindowToken(), 0);
        setlistners();
        // initializeOthers must run before the remember-me check below, because it assigns _sp.
        initializeOthers();
        mDialogs = new Dialogs(this);
        loginDialog = new Dialogs(this);

        // When remember_me is set, the stored email and password refill the fields and the box is
        // ticked, so a single tap logs in again.
        isRemember = _sp.getBoolean("remember_me", false);
        if (isRemember) {
            _etUserName.setText(_sp.getString("driver_email_permanant", ""));
            _etPassword.setText(_sp.getString("driver_password", ""));
            chkRememberMe.setChecked(true);

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (_sp.getBoolean("complete_profile", false)) {
            _sp.getBoolean("complete_profile", true);
        }
    }

    private void initializeOthers() {
        _clinet = new DefaultHttpClient();
        // _post targets the same json.php endpoint that the Volley login URL uses.
        _post = new HttpPost(getResources().getString(R.string.app_base_url) + "json.php");
        Log.e("login Link", getResources().getString(R.string.app_base_url) + "json.php");
        _pDialogue = new ProgressDialog(this);
        _sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        _ed = _sp.edit();
    }

    private void setlistners() {
        _bRegister.setOnClickListener(this);
        _bRememberMe.setOnClickListener(this);
        _bLogin.setOnClickListener(this);
        lostPassword.setOnClickListener(this);
    }

    private void initializeViews() {
        _etPassword = (FontEditText) findViewById(R.id.etPasswordLogin);
        _etUserName = (EditText) findViewById(R.id.etUserNameLogin);
        _bRegister = (Button) findViewById(R.id.bRegisterLogin);
        _bRememberMe = (Button) findViewById(R.id.bRememberMeLogin);
        _bLogin = (Button) findViewById(R.id.bLoginLogin);
        chkRememberMe = (CheckBox) findViewById(R.id.checkBox1);
        lostPassword = (TextView) findViewById(R.id.lost_password);
        // Wraps the label in HTML underline tags so it looks like a link.
        lostPassword.setText(Html.fromHtml("<u>" + getString(R.string.lost_password) + "</u>"));
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.bLoginLogin) {
            // Checks the email format through Utils.hasEmail first, then the length. Fewer than 6
            // characters is rejected, so a 6-character password passes.
            if (!Utils.hasEmail(_etUserName.getText().toString())) {
                _etUserName.setError("Email Address not valid");
            } else if (_etPassword.getText().length() < 6) {
                _etPassword.setError("Password must be greater than 6 characters");
            } else {
                if (CheckInternet(this)) {
                    Log.i("regId login", GCMRegistrar.getRegistrationId(this));
                    // Only the email is Uri-encoded; for example, a plus sign in the address
                    // becomes %2B, so the server does not read it as a space.
                    String url = getResources().getString(R.string.app_base_url)
                            + "json.php?regId=" + GCMRegistrar.getRegistrationId(this) +
                            "&device_type=android&tag=login&tag_type=driver&" +
                            "email=" + Uri.encode(_etUserName.getText().toString().trim());
                    // The password travels in the request body, so it stays out of the URL
                    final String body = "password=" + Uri.encode(_etPassword.getText().toString().trim());

                    Log.e("login Length : ", "" + url.length());
                    Log.i("login URL : ", "" + url);

                    // A null jsonRequest alone would send no body, so the overrides below supply
                    // the form-encoded password instead. The reply is still parsed as a JSON
                    // object.
                    JsonObjectRequest req = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(final JSONObject result) {
                                    if (result == null) {
                                        Toast.makeText(getApplicationContext(), "Check your Internet", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Utils.print("Login Response: " + result.toString());
                                        String _statusAvailable = null;
                                        String _accountStatus = null;
                                        boolean type;
                                        String _errorMsg;

                                        try {
                                            // type is required; a missing key throws, and the
                                            // catch turns that into a failure with the generic
                                            // try-again message.
                                            type = result.getBoolean("type");
                                            _errorMsg = result.optString("message");
                                            if (type) {
                                                // curr_tax_fee is optional; when it is present, its
                                                // fee, currency and tax strings are stored in
                                                // preferences.
                                                if (result.optJSONObject("curr_tax_fee") != null) {
                                                    _ed.putString("fee", result.getJSONObject("curr_tax_fee").getString("fee"));
                                                    _ed.putString("currency", result.getJSONObject("curr_tax_fee").getString("currency"));
                                                    _ed.putString("tax", result.getJSONObject("curr_tax_fee").getString("tax"));
                                                    _ed.commit();
                                                }
                                                // Both status strings are required on success; if
                                                // either is missing, the whole login counts as
                                                // failed.
                                                _statusAvailable = result.getString("loginStatus");
                                                _accountStatus = result.getString("accountStatus");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            type = false;
                                            _errorMsg = getString(R.string.error_try_agian);
                                        }

                                        if (type) {
                                            // The main screen is started first and the preferences
                                            // are written after it, all before finish closes this
                                            // screen.
                                            startActivity(new Intent(getApplicationContext(), ActivityIxteNiaDriver.class));
                                            _ed.putString("driver_email", "" + _etUserName.getText().toString());
                                            _ed.putBoolean("login_status", true);
                                            _ed.commit();
                                            // For example, accountStatus "active" stores
                                            // AccountStatus "Activated", while any other value,
                                            // such as "inactive", stores "Deactivated".
                                            if (_accountStatus.compareTo("active") == 0) {
                                                _ed.putString("AccountStatus", "Activated");
                                                _ed.commit();
                                            } else {
                                                _ed.putString("AccountStatus", "Deactivated");
                                                _ed.commit();
                                            }
                                            // loginStatus "available" sets account_status true;
                                            // anything else sets it false.
                                            if (_statusAvailable.compareTo("available") == 0) {
                                                _ed.putBoolean("account_status", true);
                                                _ed.commit();
                                            } else {
                                                _ed.putBoolean("account_status", false);
                                                _ed.commit();
                                            }
                                            finish();
                                        } else {
                                            if (mDialogs != null && mDialogs.isShowing()) {
                                                mDialogs.dialogDismiss();
                                            }
                                            // _errorMsg holds either the server's message, which
                                            // optString makes empty text when it is absent, or the
                                            // try-again string after a parse error.
                                            loginDialog.loginErrorMsg(_errorMsg, new View.OnClickListener() {
                                                @Override
                                                public void onClick(final View v) {
                                                    loginDialog.dialogDismiss();
                                                }
                                            });
                                        }
                                    }

                                    // Dismissed again here for the success and null paths; the
                                    // isShowing guard makes a second call a no-op.
                                    if (mDialogs != null && mDialogs.isShowing()) mDialogs.dialogDismiss();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(final VolleyError error) {
                                    Utils.print("Login ErrorResponse: " + error.getMessage());
                                    Toast.makeText(getApplicationContext(), "Check your internet", Toast.LENGTH_SHORT).show();

                                    if (mDialogs != null && mDialogs.isShowing())
                                        mDialogs.dialogDismiss();
                                }
                            }) {
                        @Override
                        public String getBodyContentType() {
                            // Declares the body as form data, so the server reads password as an
                            // ordinary POST field.
                            return "application/x-www-form-urlencoded; charset=UTF-8";
                        }

                        @Override
                        public byte[] getBody() {
                            // getBytes uses the platform default charset, and the body is already
                            // percent-encoded ASCII from Uri.encode.
                            return body.getBytes();
                        }
                    };
                    // Caching is off and the URL's cache entry is removed, so each attempt reaches
                    // the server; a new queue is built on every click.
                    req.setShouldCache(false);
                    RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
                    queue.add(req);
                    queue.getCache().remove(url);
                    // The loader is shown after queueing, and every response or error path
                    // dismisses it.
                    mDialogs.showLoader();
                } else
                    loginDialog.loginErrorMsg(getString(R.string.error_internet), null);

                // Runs whether or not a request was sent, including when the device is offline.
                _stObj.setEmail("" + _etUserName.getText().toString().trim());
                // When checked, the flag, email and password are stored for onCreate to refill.
                // When unchecked, all three keys are removed in one commit.
                if (chkRememberMe.isChecked()) {
                    _ed.putBoolean("remember_me", true);
                    _ed.putString("driver_email_permanant", "" + _etUserName.getText().toString());
                    _ed.putString("driver_password", "" + _etPassword.getText().toString());
                    _ed.commit();
                } else {
                    _ed.remove("remember_me").remove("driver_email_permanant").remove("driver_password").commit();
                }
            }
        } else if (v.getId() == R.id.bRegisterLogin) {
            startActivity(new Intent(getApplicationContext(),
                    ActivityRegistrationForm.class));
            // Sets the register flag after starting the registration form, and this screen stays
            // in the back stack.
            _ed.putBoolean("register", true);
            _ed.commit();
        } else if (v.getId() == R.id.lost_password) {
            Intent intent = new Intent(this, LostPasswordActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Checks whether Wi-Fi or mobile data is connected.
     */
    public boolean CheckInternet(final Context ctx) {
        ConnectivityManager connec = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connec
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connec
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Only Wi-Fi and mobile networks count. A link that is still connecting, or another
        // network type such as Ethernet, returns false.
        if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
            return true;
        }
        return false;
    }

    /**
     * Unlike CheckInternet, looks at whichever network is active and also counts one that is still
     * connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
