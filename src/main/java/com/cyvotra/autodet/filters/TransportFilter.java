/*
 * Drives one form that either searches transport adverts or creates and edits them, chosen by
 * MainActivity.isFilter read in onActivityCreated (1 for search, 0 for add) and again on each
 * button tap. onCreateView only binds views; onActivityCreated then picks the fields for the mode,
 * seeds the shared jsonObject request body and wires the dropdowns over lists held statically on
 * MainActivity, where a brand pick narrows the model list and a model pick narrows the capacity
 * list. On the button, onFindClick turns the shown names back into ids by scanning those lists,
 * copies the non-empty text fields, and either calls addAdvert or runs findFilter. addAdvert
 * queues the image uploads once the server returns the new advert id and then shows Services,
 * while findFilter parses the search rows into MainActivity.transportList and, when started from
 * this form, replaces it with the Transport screen.
 */
package com.cyvotra.autodet.filters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyvotra.autodet.MainActivity;
import com.cyvotra.autodet.R;
import com.cyvotra.autodet.Services;
import com.cyvotra.autodet.Transport;
import com.cyvotra.autodet.adapters.ListItem;
import com.cyvotra.autodet.adapters.ListItemAdapter;
import com.cyvotra.autodet.myadverts.MyAdverts;
import com.cyvotra.autodet.utils.volley.AppController;
import com.cyvotra.autodet.utils.volley.AppHelper;
import com.cyvotra.autodet.utils.volley.VolleyMultipartRequest;
import com.cyvotra.autodet.utils.volley.VolleySingleton;
import com.tornenor.intentchooser.ImageChooserMaker;
import com.tornenor.intentchooser.selectphoto.ImageChooser;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportFilter extends Fragment {
    /**
     * The twelve dropdown fields; their order here is the order used by fieldsArray and the arrays
     * that run parallel to it.
     */
    AutoCompleteTextView cityText, transportTypeText, markText, modelText, carcaseText,
            colorText, transmissionText, helmText, gearText, fuelText, conditionText, capacityText;
    /**
     * Most adapters are built once in onActivityCreated, but modelAdapter and capacityAdapter are
     * only created when a brand or a model is picked, so the model and capacity dropdowns have no
     * adapter before that.
     */
    SimpleAdapter cityAdapter, transportTypeAdapter, markAdapter, modelAdapter, carcaseAdapter,
            colorAdapter, transmissionAdapter, helmAdapter, gearAdapter, fuelAdapter, conditionAdapter, capacityAdapter;
    /**
     * Ids of the last picked brand and model, kept as ints and compared as strings against the
     * lists' "marka_id" and "model_id" values; both stay 0 until a pick is made.
     */
    int markaId = 0, modelId = 0;

    EditText mileageText, yearText, titleText;
    EditText descText, phoneText, priceText;
    EditText fromText, toText, phone2Text, phone3Text, additionalText;
    Button findButton;
    /**
     * Index i in fieldsArray, fieldIds, fieldNames and fieldsLists always refers to the same
     * field, so any reorder or insertion must be made in all four at once or names will be mapped
     * to the wrong ids.
     */
    AutoCompleteTextView[] fieldsArray;
    /**
     * editTexts and editNames are parallel in the same way; what they contain depends on the mode
     * set in onActivityCreated.
     */
    EditText[] editTexts;
    String[] fieldIds;
    String[] fieldNames;
    String[] editNames;
    /**
     * Raw lists whose elements are cast to HashMap with name and id keys when onFindClick looks
     * values up.
     */
    ArrayList[] fieldsLists;
    /**
     * Request body built up across taps: keys written by an earlier tap stay until the same key is
     * written again, because fields that are empty or match nothing are skipped rather than
     * removed.
     */
    JSONObject jsonObject;
    ImageButton addImagesButton;
    /**
     * Formatted creation date of the row currently being turned into a ListItem inside findFilter.
     */
    String getListsDate;

    LinearLayout fromToLayout, addAdvertLayout;

    /**
     * Images decoded from the last successful pick; null until then, and addAdvert uploads only
     * when it is non-null.
     */
    Drawable[] advertImages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the views are looked up here; listeners and adapters are set in onActivityCreated,
        // which also needs the activity for the adapters.
        View v = inflater.inflate(R.layout.transport_filter, container, false);
        cityText = v.findViewById(R.id.transport_filter_city);
        transportTypeText = v.findViewById(R.id.transport_filter_transport_type);
        markText = v.findViewById(R.id.transport_filter_mark);
        modelText = v.findViewById(R.id.transport_filter_model);
        carcaseText = v.findViewById(R.id.transport_filter_carcase_type);
        colorText = v.findViewById(R.id.transport_filter_color);
        transmissionText = v.findViewById(R.id.transport_filter_transmission);
        helmText = v.findViewById(R.id.transport_filter_helm);
        gearText = v.findViewById(R.id.transport_filter_gear);
        fuelText = v.findViewById(R.id.transport_filter_fuel);
        conditionText = v.findViewById(R.id.transport_filter_condition);
        capacityText = v.findViewById(R.id.transport_filter_capacity);
        descText = v.findViewById(R.id.transport_filter_description);
        mileageText = v.findViewById(R.id.transport_filter_mileage);
        yearText = v.findViewById(R.id.transport_filter_year);
        fromText = v.findViewById(R.id.transport_filter_from);
        toText = v.findViewById(R.id.transport_filter_to);
        titleText = v.findViewById(R.id.transport_filter_title);
        phoneText = v.findViewById(R.id.transport_filter_phone);
        phone2Text = v.findViewById(R.id.transport_filter_phone2);
        phone3Text = v.findViewById(R.id.transport_filter_phone3);
        priceText = v.findViewById(R.id.transport_filter_price);
        additionalText = v.findViewById(R.id.transport_filter_additional);
        findButton = v.findViewById(R.id.transport_filter_find);
        addImagesButton = v.findViewById(R.id.transport_filter_add_images);
        addAdvertLayout = v.findViewById(R.id.transport_filter_add_advert);
        fromToLayout = v.findViewById(R.id.transport_from_to_layout);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new body on every activity creation, so nothing carries over from an earlier instance
        // of the form.
        jsonObject = new JSONObject();
        // Search mode hides the add section and uses mileage, year and the price range as the
        // free-text filters.
        if (MainActivity.isFilter == 1) {
            addAdvertLayout.setVisibility(View.GONE);
            editTexts = new EditText[]{mileageText, yearText, fromText, toText};
            editNames = new String[]{"probeg", "year", "price_begin", "price_end"};
            try {
                // The search asks for page 1 with up to 1000 rows, so all results are expected in
                // a single response.
                jsonObject.put("advert_type_id", MainActivity.advertTypeId);
                jsonObject.put("page", 1);
                jsonObject.put("paginate_count", 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (MainActivity.isFilter == 0) {
            // Add mode hides the price range inputs and uses the advert's own text fields instead.
            findButton.setText("Добавить");
            fromToLayout.setVisibility(View.GONE);
            editTexts = new EditText[]{mileageText, yearText, titleText, descText, phoneText,
                    priceText, phone2Text, phone3Text};
            editNames = new String[]{"probeg", "year", "advert_title", "advert_description", "phone", "price",
                    "phone2", "phone3"};
            try {
                // The session token travels in the body for the add request, while the image
                // uploads carry it in the request path.
                jsonObject.put("token", MainActivity.token);
                jsonObject.put("advert_type_id", MainActivity.advertTypeId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Both modes share the same twelve dropdowns and their request keys.
        fieldsArray = new AutoCompleteTextView[]{cityText, transportTypeText, markText, modelText, carcaseText,
                colorText, transmissionText, helmText, gearText, fuelText, conditionText, capacityText};
        fieldIds = new String[]{"city_id", "car_type_id", "marka_id", "model_id", "car_body_id",
                "color_id", "transmission_id", "rul_id", "gear_type_id", "oil_type_id", "status_type_id",
                "car_volume_id"};
        // Keys of the display names, used when matching typed text and when prefilling from a
        // stored advert.
        fieldNames = new String[]{"city_name", "car_type_name", "marka_name", "model_name", "car_body_name",
                "color_name", "transmission_name", "rul_name", "gear_type_name", "oil_type_name", "status_type_name",
                "car_volume_name"};
        // References to the full lookup lists; the model and capacity entries here are the
        // unfiltered lists, so onFindClick matches those names across all brands and models.
        fieldsLists = new ArrayList[]{MainActivity.cityList,
                MainActivity.carTypeList,MainActivity.markaList, MainActivity.modelList, MainActivity.carBodyList,
                MainActivity.colorList, MainActivity.transmissionList, MainActivity.helmList,
                MainActivity.gearList, MainActivity.oilList, MainActivity.statusTypeList, MainActivity.volumeList};
        // Each row shows its name in filter_text and its id in filter_id.
        cityAdapter = new SimpleAdapter(getActivity(), MainActivity.cityList, R.layout.filter_item,
                new String[]{"city_name", "city_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        transportTypeAdapter = new SimpleAdapter(getActivity(), MainActivity.carTypeList, R.layout.filter_item,
                new String[]{"car_type_name", "car_type_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        markAdapter = new SimpleAdapter(getActivity(), MainActivity.markaList, R.layout.filter_item,
                new String[]{"marka_name", "marka_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        carcaseAdapter = new SimpleAdapter(getActivity(), MainActivity.carBodyList, R.layout.filter_item,
                new String[]{"car_body_name", "car_body_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        colorAdapter = new SimpleAdapter(getActivity(), MainActivity.colorList, R.layout.filter_item,
                new String[]{"color_name", "color_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        transmissionAdapter = new SimpleAdapter(getActivity(), MainActivity.transmissionList, R.layout.filter_item,
                new String[]{"transmission_name", "transmission_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        helmAdapter = new SimpleAdapter(getActivity(), MainActivity.helmList, R.layout.filter_item,
                new String[]{"rul_name", "rul_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        gearAdapter = new SimpleAdapter(getActivity(), MainActivity.gearList, R.layout.filter_item,
                new String[]{"gear_type_name", "gear_type_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        fuelAdapter = new SimpleAdapter(getActivity(), MainActivity.oilList, R.layout.filter_item,
                new String[]{"oil_type_name", "oil_type_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        conditionAdapter = new SimpleAdapter(getActivity(), MainActivity.statusTypeList, R.layout.filter_item,
                new String[]{"status_type_name", "status_type_id"}, new int[]{R.id.filter_text, R.id.filter_id});

        // Brand, model and capacity get their own handlers because their picks drive other
        // dropdowns; the rest share the generic onClick wiring.
        onClick(cityText, "city_name", "city_id", cityAdapter);
        onClick(transportTypeText, "car_type_name","car_type_id", transportTypeAdapter);
        onMarkaClick();
        onModelClick();
        onVolumeClick();
        onClick(carcaseText, "car_body_name","car_body_id", carcaseAdapter);
        onClick(colorText, "color_name","color_id", colorAdapter);
        onClick(transmissionText, "transmission_name","transmission_id", transmissionAdapter);
        onClick(helmText, "rul_name","rul_id", helmAdapter);
        onClick(gearText, "gear_type_name","gear_type_id", gearAdapter);
        onClick(fuelText, "oil_type_name","oil_type_id", fuelAdapter);
        onClick(conditionText, "status_type_name","status_type_id", conditionAdapter);

        // The mode is read again at tap time, so the handler follows any change to
        // MainActivity.isFilter after setup.
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MainActivity.isFilter == 0) {
                    onAddClick();
                } else if(MainActivity.isFilter == 1) {
                    onFindClick();
                }
            }
        });

        // Picked images are only held locally; they are sent after an advert id comes back from
        // addAdvert.
        addImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImageChooserActivity();
            }
        });
        // When editing an existing advert, prefill the fields from its stored values
        if(MyAdverts.isChange == 1) {
            // Scans the user's stored adverts for the one being edited; every row with a matching
            // advert_id rewrites the fields, so with duplicates the last one wins.
            for (int i = 0; i < MyAdverts.myTransportList.size(); i++) {
                if(MyAdverts.advertID.equals(MyAdverts.myTransportList.get(i).get("advert_id"))) {
                    for (int j = 0; j < fieldsArray.length; j++) {
                        // Dropdowns receive display names rather than ids; onFindClick later maps
                        // these names back to ids, so a stored name that is missing from the
                        // lookup lists adds no id.
                        fieldsArray[j].setText(MyAdverts.myTransportList.get(i).get(fieldNames[j]));
                    }
                    for(int k = 0; k < editTexts.length; k++) {
                        // Text fields are filled from the keys in editNames, such as "probeg" and
                        // "price", which depend on the current mode.
                        editTexts[k].setText(MyAdverts.myTransportList.get(i).get(editNames[k]));
                    }
                }
            }
        }
    }


    private void clicked() {
        // Makes a tap on the city field open its full dropdown without typing.
        cityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cityText.showDropDown();
            }
        });
    }

    private void startImageChooserActivity() {
        // Builds a chooser intent through the image chooser library with the title "Select Image".
        Intent chooseImageIntent = ImageChooserMaker.newChooser(getActivity())
                .add(new ImageChooser(true)).create("Select Image");
        // Request code 1 is the only code handled by onActivityResult.
        startActivityForResult(chooseImageIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves advertImages as it was.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            List<Uri> imageUris = ImageChooserMaker.getPickMultipleImageResultUris(getActivity(), data);
            // Each successful pick replaces the whole array, so earlier picks are dropped rather
            // than added to.
            advertImages = new Drawable[imageUris.size()];
            for (int i = 0; i < imageUris.size(); i++) {
                try {
                    // Each picked Uri is opened through the content resolver and decoded into a
                    // Drawable; an IOException leaves that slot null and the loop goes on.
                    InputStream inputStream = getActivity().getContentResolver()
                            .openInputStream(imageUris.get(i));
                    advertImages[i] = Drawable.createFromStream(inputStream, imageUris.toString());
                    inputStream.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Sends every picked image to the additional-images endpoint in one multipart POST, with the
     * token and advert id in the path; its result and errors only reach the log.
     */
    private void uploadImage(final String advertId){
        // The context comes from AppController, not from the fragment, and is used for the queue
        // and the Drawable-to-bytes conversion.
        final Context context = AppController.getInstance();
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                "http://carads.example/api/add-advert-add-image/" + MainActivity.token + "/"
                + advertId,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String resultResponse = new String(response.data);
                        try {
                            JSONObject result = new JSONObject(resultResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Without a server response the message is chosen from the error class;
                        // with one, the body is only checked as JSON and the message stays
                        // "Unknown error".
                        NetworkResponse networkResponse = error.networkResponse;
                        String errorMessage = "Unknown error";
                        if (networkResponse == null) {
                            // The class must match exactly, so subclasses of these errors fall
                            // through to "Unknown error".
                            if (error.getClass().equals(TimeoutError.class)) {
                                errorMessage = "Request timeout";
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                errorMessage = "Failed to connect server";
                            }
                        } else {
                            String result = new String(networkResponse.data);
                            try {
                                new JSONObject(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i("Error", errorMessage);
                        error.printStackTrace();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // No form fields are sent; the request carries only the file parts.
                Map<String, String> params = new HashMap<>();
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // Parts are named by position: three images become image[0], image[1] and
                // image[2], each sent as a JPEG file named after its part.
                for(int i = 0; i < advertImages.length; i++) {
                    String imgName = "image[" + i +"]";
                    params.put(imgName, new DataPart(imgName+".jpg",
                            AppHelper.getFileDataFromDrawable(context, advertImages[i]), "image/jpeg"));
                }

                return params;
            }
        };

        // This upload goes through VolleySingleton's queue, while the JSON requests in findFilter
        // and addAdvert use AppController's.
        VolleySingleton.getInstance(context).addToRequestQueue(volleyMultipartRequest);
    }

    /**
     * Requires every dropdown plus the price, phone and title fields to be non-empty. The loop
     * walks the dropdowns and checks the three text fields on every pass; the first gap shows one
     * toast and stops. For example, with the capacity field (index 11) empty, the toast appears at
     * i = 11 and nothing is sent.
     */
    private void onAddClick() {
        for(int i = 0; i < fieldsArray.length; i++) {
            if(fieldsArray[i].getText().toString().equals("") || priceText.getText().toString().equals("")
                    || phoneText.getText().toString().equals("") || titleText.getText().toString().equals("")) {
                Toast.makeText(getActivity(), "Заполните обязательные поля!", Toast.LENGTH_SHORT).show();
                break;
            } else {
                // Reaching the last index means no earlier pass hit the empty check, so the submit
                // runs exactly once.
                if(i == fieldsArray.length-1) {
                    // In add mode onFindClick builds the body and calls addAdvert.
                    onFindClick();
                }
            }
        }
    }

    private void onFindClick() {
        // A city is required in both modes; without it nothing is sent.
        if(!cityText.getText().toString().equals("")) {
            // Turns each shown name into its id: for field i, every list entry whose name equals
            // the text exactly writes its id under fieldIds[i]. Text that matches no entry adds
            // nothing, and if two entries share a name the later one's id wins because put
            // overwrites the key.
            for(int i = 0; i < fieldsArray.length; i++) {
                for(int j = 0; j < fieldsLists[i].size(); j++) {
                    // Assumes each list element is a HashMap whose value under the name key is a
                    // String.
                    String fieldValue = (String) ((HashMap) fieldsLists[i].get(j)).get(fieldNames[i]);
                    if (fieldsArray[i].getText().toString().equals(fieldValue)) {
                        try {
                            jsonObject.put(fieldIds[i], ((HashMap) fieldsLists[i].get(j)).get(fieldIds[i]));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Non-empty text fields are sent as strings under their editNames keys; empty ones are
            // skipped and add no key.
            for(int t = 0; t < editTexts.length; t++) {
                if(!editTexts[t].getText().toString().equals("")) {
                    try {
                        jsonObject.put(editNames[t], editTexts[t].getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (MainActivity.isFilter == 0) {
                // When editing, the id of the advert being edited is added so the request refers
                // to that advert.
                if(MyAdverts.isChange == 1) {
                    try {
                        jsonObject.put("advert_id", MyAdverts.advertID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                addAdvert(jsonObject.toString());
                // The edit flag is cleared as soon as the request is queued, before any response
                // arrives.
                MyAdverts.isChange = 0;
            } else if (MainActivity.isFilter == 1) {
                // The shared result lists are emptied first because findFilter appends to them.
                MainActivity.afterFilter = 1;
                MainActivity.transportList.clear();
                MainActivity.transportListOfCategories.clear();
                // isTransport 0 means no Transport progress UI is touched and the form is replaced
                // by the Transport screen once a response arrives; MainActivity.transportList is
                // passed as arrList, so the parsed rows and the rows turned into ListItems are the
                // same list.
                findFilter(jsonObject.toString(), MainActivity.transportList, MainActivity.transportListItemAdapter, MainActivity.transportListOfCategories, 0, getActivity());
            }
        } else {
            Toast.makeText(getActivity(), "Заполните поле города!", Toast.LENGTH_SHORT).show();
        }
    }

    private void onMarkaClick() {
        // Unlike the generic dropdowns, the brand pick also rebuilds the model dropdown.
        markText.setAdapter(markAdapter);
            markText.setThreshold(0);
            markText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                    HashMap<String, String> hashMap = (HashMap<String, String>) parent.getItemAtPosition(position);
                    // The body does not depend on the key, so running it once per key has the same
                    // effect as running it once.
                    for (String s : hashMap.keySet()) {
                        String value = hashMap.get("marka_name");
                        // marka_id must be a decimal string; anything else throws
                        // NumberFormatException inside the click handler.
                        markaId = Integer.parseInt(hashMap.get("marka_id"));
                        markText.setText(value);
                    }
                    ArrayList<HashMap<String, String>> arrList = new ArrayList<>();
                    for(int i = 0; i < MainActivity.modelList.size(); i++) {
                        // Compares as strings, so markaId 7 matches only a model whose marka_id is
                        // exactly "7".
                        if(MainActivity.modelList.get(i).get("marka_id").equals("" + markaId)) {
                            arrList.add(MainActivity.modelList.get(i));
                            Log.d("arrList", MainActivity.modelList.get(i).get("marka_id"));
                        }
                    }
                    // A fresh adapter over only the chosen brand's models; an earlier model text
                    // stays in the field after the brand changes.
                    modelAdapter = new SimpleAdapter(getActivity(), arrList, R.layout.filter_item,
                            new String[]{"model_name", "model_id"}, new int[]{R.id.filter_text, R.id.filter_id});
                    modelAdapter.notifyDataSetChanged();
                    modelText.setAdapter(modelAdapter);
                }
            });
    }

    private void onModelClick() {
        modelText.setThreshold(0);
        // Picking a model stores its id and limits the capacity dropdown to that model's volumes.
        modelText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                HashMap<String, String> hashMap = (HashMap<String, String>) parent.getItemAtPosition(position);
                for (String s : hashMap.keySet()) {
                    String value = hashMap.get("model_name");
                    // model_id must be a decimal string, as with marka_id.
                    modelId = Integer.parseInt(hashMap.get("model_id"));
                    modelText.setText(value);
                }
                ArrayList<HashMap<String, String>> arrList = new ArrayList<>();

                for(int i = 0; i < MainActivity.volumeList.size(); i++) {
                    // Matched the same way as brands, as the string form of modelId.
                    if(MainActivity.volumeList.get(i).get("model_id").equals("" + modelId)) {
                        arrList.add(MainActivity.volumeList.get(i));
                    }
                }
                // A fresh adapter over the matching volumes only; the capacity dropdown has no
                // adapter until a model is picked.
                capacityAdapter = new SimpleAdapter(getActivity(), arrList, R.layout.filter_item,
                        new String[]{"car_volume_name", "car_volume_id"}, new int[]{R.id.filter_text, R.id.filter_id});
                capacityText.setAdapter(capacityAdapter);
                capacityAdapter.notifyDataSetChanged();
            }
        });
    }

    private void onVolumeClick() {
        capacityText.setThreshold(0);
        // Capacity is the end of the chain, so its pick only writes the name into the field.
        capacityText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                HashMap<String, String> hashMap = (HashMap<String, String>) parent.getItemAtPosition(position);
                for (String s : hashMap.keySet()) {
                    String value = hashMap.get("car_volume_name");
                    capacityText.setText(value);
                }

            }
        });
    }

    /**
     * Generic dropdown wiring: binds the adapter and, on a pick, writes the row's value under
     * tagName into the field.
     */
    public void onClick(final AutoCompleteTextView autoText, final String tagName, final String tagId, SimpleAdapter simpleAdapter) {
        autoText.setAdapter(simpleAdapter);
        // AutoCompleteTextView raises a threshold of 0 or less to 1, so suggestions appear after
        // the first typed character.
        autoText.setThreshold(0);
        simpleAdapter.notifyDataSetChanged();
        autoText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Items from a SimpleAdapter are the backing HashMap rows, which is why this cast
                // holds.
                HashMap<String, String> hashMap = (HashMap<String, String>) parent.getItemAtPosition(position);
                for (String s : hashMap.keySet()) {
                    String value = hashMap.get(tagName);
                    autoText.setText(value);
                }
            }
        });
    }

    /**
     * Posts the given JSON body to the search endpoint and turns each returned row into a HashMap
     * with JSON nulls as empty strings. isTransport 1 means the call comes from the Transport
     * screen, whose progress bar and filter layout it toggles; 0 means it comes from this form,
     * which is replaced by Transport after a reply either way.
     */
    public void findFilter(final String request, final ArrayList<HashMap<String, String>> arrList, final ListItemAdapter adapter,
                           final List<ListItem> listOfCategories, final int isTransport, final Context context) {
        // Transport mode clears its own lists here; in form mode onFindClick has already cleared
        // them.
        if (isTransport == 1) {
            Transport.transportPb.setVisibility(View.VISIBLE);
            Transport.transportFilterLayout.setVisibility(View.GONE);
            arrList.clear();
            listOfCategories.clear();
        }
        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    "http://carads.example/api/search-advert", new JSONObject(request),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (isTransport == 1) {
                                    Transport.transportPb.setVisibility(View.GONE);
                                    Transport.transportFilterLayout.setVisibility(View.VISIBLE);
                                }
                                // A reply with success false skips parsing and goes straight to
                                // the navigation branch below.
                                if (response.getBoolean("success")) {
                                    JSONArray jsonArray = response.getJSONArray("data");
                                    // getString throws JSONException if any listed key is absent,
                                    // which ends the loop through the outer catch; rows added
                                    // before that stay in the lists.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject c = jsonArray.getJSONObject(i);
                                        HashMap<String, String> hashMap = new HashMap<>();
                                        // org.json returns the text "null" for a JSON null, which
                                        // replaceNull turns into an empty string.
                                        hashMap.put("advert_id", replaceNull(c.getString("advert_id")));
                                        hashMap.put("advert_title", replaceNull(c.getString("advert_title")));
                                        hashMap.put("advert_description", replaceNull(c.getString("advert_description")));
                                        hashMap.put("price", replaceNull(c.getString("price")));
                                        hashMap.put("graph_from", replaceNull(c.getString("graph_from")));
                                        hashMap.put("graph_to", replaceNull(c.getString("graph_to")));
                                        hashMap.put("city_id", replaceNull(c.getString("city_id")));
                                        hashMap.put("category_id", replaceNull(c.getString("category_id")));
                                        hashMap.put("marka_id", replaceNull(c.getString("marka_id")));
                                        hashMap.put("model_id", replaceNull(c.getString("model_id")));
                                        hashMap.put("is_torg", replaceNull(c.getString("is_torg")));
                                        hashMap.put("user_id", replaceNull(c.getString("user_id")));
                                        hashMap.put("car_body_id", replaceNull(c.getString("car_body_id")));
                                        hashMap.put("year", replaceNull(c.getString("year")));
                                        hashMap.put("image", replaceNull(c.getString("image")));
                                        hashMap.put("oil_type_id", replaceNull(c.getString("oil_type_id")));
                                        hashMap.put("color_id", replaceNull(c.getString("color_id")));
                                        hashMap.put("gear_type_id", replaceNull(c.getString("gear_type_id")));
                                        hashMap.put("advert_type_id", replaceNull(c.getString("advert_type_id")));
                                        hashMap.put("car_type_id", replaceNull(c.getString("car_type_id")));
                                        hashMap.put("car_volume_id", replaceNull(c.getString("car_volume_id")));
                                        hashMap.put("advert_class_id", replaceNull(c.getString("advert_class_id")));
                                        hashMap.put("transmission_id", replaceNull(c.getString("transmission_id")));
                                        hashMap.put("rul_id", replaceNull(c.getString("rul_id")));
                                        hashMap.put("is_clear", replaceNull(c.getString("is_clear")));
                                        hashMap.put("status_type_id", replaceNull(c.getString("status_type_id")));
                                        hashMap.put("probeg", replaceNull(c.getString("probeg")));
                                        hashMap.put("address", replaceNull(c.getString("address")));
                                        hashMap.put("phone", replaceNull(c.getString("phone")));
                                        hashMap.put("phone2", replaceNull(c.getString("phone2")));
                                        hashMap.put("phone3", replaceNull(c.getString("phone3")));
                                        hashMap.put("is_price_agree", replaceNull(c.getString("is_price_agree")));
                                        hashMap.put("created_at", replaceNull(c.getString("created_at")));
                                        hashMap.put("updated_at", replaceNull(c.getString("updated_at")));
                                        hashMap.put("is_choosen", replaceNull(c.getString("is_choosen")));
                                        hashMap.put("service_id", replaceNull(c.getString("service_id")));
                                        hashMap.put("auto_part_id", replaceNull(c.getString("auto_part_id")));
                                        hashMap.put("country_id", replaceNull(c.getString("country_id")));
                                        hashMap.put("car_volume_name", replaceNull(c.getString("car_volume_name")));
                                        hashMap.put("auto_part_name", replaceNull(c.getString("auto_part_name")));
                                        hashMap.put("is_metalic", replaceNull(c.getString("is_metalic")));
                                        hashMap.put("city_name", replaceNull(c.getString("city_name")));
                                        hashMap.put("advert_type_name", replaceNull(c.getString("advert_type_name")));
                                        hashMap.put("from_auto_part_tab", replaceNull(c.getString("from_auto_part_tab")));
                                        hashMap.put("car_body_name", replaceNull(c.getString("car_body_name")));
                                        hashMap.put("car_type_name", replaceNull(c.getString("car_type_name")));
                                        hashMap.put("advert_class_name", replaceNull(c.getString("advert_class_name")));
                                        hashMap.put("category_name", replaceNull(c.getString("category_name")));
                                        hashMap.put("color_name", replaceNull(c.getString("color_name")));
                                        hashMap.put("gear_type_name", replaceNull(c.getString("gear_type_name")));
                                        hashMap.put("marka_name", replaceNull(c.getString("marka_name")));
                                        hashMap.put("model_name", replaceNull(c.getString("model_name")));
                                        hashMap.put("oil_type_name", replaceNull(c.getString("oil_type_name")));
                                        hashMap.put("service_name", replaceNull(c.getString("service_name")));
                                        hashMap.put("transmission_name", replaceNull(c.getString("transmission_name")));
                                        hashMap.put("fio", replaceNull(c.getString("fio")));
                                        hashMap.put("country_name", replaceNull(c.getString("country_name")));
                                        hashMap.put("rul_name", replaceNull(c.getString("rul_name")));
                                        hashMap.put("status_type_name", replaceNull(c.getString("status_type_name")));
                                        hashMap.put("advert_views", replaceNull(c.getString("advert_views")));
                                        hashMap.put("mark_count", replaceNull(c.getString("mark_count")));
                                        hashMap.put("total", replaceNull(c.getString("total")));
                                        hashMap.put("average", replaceNull(c.getString("average")));
                                        // Every row must carry an add_image array; its photo
                                        // entries are copied without the null mapping.
                                        JSONArray jImageArray = c.getJSONArray("add_image");
                                        ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
                                        for(int j = 0; j < jImageArray.length(); j++) {
                                            JSONObject image = jImageArray.getJSONObject(j);
                                            HashMap<String, String> imageHashMap = new HashMap<String, String>();
                                            imageHashMap.put("advert_photo_id", image.getString("advert_photo_id"));
                                            imageHashMap.put("advert_id", image.getString("advert_id"));
                                            imageHashMap.put("image", image.getString("image"));
                                            imageHashMap.put("created_at", image.getString("created_at"));
                                            imageHashMap.put("updated_at", image.getString("updated_at"));
                                            arrayList.add(imageHashMap);
                                        }
                                        // Photos are appended in step with the row, so index i in
                                        // imagesList and transportList refers to the same advert
                                        // as long as both lists started at the same length.
                                        MainActivity.imagesList.add(arrayList);
                                        MainActivity.transportList.add(hashMap);
                                    }
                                    // ListItems are built only when the shared list adapter
                                    // already exists.
                                    if (MainActivity.transportListItemAdapter != null) {
                                        for (int i = 0; i < arrList.size(); i++) {
                                            try {
                                                // created_at is read as "yyyy-MM-dd hh:mm:ss" and
                                                // shown as "dd MMMM yyyy", a two-digit day, the
                                                // month name in the default locale and the year;
                                                // text that does not parse gives an empty date.
                                                String dateString = arrList.get(i).get("created_at");
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                                                Date date = sdf.parse(dateString);
                                                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy");
                                                getListsDate = outputFormat.format(date);
                                            } catch (ParseException e) {
                                                getListsDate = "";
                                                e.printStackTrace();
                                            }
                                            // The image address is the storage prefix plus the
                                            // row's image file name. An empty average becomes 0
                                            // and "4.5" becomes 4.5f; any other non-numeric value
                                            // throws NumberFormatException, which is not caught
                                            // here.
                                            ListItem l = new ListItem(arrList.get(i).get("advert_title"),
                                                    arrList.get(i).get("price"), arrList.get(i).get("advert_description"),
                                                    arrList.get(i).get("advert_id"), "http://carads.example/storage_photo/" + arrList.get(i).get("image"),
                                                    getListsDate, arrList.get(i).get("average").equals("") ? 0 : Float.parseFloat(arrList.get(i).get("average")));
                                            listOfCategories.add(l);
                                            adapter.notifyDataSetChanged();
                                        }
                                        // A final notify so the list refreshes even when there are
                                        // no rows.
                                        adapter.notifyDataSetChanged();
                                    }
                                    // The reply may arrive after this fragment has been detached,
                                    // when getActivity would return null, so navigation needs
                                    // isAdded.
                                    if (isTransport == 0 && isAdded()) {
                                        android.support.v4.app.Fragment fragment = new Transport();
                                        android.support.v4.app.FragmentTransaction fragmentTransaction =
                                                getActivity().getSupportFragmentManager().beginTransaction();
                                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                                                android.R.anim.fade_out);
                                        fragmentTransaction.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                                        // Allowing state loss lets the replace go through even if
                                        // the activity has already saved its state.
                                        fragmentTransaction.commitAllowingStateLoss();
                                    }
                                } else {
                                    // A failed search still leaves the form for the Transport
                                    // screen.
                                    if(isTransport == 0 && isAdded()) {
                                        android.support.v4.app.Fragment fragment = new Transport();
                                        android.support.v4.app.FragmentTransaction fragmentTransaction =
                                                getActivity().getSupportFragmentManager().beginTransaction();
                                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                                                android.R.anim.fade_out);
                                        fragmentTransaction.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                                        fragmentTransaction.commitAllowingStateLoss();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only reported in Transport mode; from this form the
                    // screen simply stays as it is.
                    if (isTransport == 1) {
                        Transport.transportPb.setVisibility(View.GONE);
                        Toast.makeText(context, "Не удалось загрузить список", Toast.LENGTH_SHORT).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // The body is the JSONObject passed in the constructor; getParams below adds
                    // nothing.
                    headers.put("Content-Type", "application/json");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    return params;
                }
            };
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppController.getInstance().addToRequestQueue(jsonObjReq, "AutoDet");
    }

    /**
     * Sends the first picked image as the advert's main image, in its own multipart POST with the
     * token and advert id in the path.
     */
    private void uploadMainImage(final String advertId){
        final Context context = AppController.getInstance();
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                "http://carads.example/api/add-advert-image/" + MainActivity.token + "/"
                        + advertId,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String resultResponse = new String(response.data);
                        try {
                            JSONObject result = new JSONObject(resultResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same error logging as in uploadImage: an exact-class check when there is
                        // no response, otherwise only a JSON parse of the body.
                        NetworkResponse networkResponse = error.networkResponse;
                        String errorMessage = "Unknown error";
                        if (networkResponse == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                errorMessage = "Request timeout";
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                errorMessage = "Failed to connect server";
                            }
                        } else {
                            String result = new String(networkResponse.data);
                            try {
                                new JSONObject(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i("Error", errorMessage);
                        error.printStackTrace();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }

            // Only the first picked image is sent as the main advert image
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // With no picked images the request carries no file parts.
                if(advertImages.length != 0) {
                    String imgName = "image";
                    params.put(imgName, new DataPart(imgName + ".jpg", AppHelper.getFileDataFromDrawable(context, advertImages[0]), "image/jpeg"));
                }

                return params;
            }
        };

        // Queued separately from uploadImage, so the two uploads run independently and neither
        // waits for the other.
        VolleySingleton.getInstance(context).addToRequestQueue(volleyMultipartRequest);
    }

    /**
     * Posts the advert JSON to the add endpoint; on success the server's "result" value is taken
     * as the new advert id for the image uploads, and the form is then replaced by the Services
     * screen.
     */
    public void addAdvert(final String request) {
        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    "http://carads.example/api/add-auto-advert", new JSONObject(request),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("advert", response.toString());
                            try {
                                if (response.getBoolean("success")) {
                                    String advertId = response.getString("result");
                                    Log.d("advertID", advertId);
                                    // Both uploads read the same advertImages array: all images go
                                    // to the additional-images endpoint and the first one also
                                    // goes as the main image.
                                    if(advertImages != null) {
                                        uploadImage(advertId);
                                        uploadMainImage(advertId);
                                    }
                                    // Uploads are queued before this check, so they still go out
                                    // if the fragment has been detached.
                                    if (!isAdded()) return;
                                    Fragment fragment = new Services();
                                    android.support.v4.app.FragmentTransaction fragmentTransaction =
                                            getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                                            android.R.anim.fade_out);
                                    fragmentTransaction.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network failure shows a toast; a reply with success false shows nothing
                    // and the form stays open.
                    Toast.makeText(AppController.getInstance(), "Не удалось выполнить операцию", Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    return params;
                }
            };
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppController.getInstance().addToRequestQueue(jsonObjReq, "AutoDet");
    }

    // Maps a missing value or the JSON literal "null" to an empty string
    private String replaceNull(String object) {
        // The null check comes first so that equals is never called on a missing value.
        if(object != null) {
            if (object.equals("null")) {
                return "";
            } else {
                return object;
            }
        } else {
            return "";
        }
    }
}
