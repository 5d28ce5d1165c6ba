/*
 * Final sign-up screen: it collects bank details and then posts the whole driver registration in
 * one multipart request. The SignUpData gathered by earlier steps arrives as the "transf"
 * parcelable on the hosting activity's intent and is read once in onCreate. Next validates the
 * five bank fields before uploading, while skip uploads straight away. UploadRequest builds and
 * sends the form on a background thread, and on success shows a verification dialog whose button
 * stores a logged-in state in default SharedPreferences and opens the driver home activity.
 */
package com.Zalnevan;

import com.ixtenia.driver.utils.Data;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obvenor.cabstartup.driverd.ActivityIxteNiaDriver;
import com.obvenor.cabstartup.driverd.R;
import com.google.android.gcm.GCMRegistrar;
import com.models.SignUpData;
import com.models.UpLoadData;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.HttpRequests;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontButton;

import java.io.File;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpStep4 extends BaseFragment implements View.OnClickListener {

    /**
     * Registration data from earlier steps; doInBackground reads step1, step2 and step3 from it,
     * so it must be set before any upload starts.
     */
    private SignUpData data;

    /**
     * Latest upload task, replaced by each call to startUpload.
     */
    private UploadRequest request;
    private FontButton next, skip;

    private EditText holderName, bankName, accountNumber, sortCode, bankAddress;

    private Dialogs mDialogs;

    /**
     * Default shared preferences; _ed is their editor, created once in onCreate and reused by
     * goToHome.
     */
    private SharedPreferences _sp;

    private SharedPreferences.Editor _ed;
    private boolean isSkip = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment, and any running UploadRequest that refers to
        // it, alive across configuration changes.
        setRetainInstance(true);

        // The parcelable is read only when the intent has extras; otherwise data stays null.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            if (intent.getExtras() != null)
                data = intent.getExtras().getParcelable("transf");
        }

        _sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        _ed = _sp.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.acitivity_signup_step4, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setTitle is inherited from BaseFragment.
        setTitle(getString(R.string.sign_up));

        holderName = (EditText) view.findViewById(R.id.holder_name);
        bankName = (EditText) view.findViewById(R.id.bank_name);
        sortCode = (EditText) view.findViewById(R.id.sort_code);
        bankAddress = (EditText) view.findViewById(R.id.address);
        accountNumber = (EditText) view.findViewById(R.id.account_number);

        next = (FontButton) view.findViewById(R.id.next);
        skip = (FontButton) view.findViewById(R.id.btn_skip);

        next.setOnClickListener(this);
        skip.setOnClickListener(this);

        mDialogs = new Dialogs(getActivity());

    }

    /**
     * Next checks the fields in a fixed order and flags only the first empty one, so the user
     * fixes one field per tap. Any other clicked view is treated as skip, which uploads without
     * this check.
     */
    @Override
    public void onClick(View v) {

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
            // isSkip is set here but is not read anywhere else in this class.
            isSkip = true;
            startUpload();
        }

    }

    /**
     * Without a connection only a toast is shown and no request is created, so the user can tap
     * again once online.
     */
    private void startUpload() {
        if (!Utils.haveInternet(getActivity()))
            mDialogs.makeToast(getString(R.string.error_internet));

        else {
            request = new UploadRequest();
            request.execute();
        }
    }

    /**
     * Called only from the verify dialog's button after a successful registration. The email is
     * saved as a string even if it is null, because it is concatenated with "".
     */
    private void goToHome() {
        _ed.putString("driver_email", "" + data.getStep1().getMail());
        _ed.putBoolean("login_status", true);
        _ed.commit();
        _ed.putString("AccountStatus", "Activated");
        _ed.putBoolean("account_status", true);
        _ed.commit();
        Intent intent = new Intent(getActivity(), ActivityIxteNiaDriver.class);
        // NEW_TASK together with CLEAR_TASK removes the sign-up screens from the back stack, so
        // Back from home cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    /**
     * Runs on a background thread while the loader is shown, and yields true only when the server
     * reports success. message carries the text for the failure toast.
     */
    private class UploadRequest extends AsyncTask<String, Void, Boolean> {

        private String message = "";

        @Override
        protected void onPreExecute() {
            mDialogs.showLoader();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpRequests request = new HttpRequests();

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // The image file part is added only when step1 has a non-empty image path; every other
            // field is sent as a text body.
            if (data != null && data.getStep1() != null)
                if (data.getStep1().getImage() != null && !data.getStep1().getImage().isEmpty()) {
                    FileBody filebody = new FileBody(new File(data.getStep1().getImage()));
                    builder.addPart("file", filebody);
                }

            Log.i("regId signup", GCMRegistrar.getRegistrationId(getActivity()));
            builder.addTextBody("regId", GCMRegistrar.getRegistrationId(getActivity()));
            builder.addTextBody("platform", "android");
            builder.addTextBody("txtb_name", data.getStep1().getFullName());
            builder.addTextBody("txtb_email", data.getStep1().getMail());
            builder.addTextBody("txtb_contactno", data.getStep1().getPhoneNumber());
            builder.addTextBody("txtb_gender", data.getStep1().getGender());
            builder.addTextBody("txtb_password", data.getStep1().getPassword());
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
            // The step3 list is read by position, so it needs at least six entries: 0 driving
            // licence, 1 taxi licence, 2 taxi insurance, 3 number plate badge, 4 taxi fitness, 5
            // MOT test. Each expiry date is sent as day/month/year with the stored month plus one;
            // for example day 5, month 0, year Y goes out as "5/1/Y".
            builder.addTextBody("drivinglicense", data.getStep3().get(0).getFileLink());
            builder.addTextBody("drivinglicenseexp", data.getStep3().get(0).getDay() + "/" + (data.getStep3().get(0).getMonth() + 1) + "/" + data.getStep3().get(0).getYear());

            builder.addTextBody("taxilicense", data.getStep3().get(1).getFileLink());
            builder.addTextBody("taxilicenseexp", data.getStep3().get(1).getDay() + "/" + (data.getStep3().get(1).getMonth() + 1) + "/" + data.getStep3().get(1).getYear());
            builder.addTextBody("taxiinsurance", data.getStep3().get(2).getFileLink());
            builder.addTextBody("taxiinsuranceexp", data.getStep3().get(2).getDay() + "/" + (data.getStep3().get(2).getMonth() + 1) + "/" + data.getStep3().get(2).getYear());
            builder.addTextBody("numberplatebadge", data.getStep3().get(3).getFileLink());
            builder.addTextBody("numberplatebadgeexp", data.getStep3().get(3).getDay() + "/" + (data.getStep3().get(3).getMonth() + 1) + "/" + data.getStep3().get(3).getYear());
            // MOT uses index 5 and fitness uses index 4, so the field order here does not follow
            // the list order.
            builder.addTextBody("mottest", data.getStep3().get(5).getFileLink());
            builder.addTextBody("mottestexp", data.getStep3().get(5).getDay() + "/" + (data.getStep3().get(5).getMonth() + 1) + "/" + data.getStep3().get(5).getYear());
            builder.addTextBody("taxifitness", data.getStep3().get(4).getFileLink());
            builder.addTextBody("taxifitnessexp", data.getStep3().get(4).getDay() + "/" + (data.getStep3().get(4).getMonth() + 1) + "/" + data.getStep3().get(4).getYear());

            // These log lines print the stored month without the +1 shift, so they can differ by
            // one from the values sent.
            Log.i("drivinglicenseexp", data.getStep3().get(1).getDay() + "/" + data.getStep3().get(1).getMonth() + "/" + data.getStep3().get(1).getYear());
            Log.i("taxiinsuranceexp", data.getStep3().get(2).getDay() + "/" + data.getStep3().get(2).getMonth() + "/" + data.getStep3().get(2).getYear());
            Log.i("numberplatebadgeexp", data.getStep3().get(3).getDay() + "/" + data.getStep3().get(3).getMonth() + "/" + data.getStep3().get(3).getYear());
            Log.i("mottestexp", data.getStep3().get(5).getDay() + "/" + data.getStep3().get(5).getMonth() + "/" + data.getStep3().get(5).getYear());
            Log.i("taxifitnessexp", data.getStep3().get(4).getDay() + "/" + data.getStep3().get(4).getMonth() + "/" + data.getStep3().get(4).getYear());

            // Bank fields are read straight from the EditTexts, so on the skip path they go out as
            // whatever was typed, possibly empty.
            builder.addTextBody("accountTitle", holderName.getText().toString());
            builder.addTextBody("bankTitle", bankName.getText().toString());
            builder.addTextBody("sortCode", sortCode.getText().toString());
            builder.addTextBody("txtb_businesscard", accountNumber.getText().toString());////It is accountNumber
            builder.addTextBody("branchAddress", bankAddress.getText().toString());
            Log.i("result", builder.toString());
            // The request blocks this background thread until the server replies.
            String result = request.requestPostMethodeWithFile(Data.URL_SERVER + "json.php?tag=driver_register", builder.build());
            Log.i("result", result);
            System.out.println("ok" + result);
            // When checkError flags the raw response, its error string becomes the toast message
            // and the task reports failure.
            if (request.checkError(result)) {
                message = HttpRequests.getErrorString(result);
                return false;

            } else
                try {
                    // A valid reply is JSON whose boolean "type" decides success and whose
                    // "message" is kept for display.
                    JSONObject mainObject = new JSONObject(result);
                    boolean type = mainObject.getBoolean("type");
                    message = mainObject.getString("message");
                    return type;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            // Reached only when the JSON could not be parsed, or lacked "type" or "message"; this
            // is reported as a parsing error.
            message = HttpRequests.getErrorString("Parsing error");
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the fragment is no longer attached, the result is dropped and no dialog or toast
            // is shown.
            if (getActivity() == null)
                return;

            if (mDialogs != null)
                mDialogs.dialogDismiss();

            // On success the user must confirm the verification dialog, and only its button calls
            // goToHome.
            if (result) {


                mDialogs.showUserVerifyDialog(getResources().getString(
                        R.string.asap_driver), getResources().getString(
                        R.string.user_verify), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialogs.dialogDismiss();
                        goToHome();
                    }
                }, new DialogInterface.OnCancelListener() {
                            // Cancelling the dialog does nothing, so the user stays on this
                            // screen.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        },
                        false);
            } else {

                // On failure the loader has already been dismissed, and the server or parsing
                // message is shown as a toast.
                if (mDialogs != null)
                    mDialogs.makeToast(message);
            }
        }
    }

}
