/*
 * A sign-up step screen that collects six documents, each with a photo and a future expiry date,
 * and uploads each photo as soon as it is chosen. Each upload or expiry view carries a tag string
 * that indexes both the data list and one of six per-document upload tasks. Picking a photo goes
 * through an action sheet, then the camera or gallery result, then a resized JPEG in app storage,
 * then an UploadRequest that records the returned link. The next button only moves on once every
 * task exists, none is running and every entry has both a picture and a date.
 */
package com.Zalnevan;

import com.ixtenia.driver.utils.Data;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenor.cabstartup.driverd.R;
import com.obvenor.cabstartup.driverd.SignUpStep4Activity;
import com.models.SignUpData;
import com.models.UpLoadData;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.HttpRequests;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontButton;
import com.ixtenia.driver.widgets.FontTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpStep3 extends BaseFragment implements View.OnClickListener {

    /**
     * One checkbox per document, ticked by updateThick only once that document has both an
     * uploaded picture and an expiry date.
     */
    private CheckBox drivingTick, licenseTick, insuranceTick, plateTick, fitnessTick, motTick;

    /**
     * Upload views open the picture action sheet; expiry views open the date picker and later show
     * the chosen date as month/day/year.
     */
    private TextView drivingUpload, drivingExp, licenseUpload, licenseExp, insuranceUpload,
            insuranceExp, plateUpload, plateExp, fitnessUpload,
            fitnessExp, motUpload, motExp;

    private FontTextView title;
    /**
     * Parcelable carried between sign-up steps under the "transf" extra; read in onCreate and
     * forwarded, with the step-3 list attached, to the next activity.
     */
    private SignUpData mainData;
    private FontButton next;
    private Dialogs mDialogs;
    /**
     * Index of the document whose picture is being picked, kept here because the camera or gallery
     * result arrives later in onActivityResult with no tag of its own.
     */
    private int picTag;
    /**
     * Six UpLoadData entries, index 0 to 5, matching the view tags and the six upload task fields.
     */
    private ArrayList<UpLoadData> data;


    //line: upload requests
    private UploadRequest driving, license, insurance, plate, fitness, mot;

    //line: event
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps data, picTag and the upload task fields across
        // configuration changes, so addData does not rebuild the list and running uploads still
        // report back.
        setRetainInstance(true);

        // Reads the data passed by the previous step; if the intent has no extras, mainData stays
        // null.
        Intent intent = getActivity().getIntent();
        if(intent != null && intent.getExtras() != null)
             mainData = intent.getExtras().getParcelable("transf");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.acitivity_signup_step3, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.sign_up));

        drivingTick = (CheckBox) view.findViewById(R.id.d_lic);
        drivingUpload = (TextView) view.findViewById(R.id.upload1);
        drivingExp = (TextView) view.findViewById(R.id.expiry);
        licenseTick = (CheckBox) view.findViewById(R.id.d_lic2);
        licenseUpload = (TextView) view.findViewById(R.id.upload2);
        licenseExp = (TextView) view.findViewById(R.id.expiry2);
        insuranceTick = (CheckBox) view.findViewById(R.id.d_lic3);
        insuranceUpload = (TextView) view.findViewById(R.id.upload3);
        insuranceExp = (TextView) view.findViewById(R.id.expiry3);
        plateTick = (CheckBox) view.findViewById(R.id.d_lic4);
        plateUpload = (TextView) view.findViewById(R.id.upload4);
        plateExp = (TextView) view.findViewById(R.id.expiry4);
        fitnessTick = (CheckBox) view.findViewById(R.id.d_lic5);
        fitnessUpload = (TextView) view.findViewById(R.id.upload5);
        fitnessExp = (TextView) view.findViewById(R.id.expiry5);
        motTick = (CheckBox) view.findViewById(R.id.d_lic6);
        motUpload = (TextView) view.findViewById(R.id.upload6);
        motExp = (TextView) view.findViewById(R.id.expiry6);

        next = (FontButton) view.findViewById(R.id.next);

        // Listeners are attached only after every view lookup above, since setClickListener uses
        // each of those fields.
        setClickListener();
        mDialogs = new Dialogs(getActivity());

        // Called on every view creation, but the list is only built the first time because of the
        // null check inside.
        addData();
    }

    private void addData() {
        // Keeps entries set earlier, such as a date or file link, when the view is recreated on
        // the retained fragment.
        if(data == null){
            Calendar calendar = Calendar.getInstance();
            data = new ArrayList<>();
            for(int i= 0; i < 6; i++){
                // Each entry starts with today's month, year and day, which become the initial
                // values shown by the date picker.
                data.add(new UpLoadData(i, calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), calendar.get(Calendar.DATE)));
            }
        }
    }

    private void setClickListener() {
        drivingUpload.setOnClickListener(this);
        drivingExp.setOnClickListener(this);

        licenseUpload.setOnClickListener(this);
        licenseExp.setOnClickListener(this);

        insuranceExp.setOnClickListener(this);
        insuranceUpload.setOnClickListener(this);

        plateExp.setOnClickListener(this);
        plateUpload.setOnClickListener(this);

        fitnessExp.setOnClickListener(this);
        fitnessUpload.setOnClickListener(this);

        motExp.setOnClickListener(this);
        motUpload.setOnClickListener(this);

        next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.next){
            // isNotUploadRunning is false while any of the six tasks is null, so the user must
            // have started an upload for every document; isUploadedAndDateSet then checks every
            // entry for a finished upload and a date.
            if(isNotUploadRunning() && isUploadedAndDateSet()){
                // Attaches the list to the shared sign-up data and passes it on under the same
                // "transf" key that onCreate reads.
                mainData.setStep3(data);
                Intent next = new Intent(getActivity(), SignUpStep4Activity.class);
                next.putExtra("transf", mainData);
                startActivity(next);
            }else{
                mDialogs.makeToast(getString(R.string.update_all));
            }
        }else{
            // The view tag must be a numeric string from 0 to 5; anything else throws here or
            // fails later in data.get.
            int tag = Integer.parseInt((String) v.getTag());
            if(id == R.id.upload1 || id == R.id.upload2 || id == R.id.upload3 || id == R.id.upload4
            || id == R.id.upload5 || id == R.id.upload6){

                // Picking is blocked offline because a picked photo is uploaded right away in
                // updateFile.
                if(Utils.haveInternet(getActivity())){
                    // Stored before the action sheet opens so onActivityResult knows which
                    // document the photo belongs to.
                    picTag = tag;
                    callActionSheet();
                }else{
                    if(mDialogs != null)
                        mDialogs.makeToast(getString(R.string.error_internet));
                }
            }else{
                // Any other tagged view is treated as an expiry field.
                showDatePicker(tag);
            }
        }
    }

    /**
     * Short-circuits at the first task that is null or in RUNNING state; a finished or cancelled
     * task counts as not running.
     */
    private boolean isNotUploadRunning(){
        return (driving != null && driving.getStatus() != AsyncTask.Status.RUNNING)
                && (license != null && license.getStatus() != AsyncTask.Status.RUNNING)
                && (insurance != null && insurance.getStatus() != AsyncTask.Status.RUNNING)
                && (plate != null && plate.getStatus() != AsyncTask.Status.RUNNING)
                && (fitness != null && fitness.getStatus() != AsyncTask.Status.RUNNING)
                && (mot != null && mot.getStatus() != AsyncTask.Status.RUNNING);
    }

    /**
     * Stops at the first entry missing a date or a picture; with the six entries built by addData,
     * all six must be complete.
     */
    private boolean isUploadedAndDateSet(){
        boolean isOk = true;
        for(int i=0; i<data.size(); i++){
            UpLoadData d = data.get(i);
            if(!d.isDateSet() || !d.isHasPicture()) {
                isOk = false;
                break;
            }
        }

        return isOk;
    }


    //line: date picker methods
    private void showDatePicker(final int tag){
        if(mDialogs != null){
            // The picker opens at the entry's stored year, month and day, which is today until a
            // date has been accepted.
            mDialogs.showDatePicker(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // cal keeps the current time of day and only changes its date fields, so it is
                    // compared to old at almost the same instant.
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, monthOfYear, dayOfMonth);
                    Calendar old = Calendar.getInstance();
                    old.setTimeInMillis(System.currentTimeMillis());

                    // Only a strictly later date passes: picking today gives a cal at or before
                    // old, so compareTo returns 0 or -1 and the expiry error is shown, while
                    // tomorrow returns 1.
                    if(cal.compareTo(old) == 1 ){
                        // The month is stored in Calendar's 0-based form, so updateDisplay adds
                        // one when formatting.
                        data.get(tag).setDay(dayOfMonth);
                        data.get(tag).setMonth(monthOfYear);
                        data.get(tag).setYear(year);
                        data.get(tag).setDateSet(true);

                        // Refreshes the expiry text and may tick the checkbox if this document's
                        // upload has already succeeded.
                        updateDisplay(tag, data.get(tag));
                    }else{
                        mDialogs.makeToast(getString(R.string.error_expire));
                    }
                }
            }, data.get(tag).getYear(), data.get(tag).getMonth(), data.get(tag).getDay(), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }
    }

    /**
     * Recreates Dialogs if needed, then passes one listener for the action sheet buttons; the
     * cancel handler does nothing, so picTag simply keeps its last value.
     */
    private void callActionSheet(){
        if (mDialogs == null){
            mDialogs = new Dialogs(getActivity());
        }
        mDialogs.showActionSheet(pictureListener, pictureListener, pictureListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
    }

    /**
     * Shared handler for the action sheet buttons; it tells camera from gallery by the clicked
     * view id, and any other id just dismisses the sheet.
     */
    private View.OnClickListener pictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The sheet is dismissed first so it is not left open behind the camera or gallery
            // screen.
            if(mDialogs != null)
                mDialogs.dialogDismiss();

            switch (v.getId()){
                case R.id.profile_take_picture:
                    Utils.startCameraByIntent(SignUpStep3.this);
                    break;
                case R.id.profile_from_file:
                    Utils.startGalleryByIntent(SignUpStep3.this);
                    break;
            }
        }
    };

    //line: will handle gallery and camera picture selection
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, leaving the entry and its upload task untouched.
        if (resultCode == Activity.RESULT_OK){
            // The file name depends only on the document index, so picking again for the same
            // document overwrites its earlier image.
            String imgname = picTag+".jpg";
            String path =getActivity().getFilesDir().toString();

            File file = new File(path, imgname);

            if(requestCode == Utils.SELECT_PICTURE){
                try{
                    // The stream is read from the returned content Uri before the same Uri is used
                    // to look up the image orientation.
                    InputStream istream = getActivity().getContentResolver().openInputStream(data.getData());

                    Uri photo = data.getData();

                    // A positive orientation value in degrees is added as a rotation; zero or a
                    // negative value leaves the matrix unrotated.
                    int oritation = Utils.getOrientation(getActivity(), photo);
                    System.out.println("file orietation: "+oritation);
                    Matrix matrix = new Matrix();
                    if(oritation > 0)
                        matrix.postRotate(oritation);


                    Bitmap map = BitmapFactory.decodeStream(istream);
                    // The image is first squashed to 600 by 600 whatever its aspect ratio, then
                    // redrawn through the matrix, which turns it upright.
                    map = Bitmap.createScaledBitmap(map, 600 , 600, true);
                    map = Bitmap.createBitmap(map, 0, 0, 600, 600, matrix, true);


                    FileOutputStream fos = new FileOutputStream(file);


                    // Stored at JPEG quality 100; the written file is the one sent by the upload
                    // task.
                    map.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    istream.close();
                    fos.close();

                    // Saves the path and starts the upload for this document.
                    updateFile(picTag, file.getAbsolutePath());

                }catch (Exception | OutOfMemoryError e){
                    e.printStackTrace();
                    // OutOfMemoryError is caught along with exceptions, so large gallery images
                    // end in this retry toast instead of a crash.
                    mDialogs.makeToast(getString(R.string.error_try_agian));
                }

            }else if(requestCode == Utils.REQUEST_CAMERA){
                try{
                    Matrix mat = new Matrix();
                    mat.postRotate(90);

                    // The camera result is read from the intent's "data" extra as a Bitmap and
                    // scaled to 400 by 400.
                    Bitmap map = (Bitmap) data.getExtras().get("data");
                    map = Bitmap.createScaledBitmap(map, 400, 400, true);

                    FileOutputStream fos = new FileOutputStream(file);
                    map.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();

                    updateFile(picTag, file.getAbsolutePath());

                }catch (Exception e){
                    // Any failure in this branch, such as a missing "data" extra, only shows the
                    // retry toast.
                    mDialogs.makeToast(getString(R.string.error_try_agian));
                }
            }
        }
    }

    /**
     * Records the local path, then replaces the task for this document: a running one is cancelled
     * first, so only the newest pick for a slot is tracked.
     */
    private void updateFile(int tag, String path){
        UpLoadData mData = data.get(tag);
        mData.setFilePath(path);

        switch (tag){
            case 0:
                // An AsyncTask can run only once, so each new pick needs a new UploadRequest even
                // when the old one has finished.
                if(driving != null && driving.getStatus() == AsyncTask.Status.RUNNING){
                    driving.cancel(true);
                }
                driving = new UploadRequest(tag);
                driving.execute(path);
                break;
            case 1:
                if(license != null && license.getStatus() == AsyncTask.Status.RUNNING){
                    license.cancel(true);
                }
                license = new UploadRequest(tag);
                license.execute(path);
                break;
            case 2:
                if(insurance != null && insurance.getStatus() == AsyncTask.Status.RUNNING){
                    insurance.cancel(true);
                }
                insurance = new UploadRequest(tag);
                insurance.execute(path);
                break;
            case 3:
                if(plate != null && plate.getStatus() == AsyncTask.Status.RUNNING){
                    plate.cancel(true);
                }
                plate = new UploadRequest(tag);
                plate.execute(path);
                break;
            case 4:
                if(fitness != null && fitness.getStatus() == AsyncTask.Status.RUNNING){
                    fitness.cancel(true);
                }
                fitness = new UploadRequest(tag);
                fitness.execute(path);
                break;
            case 5:
                if(mot != null && mot.getStatus() == AsyncTask.Status.RUNNING){
                    mot.cancel(true);
                }
                mot = new UploadRequest(tag);
                mot.execute(path);
                break;
        }
    }

    /**
     * Posts one document image as a multipart file and, on success, stores the server's file link
     * in the matching entry and updates that row's display.
     */
    private class UploadRequest extends AsyncTask<String, Void, Boolean>{
        private int tag;
        /**
         * Filled from the server or error text in doInBackground.
         */
        private String message = "";
        /**
         * Set only when the response's "type" is true.
         */
        private String link;

        private UploadRequest(int tag) {
            this.tag = tag;
        }

        @Override
        protected void onPreExecute() {
            // Only one loader is shown when several uploads overlap.
            if(!mDialogs.isShowing()){
                mDialogs.showLoader();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpRequests request = new HttpRequests();
            String paramName = null;
            // Maps the document index to the multipart field name the server expects; an index
            // outside 0 to 5 leaves paramName null.
            switch (tag){
                case 0:
                    paramName = "drivinglicense";
                    break;
                case 1:
                    paramName = "taxilicense";
                    break;
                case 2:
                    paramName = "taxiinsurance";
                    break;
                case 3:
                    paramName = "numberplatebadge";
                    break;
                case 4:
                    paramName = "taxifitness";
                    break;
                case 5:
                    paramName = "mottest";
                    break;
            }

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Browser-compatible mode sends the file part the way an HTML form upload would.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            FileBody fileBody = new FileBody(new File(params[0]));

            builder.addPart(paramName, fileBody);

            // The endpoint is Data.URL_SERVER plus json.php with tag uploadTaxiFiles; the call
            // runs on the task's background thread.
            String result = request.requestPostMethodeWithFile(Data.URL_SERVER + "json.php?tag=uploadTaxiFiles", builder.build());
            System.out.println("ok" + result);

            // Error responses are recognised by HttpRequests.checkError before any JSON parsing is
            // tried.
            if(request.checkError(result)){
                message = HttpRequests.getErrorString(result);
                return false;
            }
            else {
                try {
                    // A successful response is a JSON object with boolean "type" and string
                    // "message", plus "file" when "type" is true.
                    JSONObject mainObject = new JSONObject(result);
                    boolean type = mainObject.getBoolean("type");
                    message = mainObject.getString("message");

                    // The link is read only on success, so a false "type" never sets link.
                    if(type){
                        link = mainObject.getString("file");
                    }

                    return type;
                } catch (JSONException e) {
                    e.printStackTrace();
                    message = HttpRequests.getErrorString("Parsing error");
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Stops when the fragment is no longer attached, because getString and the color
            // lookup below need an activity.
            if(getActivity() == null)
                return;
            // Cancelled tasks go to onCancelled rather than here, so a replaced upload never
            // overwrites the newer one's result.
            if(result){
                UpLoadData mData  = data.get(tag);
                mData.setFileLink(link);
                mData.setHasPicture(true);
                // The checkbox is ticked only if an expiry date was already set; otherwise the
                // date picker path ticks it later.
                updateThick(tag, mData);
                if(tag == 0){
                    drivingUpload.setText("Uploaded");
                    drivingUpload.setTextColor(ContextCompat.getColor(getActivity(), R.color.avaible_color));
                }else if(tag == 1){
                    licenseUpload.setText("Uploaded");
                    licenseUpload.setTextColor(ContextCompat.getColor(getActivity(), R.color.avaible_color));
                }else if(tag == 2){
                    insuranceUpload.setText("Uploaded");
                    insuranceUpload.setTextColor(ContextCompat.getColor(getActivity(), R.color.avaible_color));
                }else if(tag == 3){
                    plateUpload.setText("Uploaded");
                    plateUpload.setTextColor(ContextCompat.getColor(getActivity(), R.color.avaible_color));
                }else if(tag == 4){
                    fitnessUpload.setText("Uploaded");
                    fitnessUpload.setTextColor(ContextCompat.getColor(getActivity(), R.color.avaible_color));
                }else{
                    motUpload.setText("Uploaded");
                    motUpload.setTextColor(ContextCompat.getColor(getActivity(), R.color.avaible_color));
                }
            }else{
                // Every failure, whether a server error or a parse error, shows the same
                // internet-error toast.
                Toast.makeText(getActivity(), getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
            }

            // Closes the loader even after a failure.
            if(mDialogs.isShowing()){
                mDialogs.dialogDismiss();
            }
        }
    }

    /**
     * Called after both a successful upload and an accepted date, so the tick appears whichever
     * comes last; it never unchecks a box.
     */
    private void updateThick(int tag, UpLoadData check){
        // Both flags must be true; an upload without a date, or the reverse, leaves the checkbox
        // as it is.
        if(check.isHasPicture() && check.isDateSet()){
            switch (tag){
                case 0:
                    drivingTick.setChecked(true);
                    break;
                case 1:
                    licenseTick.setChecked(true);
                    break;
                case 2:
                    insuranceTick.setChecked(true);
                    break;
                case 3:
                    plateTick.setChecked(true);
                    break;
                case 4:
                    fitnessTick.setChecked(true);
                    break;
                case 5:
                    motTick.setChecked(true);
                    break;
            }
        }
    }

    private void updateDisplay(int tag, UpLoadData data){
        // Calendar months are 0-based, so month 11 with day 3 is shown as "12/3/" plus the year
        // and a trailing space.
        String date = (data.getMonth()+1)+"/"+ data.getDay()+"/"+data.getYear()+" ";
        switch (tag){
            case 0:
                drivingExp.setText(date);
                break;
            case 1:
                licenseExp.setText(date);
                break;
            case 2:
                insuranceExp.setText(date);
                break;
            case 3:
                plateExp.setText(date);
                break;
            case 4:
                fitnessExp.setText(date);
                break;
            case 5:
                motExp.setText(date);
                break;
        }

        // Rechecks the tick because this date may complete an entry whose upload already
        // succeeded.
        updateThick(tag, data);
    }

}
