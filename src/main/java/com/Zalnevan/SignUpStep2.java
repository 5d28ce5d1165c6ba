/*
 * Collects the vehicle details for the second sign-up step: brand, model, manufacture year,
 * vehicle type, registration number, and on/off toggles for services and spoken languages. It
 * reads a SignUpData parcel from the hosting activity's intent under the key "transf". It fills
 * the brand and year spinners from static arrays in Utils, and fills the type spinner only after a
 * Volley POST returns the type names. Spinner listeners record the chosen positions in int fields,
 * and icon clicks flip "y"/"n" entries in two maps. When Next is tapped, the positions are
 * checked, the values are read back from the adapters and packed into a SignUp2Data on the parcel,
 * and the parcel is passed on to SignUp3Activity under the same key.
 */
package com.Zalnevan;

import com.ixtenia.driver.utils.Data;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obvenor.cabstartup.driverd.App;
import com.obvenor.cabstartup.driverd.R;
import com.obvenor.cabstartup.driverd.SignUp3Activity;
import com.models.SignUp2Data;
import com.models.SignUpData;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.utils.Utils;
import com.ixtenia.driver.widgets.FontButton;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Next button uses this class's own onClick, while the service and language icons use the
 * separate serviceListener and langListener fields.
 */
public class SignUpStep2 extends BaseFragment implements View.OnClickListener {

