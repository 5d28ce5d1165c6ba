/*
 * Collects six driver documents, each a picture upload plus an expiry date, and passes them to
 * ProfileActivityFour as step three of SignUpData. The activity only hosts a retained
 * PlaceholderFragment. That fragment reads the "transf" SignUpData and the "serverData" JSON from
 * the launching intent and fills in labels from its "licenseinfo" object. The shared state is six
 * UpLoadData entries, indexed 0 to 5 by the views' string tags. Date picks write into them; a
 * camera or gallery result is saved as "<index>.jpg" and posted by that slot's own UploadRequest,
 * whose success stores the server link. A slot's tick is checked once it has both a picture and a
 * date, and next waits until no upload is running.
 */
package com.obvenor.cabstartup.driverd;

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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Shell activity: its layout supplies R.id.container, and all document handling lives in
 * PlaceholderFragment.
 */
public class ProfileActivityThree extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_activity_three);
        // The fragment is added only on a fresh start. After a rotation the fragment manager
        // restores the retained fragment, and adding another here would put a second copy in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    /**
     * Serves as the single click listener for all upload labels, all expiry labels and the next
     * button, telling them apart by view id and then by string tag.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener {
        /**
         * Each document has a tick, an upload label that opens the picture sheet and an expiry
         * label that opens a date picker. The six groups map to indices 0 to 5 in the order of the
         * server keys drivinglicense, taxilicense, taxiinsurance, numberplatebadge, taxifitness
         * and mottest.
         */
        private CheckBox drivingTick;
        private TextView drivingUpload;
        private TextView drivingExp;
        private CheckBox licenseTick;
        private TextView licenseUpload;
        private TextView licenseExp;
        private CheckBox insuranceTick;
        private TextView insuranceUpload;
        private TextView insuranceExp;
        private CheckBox plateTick;
        private TextView plateUpload;
        private TextView plateExp;
        private CheckBox fitnessTick;
        private TextView fitnessUpload;
        private TextView fitnessExp;
        private CheckBox motTick;
        private TextView motUpload;
        private TextView motExp;
        private FontButton next;
        private FontTextView title;
        /**
         * Arrives in the intent under "transf" and is sent on to the next screen with step three
         * filled in.
         */
        private SignUpData mainData;

        /**
         * Six entries, one per document index, holding the chosen date, the local file path, the
         * hasPicture and dateSet flags and the uploaded link. addData builds the list once, and
         * the retained fragment keeps it across rotations.
         */
        private ArrayList<UpLoadData> data;
        private Dialogs mDialogs;
        /**
         * One task reference per slot. updateFile cancels a still-running task for the same slot
         * before starting a new one, and isNotUploadRunning inspects all six.
         */
        private UploadRequest driving;
        private UploadRequest license;
        private UploadRequest insurance;
        private UploadRequest plate;
        private UploadRequest fitness;
        private UploadRequest mot;
        /**
         * Index of the document whose upload label was tapped last. The camera or gallery result
         * carries no index of its own, so onActivityResult uses this value to name the file and
         * choose the slot.
         */
        private int picTag;
        private ImageView back;
        private TextView editProfile;
        /**
         * The "licenseinfo" object from serverData. It stays null when the extra is absent or
         * cannot be parsed, and then setServerData is skipped.
         */
        private JSONObject licenceInfo;
        private JSONObject infoJsonObject;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeping the instance lets data, picTag and the running upload tasks survive
            // configuration changes, so a rotation does not drop chosen dates or links.
            setRetainInstance(true);
            Intent intent = getActivity().getIntent();
            if (intent != null && intent.getExtras() != null) {
                // The launching intent must carry "transf": next calls setStep3 on this object.
                mainData = intent.getExtras().getParcelable("transf");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            return inflater.inflate(R.layout.fragment_profile_activity_three, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Intent intent = getActivity().getIntent();
            if (intent != null & intent.getExtras() != null) {
                mainData = intent.getExtras().getParcelable("transf");
                try {
                    // A parse failure or a missing "licenseinfo" key lands in the catch below,
                    // which shows the exception text as a toast and leaves licenceInfo unset.
                    infoJsonObject =new JSONObject(intent.getExtras().getString("serverData"));
                    licenceInfo = infoJsonObject.getJSONObject("licenseinfo");
                }catch (Exception e){
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                //check boxes
                drivingTick = (CheckBox) view.findViewById(R.id.d_lic);
                // Views are looked up again on every view creation. Because the fragment is
                // retained, the old references would still point at the destroyed view, so they
                // must be replaced before any text or listener is set.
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
                title = (FontTextView) view.findViewById(R.id.heading);
                back = (ImageView) view.findViewById(R.id.back);
                editProfile = (TextView) view.findViewById(R.id.edit_profile);
                // Runs before listeners are attached, so it only sets text and colour. It never
                // marks the UpLoadData entries as having a picture or date, so server-side
                // documents leave the ticks unchecked. Without the licence object it has nothing
                // to show.
                if (licenceInfo != null) {
                    setServerData();
                }
                setClickListener();
                // A fresh Dialogs is built for each view so that it is tied to the current
                // activity.
                mDialogs = new Dialogs(getActivity());
                // addData builds the list only when it is null, so after a rotation the existing
                // entries are kept rather than reset to today.
                addData();
            }
        }

        /**
         * Each document has a file key and an expiry key in licenseinfo, the file keys matching
         * the upload field names in UploadRequest. A non-empty file value switches the upload
         * label to the uploaded text and colour. A non-empty expiry value is shown exactly as the
         * server sent it. getString throws on a missing key, so the first absent key skips every
         * check after it.
         */
        private void setServerData(){
            try {
                if (!licenceInfo.getString("drivinglicense").equals("") && licenceInfo.getString("drivinglicense") != null){
                    // This getString is the fragment's string-resource lookup, not the JSON
                    // accessor used in the conditions.
                    drivingUpload.setText(getString(R.string.uploaded));
                    drivingUpload.setTextColor(ContextCompat.getColor(getActivity(),R.color.avaible_color));
                }
                if (!licenceInfo.getString("drivinglicenseexp").equals("") && licenceInfo.getString("drivinglicenseexp") != null){
                    drivingExp.setText(licenceInfo.getString("drivinglicenseexp"));
                }
                if (!licenceInfo.getString("mottest").equals("") && licenceInfo.getString("mottest") != null){
                    motUpload.setText(getString(R.string.uploaded));
                    motUpload.setTextColor(ContextCompat.getColor(getActivity(),R.color.avaible_color));
                }
                if (!licenceInfo.getString("mottestexp").equals("") && licenceInfo.getString("mottestexp") != null){
                    motExp.setText(licenceInfo.getString("mottestexp"));
                }
                if (!licenceInfo.getString("taxiinsurance").equals("") && licenceInfo.getString("taxiinsurance") != null){
                    insuranceUpload.setText(getString(R.string.uploaded));
                    insuranceUpload.setTextColor(ContextCompat.getColor(getActivity(),R.color.avaible_color));
                }
                if (!licenceInfo.getString("taxiinsuranceexp").equals("") && licenceInfo.getString("taxiinsuranceexp") != null){
                    insuranceExp.setText(licenceInfo.getString("taxiinsuranceexp"));
                }
                if (!licenceInfo.getString("taxifitness").equals("") && licenceInfo.getString("taxifitness") != null){
                    fitnessUpload.setText(getString(R.string.uploaded));
                    fitnessUpload.setTextColor(ContextCompat.getColor(getActivity(),R.color.avaible_color));
                }
                if (!licenceInfo.getString("taxifitnessexp").equals("") && licenceInfo.getString("taxifitnessexp") != null){
                    fitnessExp.setText(licenceInfo.getString("taxifitnessexp"));
                }
                if (!licenceInfo.getString("taxilicense").equals("") && licenceInfo.getString("taxilicense") != null){
                    licenseUpload.setText(getString(R.string.uploaded));
                    licenseUpload.setTextColor(ContextCompat.getColor(getActivity(),R.color.avaible_color));
                }
                if (!licenceInfo.getString("taxilicenseexp").equals("") && licenceInfo.getString("taxilicenseexp") != null){
                    licenseExp.setText(licenceInfo.getString("taxilicenseexp"));
                }
                if (!licenceInfo.getString("numberplatebadge").equals("") && licenceInfo.getString("numberplatebadge") != null){
                    plateUpload.setText(getString(R.string.uploaded));
                    plateUpload.setTextColor(ContextCompat.getColor(getActivity(),R.color.avaible_color));
                }
                if (!licenceInfo.getString("numberplatebadgeexp").equals("") && licenceInfo.getString("numberplatebadgeexp") != null){
                    plateExp.setText(licenceInfo.getString("numberplatebadgeexp"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Creates entries 0 to 5, each seeded with today's day, zero-based month and year so the
         * date picker opens on today. These values are only a starting point: a slot counts as
         * dated only after showDatePicker accepts a date and calls setDateSet(true).
         */
        private void addData() {

            if (data == null) {
                Calendar now = Calendar.getInstance();
                data = new ArrayList<UpLoadData>();
                for (int i = 0; i < 6; i++) {
                    data.add(new UpLoadData(i, now.get(Calendar.MONTH), now.get(Calendar.YEAR), now.get(Calendar.DATE)));
                }
            }
        }


        /**
         * The upload and expiry labels of all six documents share this fragment's onClick together
         * with next; back and edit profile get their own listeners.
         */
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

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

            editProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turns on all twelve upload and expiry labels, then hides the edit link, so
                    // this runs at most once per view.
                    drivingExp.setEnabled(true);
                    drivingUpload.setEnabled(true);
                    licenseExp.setEnabled(true);
                    licenseUpload.setEnabled(true);
                    fitnessExp.setEnabled(true);
                    fitnessUpload.setEnabled(true);
                    plateExp.setEnabled(true);
                    plateUpload.setEnabled(true);
                    motExp.setEnabled(true);
                    motUpload.setEnabled(true);
                    insuranceExp.setEnabled(true);
                    insuranceUpload.setEnabled(true);
                    editProfile.setVisibility(View.GONE);
                }
            });

        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.next) {
                // An upload still running would lose its link: step four gets a copy of the entries
                // now. Its loader is gone after a rotation, so next can be tapped meanwhile.
                if (!isNotUploadRunning()) {
                    mDialogs.makeToast(getString(R.string.please_wait));
                    return;
                }
                // The six UpLoadData entries go forward as step three; documents not done again in
                // this edit are left out by step four, so the server keeps them. The server JSON is
                // passed on unchanged (none when it was missing) so the next screen can read it too.
                mainData.setStep3(data);
                Intent intent = new Intent(getActivity(), ProfileActivityFour.class);
                intent.putExtra("transf", mainData);
                intent.putExtra("serverData", infoJsonObject == null ? null : infoJsonObject.toString());
                startActivity(intent);

            } else {
                // Every other view wired to this listener carries a numeric string tag that is its
                // document index, 0 to 5. A missing or non-numeric tag throws here, and an index
                // outside 0 to 5 fails later when data is read.
                int tag = Integer.parseInt((String) v.getTag());

                // The six upload label ids lead to the picture sheet; any other tagged view is an
                // expiry label and opens the date picker for that index.
                if (id == R.id.upload1 || id == R.id.upload2 || id == R.id.upload3 || id == R.id.upload4 || id == R.id.upload5 || id == R.id.upload6) {
                    // The connection is checked before the picture is taken because the picture is
                    // uploaded as soon as it is saved.
                    if (Utils.haveInternet(getActivity())) {
                        // Stored before the sheet opens because the result returns through
                        // onActivityResult without the index.
                        picTag = tag;
                        callActionSheet();
                    } else {
                        if (mDialogs != null) {
                            mDialogs.makeToast(getString(R.string.error_internet));
                        }
                    }
                } else {
                    showDatePicker(tag);
                }
            }
        }

        /**
         * True when no slot's upload is running. A slot that never started one counts as not
         * running, since an edit need not upload every document again.
         */
        private boolean isNotUploadRunning() {
            return (driving == null || driving.getStatus() != AsyncTask.Status.RUNNING)
                    && (license == null || license.getStatus() != AsyncTask.Status.RUNNING)
                    && (insurance == null || insurance.getStatus() != AsyncTask.Status.RUNNING)
                    && (plate == null || plate.getStatus() != AsyncTask.Status.RUNNING)
                    && (fitness == null || fitness.getStatus() != AsyncTask.Status.RUNNING)
                    && (mot == null || mot.getStatus() != AsyncTask.Status.RUNNING);

        }

        private boolean isUploadedAndDateSet() {
            boolean isOk = true;
            for (int i = 0; i < data.size(); i++) {
                UpLoadData load = data.get(i);
                if (!load.isDateSet() || !load.isHasPicture()) {
                    isOk = false;
                    break;
                }
            }

            return isOk;

        }

        /**
         * Shows a date picker for the expiry date of the document at the given index;
         * only dates after now are accepted.
         */
        private void showDatePicker(final int tag) {
            if (mDialogs != null) {
                // The picker opens on the slot's stored date: today as seeded by addData until a
                // date is accepted, and the accepted date after that.
                mDialogs.showDatePicker(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        Calendar cal = Calendar.getInstance();
                        // cal keeps the time of day from its own getInstance, taken just before
                        // cal2.
                        cal.set(year, monthOfYear, dayOfMonth);

                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTimeInMillis(System.currentTimeMillis());

                        // Calendar.compareTo returns exactly 1 only when cal is later. Picking
                        // tomorrow gives 1 and is accepted. Picking today gives cal a time no
                        // later than cal2, so the result is -1 or 0 and the expiry error toast is
                        // shown instead.
                        if (cal.compareTo(cal2) == 1) {
                            // Writes the date into the slot and marks it set; updateDisplay then
                            // shows the date and may check the tick.
                            data.get(tag).setDay(dayOfMonth);
                            data.get(tag).setMonth(monthOfYear);
                            data.get(tag).setYear(year);

                            data.get(tag).setDateSet(true);
                            updateDisplay(tag, data.get(tag));
                        } else {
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

        private void callActionSheet() {
            if (mDialogs == null) {
                mDialogs = new Dialogs(getActivity());
            }

            // The same pictureListener handles all three sheet buttons and tells them apart by
            // view id. A button whose id is neither the camera nor the file id only closes the
            // sheet.
            mDialogs.showActionSheet(pictureListener, pictureListener, pictureListener, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }

        private View.OnClickListener pictureListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDialogs != null) {
                    // The sheet is closed first, whichever button was tapped.
                    mDialogs.dialogDismiss();
                }
                switch (v.getId()) {

                    case R.id.profile_take_picture:
                        Utils.startCameraByIntent(PlaceholderFragment.this);

                        break;
                    case R.id.profile_from_file:
                        Utils.startGalleryByIntent(PlaceholderFragment.this);

                        break;

                }

            }
        };

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Any result other than RESULT_OK, such as a cancelled picker, is ignored and the slot
            // stays as it was.
            if (resultCode == Activity.RESULT_OK) {

                // The file is named by document index: picTag 3 gives "3.jpg" in the app's private
                // files directory, so picking again for the same slot overwrites the earlier file.
                String imgname = picTag + ".jpg";
                String path = getActivity().getFilesDir().toString();

                File file = new File(path, imgname);

                // From Gallery
                if (requestCode == Utils.SELECT_PICTURE) {
                    try {
                        // Here data is the result intent, which shadows the list field. Its Uri is
                        // read twice, once as a stream for the pixels and once for the stored
                        // orientation.
                        InputStream istream = getActivity().getContentResolver().openInputStream(data.getData());
                        Uri photo = data.getData();

                        int oritation = Utils.getOrientation(getActivity(), photo);
                        System.out.println("file orietation: " + oritation);

                        Matrix matrix = new Matrix();
                        // A positive orientation such as 90 becomes a rotation of that many
                        // degrees; zero or a negative value leaves the matrix as identity.
                        if (oritation > 0) {
                            matrix.postRotate(oritation);
                        }

                        // The decoded image is forced to 600 by 600 whatever its aspect ratio,
                        // then rebuilt through the matrix so the rotation is applied after
                        // scaling.
                        Bitmap map1 = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(istream), 600, 600, true);
                        map1 = Bitmap.createBitmap(map1, 0, 0, 600, 600, matrix, true);

                        FileOutputStream fos = new FileOutputStream(file);

                        map1.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                        istream.close();
                        fos.close();

                        // The slot gets its path and an upload starts only after the JPEG has been
                        // written and both streams closed.
                        updateFile(picTag, file.getAbsolutePath());

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, including a missing Uri or an unreadable stream, shows the
                        // retry toast and starts no upload.
                        mDialogs.makeToast(getString(R.string.error_try_agian));
                    }
                }

                // from Camera
                else if (requestCode == Utils.REQUEST_CAMERA) {
                    try {

                        Bitmap b;
                        Matrix m = new Matrix();
                        m.postRotate(90);
                        // The bitmap comes from the result's "data" extra; it is scaled to 400 by
                        // 400 and written through the same file path as a gallery pick.
                        b = (Bitmap) (data.getExtras().get("data"));
                        Bitmap map = Bitmap.createScaledBitmap(b, 400, 400, true);

                        FileOutputStream fos = new FileOutputStream(file);

                        map.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                        fos.close();

                        updateFile(picTag, file.getAbsolutePath());

                    } catch (Exception e) {
                        mDialogs.makeToast(getString(R.string.error_try_agian));
                    }
                }
            }
        }

        /**
         * Records the local path in the slot, then starts a fresh upload for that slot only. Each
         * case follows the same pattern with its own task field.
         */
        private void updateFile(int tag, String path) {
            UpLoadData mData;
            mData = data.get(tag);
            mData.setFilePath(path);

            switch (tag) {

                case 0:
                    if (driving != null && driving.getStatus() == AsyncTask.Status.RUNNING) {
                        // A cancelled AsyncTask does not run onPostExecute, so an older upload
                        // cannot write its link over the newer pick's result.
                        driving.cancel(true);
                    }
                    // An AsyncTask can be executed only once, so every pick needs a new instance.
                    driving = new UploadRequest(tag);
                    driving.execute(new String[]{path});
                    break;
                case 1:
                    if (license != null && license.getStatus() == AsyncTask.Status.RUNNING) {
                        license.cancel(true);
                    }
                    license = new UploadRequest(tag);
                    license.execute(new String[]{path});
                    break;
                case 2:
                    if (insurance != null && insurance.getStatus() == AsyncTask.Status.RUNNING) {
                        insurance.cancel(true);
                    }
                    insurance = new UploadRequest(tag);
                    insurance.execute(new String[]{path});
                    break;
                case 3:
                    if (plate != null && plate.getStatus() == AsyncTask.Status.RUNNING) {
                        plate.cancel(true);
                    }
                    plate = new UploadRequest(tag);
                    plate.execute(new String[]{path});
                    break;
                case 4:
                    if(fitness != null && fitness.getStatus() == AsyncTask.Status.RUNNING){
                        fitness.cancel(true);
                    }
                    fitness = new UploadRequest(tag);
                    fitness.execute(new String[]{path});
                    break;

                case 5:
                    if (mot != null && mot.getStatus() == AsyncTask.Status.RUNNING) {
                        mot.cancel(true);
                    }
                    mot = new UploadRequest(tag);
                    mot.execute(new String[]{path});
                    break;
            }
        }

        /**
         * Checks the slot's tick only when both hasPicture and dateSet hold, and never unchecks
         * it. It is called after a date is accepted and after an upload succeeds, so whichever of
         * the two happens second checks the tick.
         */
        private void updateThick(int tag, UpLoadData check) {
            if (check.isHasPicture() && check.isDateSet()) {
                switch (tag) {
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

        private void updateDisplay(int tag, UpLoadData data) {
            // The month is stored zero-based, as Calendar gives it, so one is added: month 0 and
            // day 5 display as "1/5/" followed by the year and a trailing space.
            String date = (data.getMonth() + 1) + "/" + data.getDay() + "/" + data.getYear() + " ";

            switch (tag) {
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

            updateThick(tag, data);
        }

        /**
         * Posts one document's saved file as a multipart request to the server's uploadTaxiFiles
         * endpoint and, on success, stores the returned link in that slot. The tag decides both
         * the form field name and which slot and label are updated.
         */
        private class UploadRequest extends AsyncTask<String, Void, Boolean> {
            private String message = "";
            /**
             * The server's "file" value, set only when the reply's "type" is true.
             */
            private String link;
            private int tag;


            private UploadRequest(int tag) {
                this.tag = tag;
            }

            @Override
            protected void onPreExecute() {
                // When mDialogs already shows a dialog, no second loader is opened, so several
                // slots uploading at once share one.
                if (!mDialogs.isShowing()) {
                    mDialogs.showLoader();
                }
            }

            @Override
            protected Boolean doInBackground(String... params) {
                String paramName = null;
                Boolean b;

                HttpRequests request = new HttpRequests();
                // Each field name is the same key that setServerData reads from licenseinfo.
                switch (tag) {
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

                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                FileBody fileBody = new FileBody(new File(params[0]));
                builder.addPart(paramName, fileBody);
                // Runs on the background thread; params holds only the path passed by updateFile.
                String result = request.requestPostMethodeWithFile(Data.URL_SERVER + "json.php?tag=uploadTaxiFiles", builder.build());

                System.out.println("ok" + result);

                // When checkError flags the response, its error string becomes the message and the
                // task reports failure without parsing JSON.
                if (request.checkError(result)) {
                    message = HttpRequests.getErrorString(result);
                    b = false;
                } else {

                    try {

                        // A reply is a JSON object with a boolean "type", a "message" and, on
                        // success, the uploaded "file" link. A body that is not JSON, or one
                        // missing any of these keys, counts as failure.
                        JSONObject mainObject = new JSONObject(result);
                        boolean type = mainObject.getBoolean("type");
                        message = mainObject.getString("message");

                        if (type) {
                            link = mainObject.getString("file");
                        }

                        b = type;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        message = HttpRequests.getErrorString("Parsing error");
                        b = false;
                    }
                }

                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                UpLoadData mData;
                // Only success sets hasPicture. A failure shows the internet error toast whatever
                // the cause, unless the screen was left meanwhile, and keeps the slot's earlier state.
                if (result) {
                    mData = data.get(tag);
                    mData.setFileLink(link);
                    mData.setHasPicture(true);
                    // If a date was already accepted for this slot, its tick is checked now.
                    updateThick(tag, mData);
                    if(tag == 0){
                        drivingUpload.setText("Uploaded");
                    }else if(tag == 1){
                        licenseUpload.setText("Uploaded");
                    }else if(tag == 2){
                        insuranceUpload.setText("Uploaded");
                    }else if(tag == 3){
                        plateUpload.setText("Uploaded");
                    }else if(tag == 4){
                        fitnessUpload.setText("Uploaded");
                    }else{
                        motUpload.setText("Uploaded");
                    }
                } else if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                }
                // The loader is closed after either outcome; when several tasks run, the first one
                // to finish closes it.
                if (mDialogs.isShowing()) {
                    mDialogs.dialogDismiss();
                }
            }
        }
    }
}
