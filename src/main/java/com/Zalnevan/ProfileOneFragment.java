/*
 * Loads the signed-in driver's profile and shows it as the first step of editing, then passes the
 * edited step to ProfileTwoActivity. When the view is created, two POST requests go out at the
 * same time: one for vehicle types and one for the driver record, which jsonParsing writes into
 * the fields and spinners. The spinners start locked and are unlocked by the edit link. The next
 * button checks the fields in a fixed order and needs a parsed driver record. It packs the fields
 * into a SignUp1Data inside the fragment's SignUpData and starts the next activity with the raw
 * server texts as extras. A camera or gallery picture is saved as ProfileImage.jpg in the app's
 * files directory, and its path is kept in _filePath for that step data.
 */
package com.Zalnevan;

import com.ixtenia.driver.utils.Data;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obvenor.cabstartup.driverd.App;
import com.obvenor.cabstartup.driverd.ProfileTwoActivity;
import com.obvenor.cabstartup.driverd.R;
import com.models.SignUp1Data;
import com.models.SignUpData;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontButton;
import com.ixtenia.driver.widgets.FontEditText;
import com.ixtenia.driver.widgets.FontTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileOneFragment extends Fragment {
    /**
     * Index 0 is the hint; the spinner listener maps 1 to "male" and 2 to "female", and
     * jsonParsing selects 1 or 2 from the server value.
     */
    String[] genderStr = {"Select Gender", "Male", "Female"};
    private FontEditText etName, etEmail, etPhone, etaddress, etPass, etPassRepeat, uploadPhoto, etCity;
    private FontButton nextBtn;
    private Spinner spCountry, spGender;
    private ImageView back;
    private FontTextView title;
    /**
     * Written by the spinner listeners; 0 means the hint is still selected, and the next button
     * rejects that for both spinners.
     */
    private int countryPosition, genderPosition;
    private SignUpData data;
    /**
     * Stays null until a picture is saved; on success it holds the absolute path of
     * ProfileImage.jpg, which becomes the step data's image.
     */
    private String _filePath = null;
    /**
     * Holds whichever value was written last: "male"/"female" from the spinner listener or the raw
     * txtb_gender text from the server record.
     */
    private String gender;
    private static final int SELECT_PICTURE = 22;
    private TextView editProfile;
    private Dialogs loader, loaderGetDriver;
    /**
     * Raw body of the vehicle types reply, kept unparsed; null until that reply arrives, and
     * passed on as the "taxiType" extra either way.
     */
    private String taxiTypes = null;
    private String userType, country;
    /**
     * Parsed driver record; the next button refuses to continue while it is null, and it is sent
     * on as text in the "serverData" extra.
     */
    private JSONObject infoJsonObject;
    private SharedPreferences sp;
    /**
     * The record's vehicleDetails object as text, sent as the "taxiDetails" extra.
     */
    private String taxiDetails;

    ArrayAdapter<String> adapterGender, adapterCountry;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Created only when missing, so step data already held by this fragment instance survives
        // when its view is rebuilt.
        if (data == null) {
            data = new SignUpData();
        }
        return inflater.inflate(R.layout.profile_one_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before the requests below, because the driver request's getParams reads
        // driver_email from it.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Views have to be found before setListeners attaches handlers to them.
        initializeViews(view);
        setListeners();

        // The spinners stay locked until the edit link is tapped, so loading the record cannot be
        // mistaken for user edits.
        spGender.setEnabled(false);
        spCountry.setEnabled(false);

        title.setText(getString(R.string.profile));

        loader = new Dialogs(getActivity());
        loaderGetDriver = new Dialogs(getActivity());

        // The first entry is a hint and cannot be picked
        adapterGender = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, genderStr) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return super.isEnabled(position);
                }
            }
        };
        adapterGender.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spGender.setAdapter(adapterGender);
        // Uses the same hint rule as the gender adapter, so entry 0 of Utils.countriesList cannot
        // be picked and countryPosition 0 counts as no country.
        adapterCountry = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, Utils.countriesList) {

            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return super.isEnabled(position);
                }
            }
        };
        adapterCountry.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spCountry.setAdapter(adapterCountry);


        // Both requests are queued together and may answer in either order; next depends only on
        // the driver record, so taxiTypes can still be null when the user moves on.
        getVehicleTypesVolleyRequest();
        getDriverVolleyRequest();
    }

    private void setListeners() {
        nextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (infoJsonObject == null) {
                    // No driver record was read (the request failed, has not answered yet, or its
                    // reply was not the record), so the next steps would have nothing to start from.
                    Toast.makeText(getActivity(), getString(R.string.error_try_agian), Toast.LENGTH_SHORT).show();
                } else if (etName.getText().length() == 0) {
                    // Checks run top to bottom and only the first failure is reported; with an
                    // empty name and a bad email, only the name error shows.
                    etName.setError(getString(R.string.error_field_must_not_be_empty));
                } else if (!Utils.hasEmail(etEmail.getText().toString())) {
                    etEmail.setError(getString(R.string.error_email_address_not_valid));
                } else if (etPhone.getText().length() < 5) {
                    // Accepts five or more characters: "1234" is rejected and "12345" passes.
                    etPhone.setError(getString(R.string.atleast_ten_digits));
                } else if (genderPosition == 0) {
                    Toast.makeText(getActivity(), "Select gender", Toast.LENGTH_SHORT).show();
                } else if (!etPassRepeat.getText().toString().equals(etPass.getText().toString())) {
                    // Two empty password fields match, so the user can continue without typing a
                    // password.
                    etPassRepeat.setError(getString(R.string.error_again_password));
                } else if (etaddress.getText().length() == 0) {
                    etaddress.setError(getString(R.string.error_field_must_not_be_empty));
                } else if (countryPosition == 0) {
                    Toast.makeText(getActivity(), "Select country", Toast.LENGTH_SHORT).show();
                } else if (etCity.getText().length() == 0) {
                    etCity.setError(getString(R.string.error_field_must_not_be_empty));
                } else {
                    Intent intent = new Intent(getActivity(), ProfileTwoActivity.class);

                    SignUp1Data stepData = new SignUp1Data();

                    stepData.setAddress(etaddress.getText().toString());
                    stepData.setCity(etCity.getText().toString());
                    // countryPosition indexes the same array that backs the country adapter, so it
                    // maps straight to the chosen name.
                    stepData.setCountry(Utils.countriesList[countryPosition]);
                    stepData.setFullName(etName.getText().toString());
                    stepData.setGender(gender);
                    stepData.setMail(etEmail.getText().toString());

                    // A password is put on the step data only when one was typed; left empty,
                    // setPassword is never called.
                    if (!etPass.getText().toString().equals("")) {
                        stepData.setPassword(etPass.getText().toString());
                    }
                    // Null when no picture was saved in this fragment, even if the server record
                    // already marked an image.
                    stepData.setImage(_filePath);
                    stepData.setPhoneNumber(etPhone.getText().toString());

                    // The step is stored on the fragment's SignUpData, so the later steps receive
                    // it together with what data already holds.
                    data.setStep1(stepData);
                    intent.putExtra("transf", data);
                    Log.i("infoObject", infoJsonObject.toString());

                    // The record goes as text, and taxiTypes and taxiDetails go as raw strings, so
                    // the next activity has to parse them again.
                    intent.putExtra("serverData",infoJsonObject.toString());
                    intent.putExtra("taxiType", taxiTypes);
                    intent.putExtra("taxiDetails", taxiDetails);
                    startActivity(intent);


                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Unlocks the profile fields, the photo picker and both spinners, then hides the link so
        // it can only be tapped once for this view.
        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etCity.setEnabled(true);
                etName.setEnabled(true);
                etEmail.setEnabled(true);
                etPhone.setEnabled(true);
                etaddress.setEnabled(true);
                uploadPhoto.setEnabled(true);
                spGender.setEnabled(true);
                spCountry.setEnabled(true);
                editProfile.setVisibility(View.GONE);
            }
        });
        // Opens an action sheet with camera, gallery and cancel actions; each action dismisses the
        // sheet, and a chosen picture comes back through onActivityResult.
        uploadPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Dialogs d = new Dialogs(getActivity());
                d.showActionSheet(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.startCameraByIntent(ProfileOneFragment.this);
                        d.dialogDismiss();
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.startGalleryByIntent(ProfileOneFragment.this);
                        d.dialogDismiss();
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        d.dialogDismiss();
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
            }
        });

        // Stores the raw position, hint included; the next button is what rejects 0.
        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countryPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 leaves gender unchanged, but genderPosition becomes 0, which the next
                // button rejects.
                if (position == 1) {
                    gender = "male";
                } else if (position == 2) {
                    gender = "female";
                }
                genderPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Reads the MediaStore orientation column for the URI; it returns -1 when the query finds no
     * row and otherwise the stored degrees, for example 90 for a picture taken sideways.
     */
    public static int getOrientation(Activity context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        int orientation;
        if (cursor.getCount() == 0) {
            orientation = -1;
        } else {
            cursor.moveToFirst();
            orientation = cursor.getInt(0);
            cursor.close();
        }
        return orientation;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String picTag = "ProfileImage";
        // A cancelled or failed pick skips everything below, so the previous _filePath and label
        // stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            String imgname = picTag + ".jpg";
            Dialogs myDialogs = new Dialogs(getActivity());
            String path1 = getActivity().getFilesDir().toString();
            // Both sources write the same file in app-private storage, so each new picture
            // replaces the previous one.
            File file = new File(path1, imgname);

            // Gallery result: the picture is read from its content URI, rotated upright and saved.
            if (requestCode == SELECT_PICTURE) {
                try {

                    InputStream istream = getActivity().getContentResolver().openInputStream(data.getData());
                    Uri photo = data.getData();

                    // Holds the URI's path only for now; success replaces it with the saved file's
                    // path, and the catch clears it.
                    _filePath = photo.getPath();
                    int oritation = getOrientation(getActivity(), photo);
                    System.out.println("file orietation: " + oritation);
                    Matrix matrix = new Matrix();
                    // Only positive angles rotate; 0 or the -1 "no row" result leaves the matrix
                    // unrotated.
                    if (oritation > 0)
                        matrix.postRotate(oritation);

                    // The picture is forced to 600x600 without keeping its aspect ratio, then
                    // copied through the matrix; a 90 degree turn of the square still gives
                    // 600x600.
                    Bitmap map = BitmapFactory.decodeStream(istream);
                    Bitmap map1 = Bitmap
                            .createScaledBitmap(map, 600, 600, true);

                    map = Bitmap.createBitmap(map1, 0, 0, 600, 600,
                            matrix, true);

                    FileOutputStream fos = new FileOutputStream(file);

                    // Saved as JPEG at quality 100, overwriting any earlier ProfileImage.jpg.
                    map.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    istream.close();
                    fos.close();
                    _filePath = file.getAbsolutePath();

                } catch (Exception e) {
                    e.printStackTrace();
                    // The picture's own path set above is no file that step four can send.
                    _filePath = null;
                    myDialogs.makeToast(getString(R.string.error_try_agian));
                }

            } else if (requestCode == REQUEST_CAMERA) {
                try {

                    Matrix matrix = new Matrix();

                    matrix.postRotate(90);
                    // Camera result: uses the small bitmap returned in the "data" extra and saves
                    // it scaled to 400x400.
                    Bitmap b = (Bitmap) data.getExtras().get("data");
                    Bitmap s = Bitmap.createScaledBitmap(b, 400, 400, true);
                    FileOutputStream fos = new FileOutputStream(file);
                    s.compress(Bitmap.CompressFormat.JPEG, 100,
                            fos);
                    _filePath = file.getAbsolutePath();
                    fos.close();

                } catch (Exception e) {
                    // On failure _filePath keeps whatever value it held before this result.
                    e.printStackTrace();
                    myDialogs.makeToast(getString(R.string.error_try_agian));
                }
            }

            // The label reflects _filePath after either branch; a failed gallery pick sets it to
            // null and so resets the label to "Upload Image".
            if (_filePath != null) {
                uploadPhoto.setTextColor(Color.GREEN);
                uploadPhoto.setText("Image Uploaded");
            } else {
                uploadPhoto.setTextColor(getResources().getColor(R.color.button_light_gray));
                uploadPhoto.setText("Upload Image");
            }
        }

    }

    /**
     * Compared with the request code in onActivityResult to pick the camera branch.
     */
    public static final int REQUEST_CAMERA = 23;

    /**
     * Binds each field to its layout id; the edit link, the listeners and jsonParsing all depend
     * on these references.
     */
    private void initializeViews(View v) {
        back = (ImageView) v.findViewById(R.id.back);
        title = (FontTextView) v.findViewById(R.id.heading);
        editProfile = (TextView) v.findViewById(R.id.edit_profile);

        etName = (FontEditText) v.findViewById(R.id.full_name);
        etEmail = (FontEditText) v.findViewById(R.id.etUserNameLogin);
        etPhone = (FontEditText) v.findViewById(R.id.phone_number);
        spGender = (Spinner) v.findViewById(R.id.gender);
        etaddress = (FontEditText) v.findViewById(R.id.address);
        etPass = (FontEditText) v.findViewById(R.id.etPasswordLogin);
        etPassRepeat = (FontEditText) v.findViewById(R.id.repeat_password);

        spCountry = (Spinner) v.findViewById(R.id.country);
        etCity = (FontEditText) v.findViewById(R.id.city);
        nextBtn = (FontButton) v.findViewById(R.id.next);
        uploadPhoto = (FontEditText) v.findViewById(R.id.signup_photo_et);
    }

    static String firstPart = "", thirdPart = "";

    /**
     * Fetches the driver record by posting the stored driver_email as txtb_did, sending "" when
     * none is stored. A reply goes to jsonParsing, and any error shows its cause or a timeout
     * message.
     */
    public void getDriverVolleyRequest() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Data.URL_SERVER + Utils.GET_DRIVER_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.i("getDriver", result);
                jsonParsing(result);
                // The loader is shown only when the request was queued, so there is nothing to
                // dismiss when the device was offline.
                if (loaderGetDriver.isShowing()) {
                    loaderGetDriver.dialogDismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loaderGetDriver != null && loaderGetDriver.isShowing())
                    loaderGetDriver.dialogDismiss();
                // The reply can arrive after the fragment has left its activity; the toast is
                // skipped then.
                if (getActivity() != null) {
                    if (error.getCause() != null) {
                        Toast.makeText(getActivity(), error.getCause().getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_connection_timeout), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("txtb_did", sp.getString("driver_email", ""));

                return parameters;
            }
        };

        // Timeout of 5000 ms per attempt, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ((App) getActivity().getApplication()).getRequestQueue().getCache().clear();
        // When offline nothing is sent, so infoJsonObject stays null and the next button keeps
        // showing the retry error.
        if (Utils.haveInternet(getActivity())) {
            ((App) getActivity().getApplication()).getRequestQueue().add(stringRequest);
            loaderGetDriver.showLoader();
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches vehicle types with no parameters and the default retry policy, keeping the body as
     * text in taxiTypes.
     */
    private void getVehicleTypesVolleyRequest() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Data.URL_SERVER + Utils.VEHICHLE_TYPES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Stored without any check of its content.
                taxiTypes = response;

                if (loader != null && loader.isShowing())
                    loader.dialogDismiss();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loader != null && loader.isShowing())
                    loader.dialogDismiss();
                if (getActivity() != null) {
                    if (error.getCause() != null) {
                        Toast.makeText(getActivity(), error.getCause().getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_connection_timeout), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        ((App) getActivity().getApplication()).getRequestQueue().getCache().clear();
        if (Utils.haveInternet(getActivity())) {
            ((App) getActivity().getApplication()).getRequestQueue().add(stringRequest);
            loader.showLoader();
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the form from the driver record. getJSONObject and getString throw when a key is
     * missing, so views filled before the missing key keep their new text, while the catch clears
     * infoJsonObject.
     */
    private void jsonParsing(String result) {
        try {
            infoJsonObject = new JSONObject(result);
            // vehicleDetails must be a JSON object, or the whole record is rejected through the
            // catch.
            JSONObject jObject = infoJsonObject.getJSONObject("vehicleDetails");
            taxiDetails = jObject.toString();
            // A non-empty fbid only marks the photo as present; _filePath stays null, so the step
            // data carries no image unless a new one is picked.
            if(infoJsonObject.getString("fbid")!=null && !infoJsonObject.getString("fbid").isEmpty() && infoJsonObject.getString("fbid")!="")
            {
                uploadPhoto.setTextColor(Color.GREEN);
                uploadPhoto.setText("Image Uploaded");
            }
            etName.setText(infoJsonObject.getString("txtb_name"));
            etEmail.setText(infoJsonObject.getString("txtb_email"));
            etPhone.setText(infoJsonObject.getString("txtb_contactno"));
            etaddress.setText(infoJsonObject.getString("txtb_address"));
            etCity.setText(infoJsonObject.getString("txtb_city"));
            gender = infoJsonObject.getString("txtb_gender");
            country = infoJsonObject.getString("txtb_country");
            userType = infoJsonObject.getString("txtb_typeofuser");
            // These static Utils fields are shared app-wide, so later screens read the values of
            // the last parsed record.
            Utils.taxiServices=infoJsonObject.getString("services");
            Utils.driverLang=infoJsonObject.getString("languages");
            // Only "m" in either case selects Male (index 1); any other value selects Female
            // (index 2). For example "M" gives 1 and "f" gives 2.
            if (gender.compareToIgnoreCase("m") == 0) {
                spGender.setSelection(1);
            } else {
                spGender.setSelection(2);
            }
            // An unknown country gives position 0, the hint, which the next button rejects until
            // the user picks one.
            spCountry.setSelection(getPosition(Utils.countriesList, country));
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not the whole record counts as none: next stays on this step.
            infoJsonObject = null;
        }
    }

    /**
     * Compares case-insensitively over the whole array, and the last match wins; no match returns
     * 0. With {"Select", "India"}, "india" gives 1 and "Mars" gives 0.
     */
    private int getPosition(String[] items, String target) {
        int position = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].compareToIgnoreCase(target) == 0) {
                position = i;
            }

        }
        if (position <= -1) {
            position = 0;
        }
        return position;
    }
}
