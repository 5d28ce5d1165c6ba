/*
 * Shows the bank-details step of the profile edit, filled once from the driver's stored record,
 * then builds one multipart request holding every profile step and posts it to the update-driver
 * endpoint. The earlier steps arrive as a SignUpData parcel, and only this screen's five bank
 * fields are read from views. Next insists that all five are filled, while Skip sends them as they
 * stand. The post runs in UploadRequest off the main thread. On success the signed-in e-mail (and,
 * with remember-me, the password) is written to the prefs, and the app restarts at the driver
 * dashboard with a cleared task.
 */
package com.obvenor.cabstartup.driverd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;
import com.models.SignUpData;
import com.models.UpLoadData;
import com.ixtenia.driver.utils.Data;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.HttpRequests;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontButton;
import com.ixtenia.driver.widgets.FontTextView;

import java.io.File;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of the profile edit: the bank details, prefilled from the driver's get_driver.php
 * reply ("serverData"), then every step ("transf") sent to update_driver_info with the same
 * fields as the sign-up's driver_register (SignUpStep4).
 */
public class ProfileActivityFour extends ActionBarActivity implements View.OnClickListener {

    /**
     * The steps collected before this screen, read from the "transf" extra; the upload reads steps
     * one to three from it.
     */
    private SignUpData data;

    /**
     * The running upload; a new one is created for each press.
     */
    private UploadRequest request;
    private FontButton next, skip;

    private EditText holderName, bankName, accountNumber, sortCode, bankAddress;

    private Dialogs mDialogs;