    private Spinner brands, models, type, manufacture;
    private EditText regNo;
    private ImageView wifi, card, ac, charging, pet, child, flagGerman, flagFrance, flagSpain, flagUk;
    /**
     * Keys wifi, ac, charging, pet, card and child map to "y" or "n"; the map is created in
     * addDefaultStatusOfServices and flipped by serviceListener.
     */
    private HashMap<String, String> services;
    /**
     * Keys german, french, spanish and english map to "y" or "n", with the same life cycle as
     * services but driven by langListener.
     */
    private HashMap<String, String> langs;
    private FontButton next;
    private SignUpData data;
    /**
     * Position 0 of each adapter is a disabled prompt row, so a value of 0 means nothing has been
     * chosen yet, and onClick rejects any field still at 0.
     */
    private int brandPosition = 0, modelPosition = 0, manufacturePosition = 0, typePosition = 0;
    private ArrayAdapter<String> brandsAdapter, manufactureAdapter, modelsAdapter, typeAdapter;
    /**
     * Shown in the model spinner until a brand is picked; it is never read back as a real model.
     */
    private String[] placeHolder = {"Select Models"};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // data stays null when the intent carries no extras; the key must match the one onClick
        // uses when passing the parcel on to the next step.
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.getExtras() != null) {
            data = intent.getExtras().getParcelable("transf");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.acitivity_signup_step2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All views are looked up before the setup calls below, because those calls attach
        // adapters and listeners to these fields.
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
        next.setOnClickListener(this);
        setTitle(getString(R.string.sign_up));
        // The request is only queued here; the type spinner gets no adapter until the response
        // arrives, so typePosition stays 0 and Next keeps reporting "Select Vehicle Type" until
        // then.
        getVehicleTypesVolleyRequest();
        setBrands();
        // The model spinner stays disabled, showing the placeholder, until a brand selection
        // replaces its adapter.
        setModelPlaceholder();
        setManufacture();
        // Both maps are created only when null, so if the view is rebuilt while this fragment
        // instance survives, the earlier toggle values are kept.
        addDefaultStatusOfServices();
        addLangStatus();
        // The listeners are attached after the maps exist, because each click reads its map entry.
        addServicesListener();
        addLangListener();
    }

    private void addDefaultStatusOfServices() {
        if (services == null) {
            services = new HashMap<String, String>();
            services.put("wifi", "n");
            services.put("ac", "n");
            services.put("charging", "n");
            services.put("pet", "n");
            services.put("card", "n");
            services.put("child", "n");
        }
    }

    private void addLangStatus() {
        if (langs == null) {
            langs = new HashMap<String, String>();
            langs.put("german", "n");
            langs.put("french", "n");
            langs.put("spanish", "n");
            langs.put("english", "n");
        }
    }

    private void addServicesListener() {
        wifi.setOnClickListener(serviceListener);
        ac.setOnClickListener(serviceListener);
        charging.setOnClickListener(serviceListener);
        pet.setOnClickListener(serviceListener);
        card.setOnClickListener(serviceListener);
        child.setOnClickListener(serviceListener);
    }


    private void addLangListener() {
        flagUk.setOnClickListener(langListener);
        flagGerman.setOnClickListener(langListener);
        flagFrance.setOnClickListener(langListener);
        flagSpain.setOnClickListener(langListener);
    }

    private void setBrands() {
        // Returning false for position 0 makes the prompt row unselectable in the drop-down,
        // although the spinner still shows it as the initial selection.
        brandsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, Utils.carBrands) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else
                    return super.isEnabled(position);
            }
        };
        brandsAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        brands.setAdapter(brandsAdapter);
        brands.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This switch turns a brand position into its model array. The case numbers must
                // follow the order of Utils.carBrands; for example, position 2 loads Utils.bmw.
                // Position 0, or any position past 23, matches no case and leaves the current
                // model adapter unchanged.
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

    private void setModelPlaceholder() {
        models.setEnabled(false);
        // This plain adapter has no disabled row; the spinner is disabled instead, so the
        // placeholder cannot be opened or chosen. modelsAdapter stays null until a brand is
        // picked.
        ArrayAdapter<String> tempAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, placeHolder);
        models.setAdapter(tempAdapter);
    }

    private void setModelAdapter(String[] modelArray) {
        // Called on every brand change, so each brand gets a fresh adapter whose row 0 is expected
        // to be that brand's prompt entry.
        models.setEnabled(true);
        modelsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, modelArray) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else
                    return super.isEnabled(position);
            }
        };
        modelsAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        models.setAdapter(modelsAdapter);
        models.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This is the only place modelPosition becomes non-zero, so onClick reads
                // modelsAdapter only after this adapter has been installed.
                modelPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Called only from the vehicle-types response, after Utils.vehicleTypes has been rebuilt with
     * a prompt at index 0.
     */
    private void setTypes() {
        typeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, Utils.vehicleTypes) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else
                    return super.isEnabled(position);
            }
        };
        typeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        type.setAdapter(typeAdapter);
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // typePosition can only become non-zero once this adapter exists, which keeps
                // typeAdapter non-null when onClick reads it.
                typePosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    private void setManufacture() {
        // Built from Utils.modelYears, whose entry 0 is treated as the prompt and disabled.
        manufactureAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, Utils.modelYears) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else
                    return super.isEnabled(position);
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


    private void getVehicleTypesVolleyRequest() {
        // The loader is created up front but shown only if the request is actually queued; both
        // callbacks dismiss it only while it is showing.
        final Dialogs dialogsLoader = new Dialogs(getActivity());
        // The POST sends no body parameters; its URL is Data.URL_SERVER joined with
        // Utils.VEHICHLE_TYPES_URL.
        StringRequest request = new StringRequest(Request.Method.POST, Data.URL_SERVER + Utils.VEHICHLE_TYPES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (dialogsLoader != null && dialogsLoader.isShowing()) {
                    dialogsLoader.dialogDismiss();
                }
                try {

                    // Expects {"data":[{"name":...},...]}. For two entries named A and B, the list
                    // becomes "Select Vehicle Type", A, B, and A sits at position 1.
                    JSONArray temp = new JSONObject(s).getJSONArray("data");
                    // Utils.vehicleTypes is a shared static list, so it is cleared first;
                    // otherwise a repeated request would append duplicate names.
                    Utils.vehicleTypes.clear();
                    Utils.vehicleTypes.add("Select Vehicle Type");
                    for (int i = 0; i < temp.length(); i++) {
                        Utils.vehicleTypes.add(temp.getJSONObject(i).getString("name"));
                    }
                    // The response can arrive after the fragment is detached, and setTypes needs
                    // an activity to build the adapter.
                    if (getActivity() != null)
                        setTypes();

                } catch (JSONException e) {
                    // If parsing fails before the loop, the list is left as it was; if it fails
                    // partway through, the list holds only the entries read so far. In both cases
                    // the type spinner is not rebuilt.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (dialogsLoader != null && dialogsLoader.isShowing()) {
                    dialogsLoader.dialogDismiss();
                }
                if (getActivity() != null) {
                    // The cause's message is shown when the error wraps one; otherwise a generic
                    // connection-timeout string is shown.
                    if (volleyError.getCause() != null) {
                        Toast.makeText(getActivity(), volleyError.getCause().getMessage(), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getActivity(), getString(R.string.error_connection_timeout), Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((App) getActivity().getApplication()).getRequestQueue().getCache().clear();
        // Without a connection, only a toast is shown: no loader appears and the type spinner
        // remains without an adapter.
        if (Utils.haveInternet(getActivity())) {
            ((App) getActivity().getApplication()).getRequestQueue().add(request);
            dialogsLoader.showLoader();
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                // The checks run in a fixed order and only the first missing field is reported;
                // the registration field gets an inline error instead of a toast.
                if (brandPosition == 0) {
                    Toast.makeText(getActivity(), "Select Vehicle brand", Toast.LENGTH_SHORT).show();
                } else if (modelPosition == 0) {
                    Toast.makeText(getActivity(), "Select Vehicle Model", Toast.LENGTH_SHORT).show();
                } else if (manufacturePosition == 0) {
                    Toast.makeText(getActivity(), "Select Manufacture Year", Toast.LENGTH_SHORT).show();
                } else if (typePosition == 0) {
                    Toast.makeText(getActivity(), "Select Vehicle Type", Toast.LENGTH_SHORT).show();
                } else if (regNo.getText().length() == 0) {
                    regNo.setError(getString(R.string.error_field_must_not_be_empty));
                } else {
                    SignUp2Data data1 = new SignUp2Data();
                    // Each stored value is the adapter's text at the saved position. The checks
                    // above guarantee that every position is non-zero, which also means every
                    // adapter has been built.
                    data1.setCarBrand(brandsAdapter.getItem(brandPosition));
                    data1.setCarModel(modelsAdapter.getItem(modelPosition));
                    data1.setCarType(typeAdapter.getItem(typePosition));
                    data1.setRegNo(regNo.getText().toString());
                    data1.setCartYear(manufactureAdapter.getItem(manufacturePosition));
                    // For example, with only wifi and pet switched on, this stores "y|n|n|y|n|n".
                    data1.setServicesStatus(getServiceStatus());
                    data1.setLangStatus(getLangStatus());
                    // The step-2 values are attached to the parcel received from the previous
                    // step, and the whole parcel goes forward.
                    data.setStep2(data1);

                    Intent intent = new Intent(getActivity(), SignUp3Activity.class);
                    intent.putExtra("transf", data);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Each click flips the matching map entry between "y" and "n" and swaps the icon to match, so
     * the map, not the icon, is what gets submitted. This initializer runs before services exists,
     * but the map is read only on clicks, which can happen only after onViewCreated has created
     * it.
     */
    private View.OnClickListener serviceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.wifi:
                    // equalsIgnoreCase means any case of "y" counts as on; every other value is
                    // treated as off and flipped to "y".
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
     * Works the same way as serviceListener, except that view ids map to language keys:
     * flag_france maps to "french", flag_spain to "spanish" and flag_uk to "english".
     */
    private View.OnClickListener langListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.flag_german: {
                    if (langs.get("german").equalsIgnoreCase("y")) {
                        langs.put("german", "n");
                        flagGerman.setImageResource(R.drawable.ic_german);
                    } else {
                        langs.put("german", "y");
                        flagGerman.setImageResource(R.drawable.ic_german_select);
                    }
                    break;
                }
                case R.id.flag_france: {
                    if (langs.get("french").equalsIgnoreCase("y")) {
                        langs.put("french", "n");
                        flagFrance.setImageResource(R.drawable.ic_french);
                    } else {
                        langs.put("french", "y");
                        flagFrance.setImageResource(R.drawable.ic_french_selected);
                    }
                    break;
                }
                case R.id.flag_spain: {
                    if (langs.get("spanish").equalsIgnoreCase("y")) {
                        langs.put("spanish", "n");
                        flagSpain.setImageResource(R.drawable.ic_spansh);
                    } else {
                        langs.put("spanish", "y");
                        flagSpain.setImageResource(R.drawable.ic_spansh_select);
                    }
                    break;
                }
                case R.id.flag_uk: {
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
        }
    };


    /**
     * The order is fixed as wifi|ac|charging|pet|card|child, and the receiver must split on "|" in
     * that same order. All six keys are put in addDefaultStatusOfServices, so no part comes out as
     * "null".
     */
    private String getServiceStatus() {
        String status = services.get("wifi") + "|";
        status += services.get("ac") + "|";
        status += services.get("charging") + "|";
        status += services.get("pet") + "|";
        status += services.get("card") + "|";
        status += services.get("child");
        return status;
    }

    /**
     * The order is german|french|spanish|english; for example, with only English selected the
     * result is "n|n|n|y".
     */
    private String getLangStatus() {
        String status = langs.get("german") + "|";
        status += langs.get("french") + "|";
        status += langs.get("spanish") + "|";
        status += langs.get("english");
        return status;
    }
}
