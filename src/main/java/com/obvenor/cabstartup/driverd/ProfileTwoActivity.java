/*
 * Shows the second step of a driver profile as a form that starts read-only and becomes editable
 * on demand. It covers vehicle brand, model, year, type, registration number, service flags and
 * language flags. The activity only hosts one fragment, which reads a parcelled SignUpData and
 * three JSON strings from the launching intent, fills four spinners from Utils arrays and the
 * server's vehicle types, and pre-selects the saved vehicle details. Service and language choices
 * live in two y/n maps that icon taps toggle. On Next the choices are validated, packed into a
 * SignUp2Data attached to the SignUpData, and passed with the server JSON to ProfileActivityThree.
 */
package com.obvenor.cabstartup.driverd;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.models.SignUp2Data;
import com.models.SignUpData;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontButton;
import com.ixtenia.driver.widgets.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileTwoActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_two);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, so adding it again would put a second copy in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Owns the whole form: widget references, the selected index of each spinner, the y/n maps for
     * services and languages, and the JSON read from the intent. onCreateView and onViewCreated
     * set this state up in a fixed order that the listeners later rely on.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener {

        private ImageView back;
        private FontTextView title;
        private TextView editProfile;
        private EditText regNo;
        private Spinner brands;
        private Spinner models;
        private ArrayAdapter<String> modelsAdapter;
        private ArrayAdapter<String> brandsAdapter;
        private Spinner manufacture;
        private ArrayAdapter<String> manufactureAdapter;
        private Spinner type;
        private ArrayAdapter<String> typeAdapter;
        private ImageView wifi, ac, charging, pet, card, child;
        private ImageView flagGerman, flagFrance, flagSpain, flagUk;
        private FontButton next;
        private int modelStringNo = 0;
        /**
         * Holds the last index reported by each spinner's selection listener. Index 0 is the
         * disabled first entry of every adapter, so the Next button treats a value of 0 as nothing
         * chosen.
         */
        private int brandPosition = 0, modelPosition = 0, manufacturePosition = 0, typePosition = 0;
        private String model = "";
        /**
         * Holds the sign-up object parcelled by the previous screen under "transf"; Next attaches
         * step two to it and forwards it. It stays null when the intent has no extras.
         */
        private SignUpData data;
        /**
         * Both maps are keyed by service or language name, with values "y" or "n". Every key must
         * be present before any icon tap or Next, because the toggles call equalsIgnoreCase on the
         * looked-up value and the status joiners concatenate it.
         */
        private HashMap<String, String> services, langs;
        /**
         * Holds the vehicle type names for the type spinner, with index 0 as the prompt entry. It
         * is created in onCreateView so that onViewCreated can append to it.
         */
        private ArrayList<String> taxiTypes;
        /**
         * Parsed from the intent extras "serverData", "taxiType" and "taxiDetails". serverData is
         * passed on unchanged, and taxiDetails holds the saved txtb_* values used to pre-select
         * the form.
         */
        private JSONObject infoJsonObject, taxiDetailsObject,vehicleDetails;
        /**
         * Holds the "data" array of taxiType; the "name" of each element becomes one type spinner
         * entry.
         */
        JSONArray types;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_profile_two, container, false);
            // Reads the sign-up object from the hosting activity's intent, since the fragment is
            // given no arguments of its own.
            Intent intent = getActivity().getIntent();
            if (intent != null && intent.getExtras() != null) {
                data = intent.getExtras().getParcelable("transf");
            }
            // Created here, before onViewCreated runs, because onViewCreated appends to this list
            // and setTypes then hands it to the type adapter.
            taxiTypes = new ArrayList<>();
            return rootView;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Intent intent = getActivity().getIntent();
            // Any exception in this block is caught and only shown as a toast. Objects not parsed
            // by then stay null, and the type list may be empty or partly filled.
            if (intent != null & (intent.getExtras() != null)) {
                try {
                    infoJsonObject = new JSONObject(intent.getExtras().getString("serverData"));
                    taxiDetailsObject = new JSONObject(intent.getExtras().getString("taxiType"));
                    vehicleDetails = new JSONObject(intent.getExtras().getString("taxiDetails"));
                    types = taxiDetailsObject.getJSONArray("data");
                    // The prompt goes at index 0 to match the disabled first entry of the type
                    // adapter, and server names follow from index 1. For example, a data array
                    // with two names gives a three-entry list.
                    taxiTypes.add("Select Vehicle Type");
                    for (int i = 0; i < types.length(); i++) {
                        taxiTypes.add(types.getJSONObject(i).getString("name"));
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
            // Views must be bound before any of the calls below touch them.
            initializeViews(view);
            setListeners();
            // Starts the form read-only; the edit-profile handler re-enables these widgets.
            brands.setEnabled(false);
            models.setEnabled(false);
            manufacture.setEnabled(false);
            type.setEnabled(false);
            wifi.setEnabled(false);
            ac.setEnabled(false);
            charging.setEnabled(false);
            pet.setEnabled(false);
            card.setEnabled(false);
            child.setEnabled(false);
            flagFrance.setEnabled(false);
            flagGerman.setEnabled(false);
            flagUk.setEnabled(false);
            flagSpain.setEnabled(false);
            // Order matters here. The three adapter setters must run before setSpinnersValues
            // selects into them. Both default maps must exist before setServicesAndLang writes
            // into them and before the tap listeners read them.
            setManufacture();
            setBrands();
            setTypes();
            setSpinnersValues();
            addDefaultStatusOfServices();
            addLangStatus();
            setServicesAndLang();
            // Tap listeners are attached last, once the icons show the saved state and the maps
            // agree with them.
            addServicesListener();
            addLangListener();
        }

        /**
         * Casts each found view to its expected widget type. The layout must supply every id,
         * because the rest of the setup calls methods on these fields directly.
         */
        public void initializeViews(View view) {
            back = (ImageView) view.findViewById(R.id.back);
            title = (FontTextView) view.findViewById(R.id.heading);
            editProfile = (TextView) view.findViewById(R.id.edit_profile);
            regNo = (EditText) view.findViewById(R.id.reg_no);
            brands = (Spinner) view.findViewById(R.id.car_brand);
            models = (Spinner) view.findViewById(R.id.car_model);
            manufacture = (Spinner) view.findViewById(R.id.manufacture);
            type = (Spinner) view.findViewById(R.id.car_type);
            wifi = (ImageView) view.findViewById(R.id.wifi);
            ac = (ImageView) view.findViewById(R.id.ac);
            charging = (ImageView) view.findViewById(R.id.charging);
            pet = (ImageView) view.findViewById(R.id.pet);
            card = (ImageView) view.findViewById(R.id.card);
            child = (ImageView) view.findViewById(R.id.child);
            flagGerman = (ImageView) view.findViewById(R.id.flag_german);
            flagFrance = (ImageView) view.findViewById(R.id.flag_france);
            flagSpain = (ImageView) view.findViewById(R.id.flag_spain);
            flagUk = (ImageView) view.findViewById(R.id.flag_uk);
            next = (FontButton) view.findViewById(R.id.next);
        }

        /**
         * Wires the back, edit-profile and Next buttons; the spinner, service and language
         * listeners are attached elsewhere.
         */
        public void setListeners() {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            // Unlocks every widget and then hides itself, so editing can be switched on only once
            // per view.
            editProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    regNo.setEnabled(true);
                    models.setEnabled(true);
                    brands.setEnabled(true);
                    manufacture.setEnabled(true);
                    type.setEnabled(true);
                    wifi.setEnabled(true);
                    ac.setEnabled(true);
                    charging.setEnabled(true);
                    pet.setEnabled(true);
                    card.setEnabled(true);
                    child.setEnabled(true);
                    flagFrance.setEnabled(true);
                    flagSpain.setEnabled(true);
                    flagUk.setEnabled(true);
                    flagGerman.setEnabled(true);
                    editProfile.setVisibility(View.GONE);
                }
            });
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in order and only the first failure is reported. A spinner
                    // position of 0 still means its prompt entry is showing.
                    if (brandPosition == 0) {
                        Toast.makeText(getActivity(), "Select Vehicle brand", Toast.LENGTH_SHORT).show();
                    } else if (modelPosition == 0) {
                        Toast.makeText(getActivity(), "Select Vehicle Model", Toast.LENGTH_SHORT).show();
                    } else if (manufacturePosition == 0) {
                        Toast.makeText(getActivity(), "Select Manufacture Year", Toast.LENGTH_SHORT).show();
                    } else if (typePosition == 0) {
                        Toast.makeText(getActivity(), "Select Vehicle Type", Toast.LENGTH_SHORT).show();
                    } else if (regNo.getText().length() == 0 || regNo.getText().toString() == "") {
                        regNo.setError(getString(R.string.error_field_must_not_be_empty));
                    } else {
                        // This local shadows the data field, which is why the field is reached as
                        // PlaceholderFragment.this.data below.
                        SignUp2Data data = new SignUp2Data();
                        // Brand and year are read from the same Utils arrays that back their
                        // adapters, so the stored index picks the text that was shown. Model and
                        // type come from their adapters because those lists are built at run time.
                        data.setCarBrand(Utils.carBrands[brandPosition]);
                        data.setCarModel(modelsAdapter.getItem(modelPosition));
                        data.setCarType(typeAdapter.getItem(typePosition));
                        data.setCartYear(Utils.modelYears[manufacturePosition]);
                        data.setRegNo(regNo.getText().toString());
                        data.setServicesStatus(getServiceStatus());
                        data.setLangStatus(getLangStatus());
                        // Attaches step two to the parcelled sign-up object, which is then sent on
                        // together with the server JSON.
                        PlaceholderFragment.this.data.setStep2(data);
                        Intent intent = new Intent(getActivity(), ProfileActivityThree.class);
                        intent.putExtra("serverData", infoJsonObject.toString());
                        intent.putExtra("transf", PlaceholderFragment.this.data);
                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * Sets the icons and the matching "y" entries of the services and langs maps, so the saved
         * flags are sent back and a tap turns a lit one off. Each flag string is split
         * on "|", which is escaped because a bare | is regex alternation. A case-insensitive "y"
         * lights the icon: services index 0 wifi, 1 ac, 2 charging, 3 pet, 4 card, and any later
         * index child; langs index 0 german, 1 french, 2 spain, any later index uk. For example,
         * "y|n|n|y|n|n" lights wifi and pet.
         */
        public void setServicesAndLang() {
            String[] services, langs;
            services = Utils.taxiServices.split("\\|");
            langs = Utils.driverLang.split("\\|");
            for (int i = 0; i < services.length; i++) {
                if (services[i].compareToIgnoreCase("y") == 0) {
                    if (i == 0) {
                        wifi.setImageResource(R.drawable.ic_wifi_seclected);
                        this.services.put("wifi", "y");
                    } else if (i == 1) {
                        ac.setImageResource(R.drawable.ic_ac_seclected);
                        this.services.put("ac", "y");
                    } else if (i == 2) {
                        charging.setImageResource(R.drawable.ic_charging_seclected);
                        this.services.put("charging", "y");
                    } else if (i == 3) {
                        pet.setImageResource(R.drawable.ic_pet_seclected);
                        this.services.put("pet", "y");
                    } else if (i == 4) {
                        card.setImageResource(R.drawable.ic_card_seclected);
                        this.services.put("card", "y");
                    } else {
                        child.setImageResource(R.drawable.ic_child_seclected);
                        this.services.put("child", "y");
                    }
                }
            }
            for (int i = 0; i < langs.length; i++) {
                if (langs[i].compareToIgnoreCase("y") == 0) {
                    if (i == 0) {
                        flagGerman.setImageResource(R.drawable.ic_german_select);
                        this.langs.put("german", "y");
                    } else if (i == 1) {
                        flagFrance.setImageResource(R.drawable.ic_french_selected);
                        this.langs.put("french", "y");
                    } else if (i == 2) {
                        flagSpain.setImageResource(R.drawable.ic_spansh_select);
                        this.langs.put("spanish", "y");
                    } else {
                        flagUk.setImageResource(R.drawable.ic_uk_selected);
                        this.langs.put("english", "y");
                    }
                }
            }
        }


        @Override
        public void onClick(View v) {

        }

        /**
         * Fills the map only when it does not exist yet, so a second call keeps any "y" values
         * already set.
         */
        private void addDefaultStatusOfServices() {
            if (services == null) {
                services = new HashMap<>();
                services.put("wifi", "n");
                services.put("ac", "n");
                services.put("charging", "n");
                services.put("pet", "n");
                services.put("card", "n");
                services.put("child", "n");
            }
        }

        /**
         * Uses the same pattern as the services defaults. "english" is the key that the UK flag
         * toggles.
         */
        private void addLangStatus() {
            if (langs == null) {
                langs = new HashMap<>();
                langs.put("german", "n");
                langs.put("french", "n");
                langs.put("spanish", "n");
                langs.put("english", "n");
            }
        }

        /**
         * One shared listener serves all six service icons and tells them apart by view id.
         */
        private void addServicesListener() {
            wifi.setOnClickListener(serviceListener);
            ac.setOnClickListener(serviceListener);
            charging.setOnClickListener(serviceListener);
            pet.setOnClickListener(serviceListener);
            card.setOnClickListener(serviceListener);
            child.setOnClickListener(serviceListener);
        }

        /**
         * One shared listener serves all four flags and tells them apart by view id.
         */
        private void addLangListener() {
            flagUk.setOnClickListener(langListener);
            flagSpain.setOnClickListener(langListener);
            flagFrance.setOnClickListener(langListener);
            flagGerman.setOnClickListener(langListener);
        }

        /**
         * Each tap flips one service between "y" and "n" and swaps the icon to match, so the map
         * and the image stay in step. For example, a tap on wifi while its value is "n" stores "y"
         * and shows the selected drawable. Disabled views do not deliver clicks, so nothing
         * toggles before edit mode is on.
         */
        private View.OnClickListener serviceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.wifi:
                        if (services.get("wifi").equalsIgnoreCase("y")) {
                            services.put("wifi", "n");
                            wifi.setImageResource(R.drawable.ic_wifi);
                        } else {
                            services.put("wifi", "y");
                            wifi.setImageResource(R.drawable.ic_wifi_seclected);
                        }
                        break;
                    case R.id.ac:
                        if (services.get("ac").equalsIgnoreCase("y")) {
                            services.put("ac", "n");
                            ac.setImageResource(R.drawable.ic_ac);
                        } else {
                            services.put("ac", "y");
                            ac.setImageResource(R.drawable.ic_ac_seclected);
                        }
                        break;
                    case R.id.charging:
                        if (services.get("charging").equalsIgnoreCase("y")) {
                            services.put("charging", "n");
                            charging.setImageResource(R.drawable.ic_charging);
                        } else {
                            services.put("charging", "y");
                            charging.setImageResource(R.drawable.ic_charging_seclected);
                        }
                        break;
                    case R.id.pet:
                        if (services.get("pet").equalsIgnoreCase("y")) {
                            services.put("pet", "n");
                            pet.setImageResource(R.drawable.ic_pet);
                        } else {
                            services.put("pet", "y");
                            pet.setImageResource(R.drawable.ic_pet_seclected);
                        }
                        break;
                    case R.id.card:
                        if (services.get("card").equalsIgnoreCase("y")) {
                            services.put("card", "n");
                            card.setImageResource(R.drawable.ic_card_payment);
                        } else {
                            services.put("card", "y");
                            card.setImageResource(R.drawable.ic_card_seclected);
                        }
                        break;
                    case R.id.child:
                        if (services.get("child").equalsIgnoreCase("y")) {
                            services.put("child", "n");
                            child.setImageResource(R.drawable.ic_child);
                        } else {
                            services.put("child", "y");
                            child.setImageResource(R.drawable.ic_child_seclected);
                        }
                        break;
                }
            }
        };

        /**
         * Uses the same toggle as the services listener for the four flags. The keys are german,
         * french, spanish and english, and english belongs to the UK flag.
         */
        private View.OnClickListener langListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.flag_german:
                        if (langs.get("german").equalsIgnoreCase("y")) {
                            langs.put("german", "n");
                            flagGerman.setImageResource(R.drawable.ic_german);
                        } else {
                            langs.put("german", "y");
                            flagGerman.setImageResource(R.drawable.ic_german_select);
                        }
                        break;
                    case R.id.flag_france:
                        if (langs.get("french").equalsIgnoreCase("y")) {
                            langs.put("french", "n");
                            flagFrance.setImageResource(R.drawable.ic_french);
                        } else {
                            langs.put("french", "y");
                            flagFrance.setImageResource(R.drawable.ic_french_selected);
                        }
                        break;
                    case R.id.flag_spain:
                        if (langs.get("spanish").equalsIgnoreCase("y")) {
                            langs.put("spanish", "n");
                            flagSpain.setImageResource(R.drawable.ic_spansh);
                        } else {
                            langs.put("spanish", "y");
                            flagSpain.setImageResource(R.drawable.ic_spansh_select);
                        }
                        break;
                    case R.id.flag_uk:

                        if (langs.get("english").equalsIgnoreCase("y")) {
                            langs.put("english", "n");
                            flagUk.setImageResource(R.drawable.ic_uk);
                        } else {
                            langs.put("english", "y");
                            flagUk.setImageResource(R.drawable.ic_uk_selected);
                        }
                        break;
                }
            }
        };

        private void setBrands() {
            // Entry 0 is made non-selectable in the drop-down, so the Next check can treat
            // position 0 as no brand chosen.
            brandsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, Utils.carBrands) {
                @Override
                public boolean isEnabled(int position) {
                    if (position == 0)
                        return false;
                    return super.isEnabled(position);
                }
            };
            brandsAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            brands.setAdapter(brandsAdapter);
            brands.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Besides recording the index, each brand change builds a new model list.
                    // Positions 1 to 23 map one-to-one, in the order listed, to the Utils model
                    // arrays. Position 0 or any other index leaves the current model list as it
                    // is.
                    brandPosition = position;
                    switch (brands.getSelectedItemPosition()) {
                        case 1:
                            setModelAdapter(Utils.audi);
                            break;
                        case 2:
                            setModelAdapter(Utils.bmw);
                            break;
                        case 3:
                            setModelAdapter(Utils.chevrolet);
                            break;
                        case 4:
                            setModelAdapter(Utils.citroen);
                            break;
                        case 5:
                            setModelAdapter(Utils.dacia);
                            break;
                        case 6:
                            setModelAdapter(Utils.fiat);
                            break;
                        case 7:
                            setModelAdapter(Utils.ford);
                            break;
                        case 8:
                            setModelAdapter(Utils.honda);
                            break;
                        case 9:
                            setModelAdapter(Utils.hyundai);
                            break;
                        case 10:
                            setModelAdapter(Utils.kia);
                            break;
                        case 11:
                            setModelAdapter(Utils.mazda);
                            break;
                        case 12:
                            setModelAdapter(Utils.mercedes);
                            break;
                        case 13:
                            setModelAdapter(Utils.mitsubishi);
                            break;
                        case 14:
                            setModelAdapter(Utils.nissan);
                            break;
                        case 15:
                            setModelAdapter(Utils.opel);
                            break;
                        case 16:
                            setModelAdapter(Utils.peugeot);
                            break;
                        case 17:
                            setModelAdapter(Utils.porsche);
                            break;
                        case 18:
                            setModelAdapter(Utils.renault);
                            break;
                        case 19:
                            setModelAdapter(Utils.seat);
                            break;
                        case 20:
                            setModelAdapter(Utils.skoda);
                            break;
                        case 21:
                            setModelAdapter(Utils.toyota);
                            break;
                        case 22:
                            setModelAdapter(Utils.volkswagon);
                            break;
                        case 23:
                            setModelAdapter(Utils.volvo);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        private void setModelAdapter(String[] modelArray) {
            // A new adapter and listener are built each time, so modelsAdapter always matches the
            // last selected brand. As with the other spinners, its entry 0 is disabled in the
            // drop-down.
            modelsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, modelArray) {
                @Override
                public boolean isEnabled(int position) {
                    if (position == 0) return false;
                    else return super.isEnabled(position);
                }
            };
            modelsAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            models.setAdapter(modelsAdapter);
            models.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Next looks this index up in modelsAdapter, so it must refer to the current
                    // model list.
                    modelPosition = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Runs every time the brand changes, so switching brands re-selects the saved
            // "txtb_model" whenever that name appears in the new model list. A missing key is only
            // logged, and without the vehicle details nothing is re-selected.
            try {
                if (vehicleDetails != null) {
                    models.setSelection(modelsAdapter.getPosition(vehicleDetails.getString("txtb_model")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Pre-selects brand, type and year from the saved vehicle details and fills in the
         * registration number. All four reads share one try, so the first missing key or a null
         * vehicleDetails skips the rest and is shown as a toast. Selecting the brand here fires
         * the brand listener, which builds the model list and then selects the saved model.
         */
        private void setSpinnersValues()
        {
            try {
                brands.setSelection(brandsAdapter.getPosition(vehicleDetails.getString("txtb_brand")));
                type.setSelection(typeAdapter.getPosition(vehicleDetails.getString("txtb_vtype")));
                manufacture.setSelection(manufactureAdapter.getPosition(vehicleDetails.getString("txtb_year")));
                regNo.setText(vehicleDetails.getString("txtb_regno"));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_LONG).show();
            }
        }

        private void setTypes() {
            // Backed by taxiTypes, so its entries depend on the taxiType JSON parsed in
            // onViewCreated.
            typeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, taxiTypes) {
                @Override
                public boolean isEnabled(int position) {
                    if (position == 0) return false;
                    else return super.isEnabled(position);
                }
            };
            typeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            type.setAdapter(typeAdapter);
            type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    typePosition = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        private void setManufacture() {
            // Years come from Utils.modelYears, and the Next handler reads the same array by this
            // spinner's index.
            manufactureAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, Utils.modelYears) {
                @Override
                public boolean isEnabled(int position) {
                    if (position == 0) return false;
                    else return super.isEnabled(position);
                }
            };
            manufactureAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            manufacture.setAdapter(manufactureAdapter);
            manufacture.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    manufacturePosition = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        /**
         * Returns the index of the last entry that equals value ignoring case, or 0 when none
         * match, so an unknown value falls back to the prompt position. For example, values {"-",
         * "a", "b"} with value "B" give 2, and value "c" gives 0.
         */
        private int getPosition(String values[], String value) {
            int pos = -1;
            for (int i = 0; i < values.length; i++) {
                if (values[i].compareToIgnoreCase(value) == 0) {
                    pos = i;
                }
            }
            return pos <= -1 ? 0 : pos;
        }

        /**
         * Joins the six service flags as wifi|ac|charging|pet|card|child, the index order that
         * setServicesAndLang reads back. For example, wifi and card on gives "y|n|n|n|y|n".
         */
        private String getServiceStatus() {
            String status1 = services.get("wifi") + "|";
            String status2 = services.get("ac") + "|";
            String status3 = services.get("charging") + "|";
            String status4 = services.get("pet") + "|";
            String status5 = services.get("card") + "|";
            String status6 = services.get("child");
            return status1 + status2 + status3 + status4 + status5 + status6;
        }

        /**
         * Joins the four language flags in the order german|french|spanish|english, the order
         * setServicesAndLang reads them in. For example, german and english on gives "y|n|n|y".
         */
        private String getLangStatus() {
            String status1 = langs.get("german") + "|";
            String status2 = langs.get("french") + "|";
            String status3 = langs.get("spanish") + "|";
            String status4 = langs.get("english");
            return status1 + status2 + status3 + status4;
        }

    }
}