    private SharedPreferences _sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_signup_step4);

        // The prefs hold the signed-in driver's e-mail, which is sent as txtb_did, and the
        // remember-me flag that is read after a successful update.
        _sp = PreferenceManager.getDefaultSharedPreferences(this);

        ((FontTextView) findViewById(R.id.heading)).setText(getString(R.string.profile));

        holderName = (EditText) findViewById(R.id.holder_name);
        bankName = (EditText) findViewById(R.id.bank_name);
        sortCode = (EditText) findViewById(R.id.sort_code);
        bankAddress = (EditText) findViewById(R.id.address);
        accountNumber = (EditText) findViewById(R.id.account_number);

        // Both buttons share onClick, which tells them apart by id.
        next = (FontButton) findViewById(R.id.next);
        skip = (FontButton) findViewById(R.id.btn_skip);

        next.setOnClickListener(this);
        skip.setOnClickListener(this);

        mDialogs = new Dialogs(this);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            data = intent.getExtras().getParcelable("transf");
            // Only on first creation, so text typed before a rotation is kept.
            if (savedInstanceState == null) {
                setServerData(intent.getExtras().getString("serverData"));
            }
        }
    }

    /**
     * The reply's bank fields carry the same names as the parts sent back; a missing one leaves
     * its field empty.
     */
    private void setServerData(String serverData) {
        // A null or unparsable reply is caught here and leaves the fields as the layout has them.
        try {
            JSONObject info = new JSONObject(serverData);
            holderName.setText(info.optString("accountTitle"));
            bankName.setText(info.optString("bankTitle"));
            sortCode.setText(info.optString("sortCode"));
            // The account number is read from txtb_businesscard, the same name it is sent back
            // under.
            accountNumber.setText(info.optString("txtb_businesscard"));
            bankAddress.setText(info.optString("branchAddress"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        // The fields are checked in screen order, and only the first empty one gets an error, so
        // each press shows at most one.
        if (v.getId() == R.id.next) {
            if (holderName.getText().length() == 0) {
                holderName.setError(getString(R.string.error_field_must_not_be_empty));
            } else if (bankName.getText().length() == 0) {
                bankName.setError(getString(R.string.error_field_must_not_be_empty));
            } else if (sortCode.getText().length() == 0) {
                sortCode.setError(getString(R.string.error_field_must_not_be_empty));
            } else if (accountNumber.getText().length() == 0) {
                accountNumber.setError(getString(R.string.error_field_must_not_be_empty));
            } else if (bankAddress.getText().length() == 0) {
                bankAddress.setError(getString(R.string.error_field_must_not_be_empty));
            } else {
                startUpload();
            }

        } else {
            // Skip sends the other steps with the bank fields as they stand.
            startUpload();
        }

    }

    private void startUpload() {
        // Without a connection only a toast is shown and no request is made, so the driver can
        // press again.
        if (!Utils.haveInternet(this))
            mDialogs.makeToast(getString(R.string.error_internet));

        else {
            // execute runs the task on AsyncTask's default serial executor.
            request = new UploadRequest();
            request.execute();
        }
    }

    private void goToHome() {
        Intent intent = new Intent(this, ActivityIxteNiaDriver.class);
        // Clearing the task removes the profile steps from the back stack, so Back from the
        // dashboard does not return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Adds one document's link and expiry only when this edit set them: a document not uploaded
     * again has no link, and an expiry not picked again still holds today's date.
     */
    private void addDocument(MultipartEntityBuilder builder, String name, UpLoadData doc) {
        if (doc.getFileLink() != null) {
            builder.addTextBody(name, doc.getFileLink());
        }
        // A document whose expiry was picked again is sent as its name plus "exp", for example
        // drivinglicenseexp; a picked month index of 2 goes out as 3.
        if (doc.isDateSet()) {
            // The picker's month counts from 0; the server keeps day/month/year as the sign-up sends it, month from 1.
            builder.addTextBody(name + "exp", doc.getDay() + "/" + (doc.getMonth() + 1) + "/" + doc.getYear());
        }
    }

    private class UploadRequest extends AsyncTask<String, Void, Boolean> {

        /**
         * Set by doInBackground to the server's text or an error text on every path, and shown as
         * a toast after each attempt.
         */
        private String message = "";

        @Override
        protected void onPreExecute() {
            mDialogs.showLoader();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpRequests request = new HttpRequests();

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Browser-compatible mode writes the part headers the way a web form upload does.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // A new photo is attached as the "file" part only when step one holds a non-empty
            // path; otherwise no file part is sent.
            if (data.getStep1().getImage() != null && !data.getStep1().getImage().isEmpty()) {
                FileBody filebody = new FileBody(new File(data.getStep1().getImage()));
                builder.addPart("file", filebody);
            }

            // The device's current GCM registration id is sent with every update.
            builder.addTextBody("regId", GCMRegistrar.getRegistrationId(ProfileActivityFour.this));
            builder.addTextBody("platform", "android");
            builder.addTextBody("txtb_name", data.getStep1().getFullName());
            // The signed-in driver's e-mail identifies the record to update; txtb_email is the one step one shows.
            builder.addTextBody("txtb_did", _sp.getString("driver_email", ""));
            builder.addTextBody("txtb_email", data.getStep1().getMail());
            builder.addTextBody("txtb_contactno", data.getStep1().getPhoneNumber());
            // The profile form gives "male"/"female"; the server stores "m"/"f", which is what
            // ProfileOneFragment compares against when it shows the record again.
            builder.addTextBody("txtb_gender", data.getStep1().getGender().substring(0, 1).toLowerCase());
            // The password is left unchanged when the field was left empty.
            if (data.getStep1().getPassword() != null) {
                builder.addTextBody("txtb_password", data.getStep1().getPassword());
            }
            builder.addTextBody("txtb_address", data.getStep1().getAddress());
            builder.addTextBody("txtb_city", data.getStep1().getCity());
            builder.addTextBody("txtb_country", data.getStep1().getCountry());
            builder.addTextBody("txtb_brand", data.getStep2().getCarBrand());
            builder.addTextBody("txtb_model", data.getStep2().getCarModel());
            builder.addTextBody("txtb_year", data.getStep2().getCartYear());
            builder.addTextBody("txtb_vtype", data.getStep2().getCarType());
            builder.addTextBody("txtb_regno", data.getStep2().getRegNo());
            builder.addTextBody("txtb_servicesdata", data.getStep2().getServicesData());
            builder.addTextBody("serv_status", data.getStep2().getServicesStatus());
            builder.addTextBody("txtb_langdata", data.getStep2().getLangData());
            builder.addTextBody("lang_status", data.getStep2().getLangStatus());

            // Step three is read by position and must hold at least six entries, in the order of
            // the part names below.
            addDocument(builder, "drivinglicense", data.getStep3().get(0));
            addDocument(builder, "taxilicense", data.getStep3().get(1));
            addDocument(builder, "taxiinsurance", data.getStep3().get(2));
            addDocument(builder, "numberplatebadge", data.getStep3().get(3));
            addDocument(builder, "taxifitness", data.getStep3().get(4));
            addDocument(builder, "mottest", data.getStep3().get(5));

            // The bank parts use the same names that setServerData reads them with, so a saved
            // record comes back into the same fields.
            builder.addTextBody("accountTitle", holderName.getText().toString());
            builder.addTextBody("bankTitle", bankName.getText().toString());
            builder.addTextBody("sortCode", sortCode.getText().toString());
            builder.addTextBody("txtb_businesscard", accountNumber.getText().toString());////It is accountNumber
            builder.addTextBody("branchAddress", bankAddress.getText().toString());

            String result = request.requestPostMethodeWithFile(Data.URL_UPDATE_DRIVER, builder.build());
            Log.i("result", result);
            // A transport error is checked first. Otherwise the reply must be JSON with a boolean
            // "type" and a "message"; a missing key or bad JSON falls through to the parsing-error
            // text.
            if (request.checkError(result)) {
                message = HttpRequests.getErrorString(result);
                return false;

            } else
                try {
                    JSONObject mainObject = new JSONObject(result);
                    boolean type = mainObject.getBoolean("type");
                    message = mainObject.getString("message");
                    return type;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            // Reached only when the JSON could not be read; the task then reports failure.
            message = HttpRequests.getErrorString("Parsing error");
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The loader is dismissed and the message is shown on both outcomes; only success goes
            // on.
            if (mDialogs != null)
                mDialogs.dialogDismiss();

            mDialogs.makeToast(message);

            if (result) {
                // Keeps the signed-in e-mail and the login screen's remembered password (kept only while
                // remember-me is ticked) in step with the server.
                _sp.edit().putString("driver_email", data.getStep1().getMail()).commit();
                if (data.getStep1().getPassword() != null && _sp.getBoolean("remember_me", false)) {
                    _sp.edit().putString("driver_password", data.getStep1().getPassword()).commit();
                }
                // Only a successful update leaves this screen; a failure keeps the typed bank
                // details for another try.
                goToHome();
            }
        }
    }

}
