/*
 * Provides a screen that works either as a search filter for spare-part adverts or as a form to
 * add or edit one, chosen by MainActivity.isFilter (1 for search, 0 for add). onActivityCreated
 * picks the mode, seeds a shared JSON request body, fills the autocomplete fields from the static
 * lists in MainActivity and, when MyAdverts.isChange is 1, prefills the form from the advert being
 * edited. Pressing the main button runs onFindClick, which in add mode first passes the checks in
 * onAddClick; it turns the displayed names back into ids from those lists and adds them and the
 * typed text to the body. Search mode then posts the body through findFilter, which fills
 * MainActivity's result lists and swaps in the Spares screen. Add mode posts it through addAdvert,
 * which on success uploads the images picked earlier in onActivityResult under the returned advert
 * id and swaps in the Services screen.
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
import com.cyvotra.autodet.Spares;
import com.cyvotra.autodet.adapters.ListItem;
import com.cyvotra.autodet.adapters.ListItemAdapter;
import com.cyvotra.autodet.myadverts.MyAdverts;
import com.cyvotra.autodet.utils.Requests;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its view references, its request body and its picked images in fields, and reads the mode
 * and edit flags from static fields of MainActivity and MyAdverts rather than from fragment
 * arguments.
 */
public class SparesFilter extends Fragment {
    /**
     * Dropdown inputs that show names; onFindClick sends the matching ids, not the visible text.
     */
    AutoCompleteTextView cityText;
    AutoCompleteTextView markText;
    AutoCompleteTextView modelText;
    AutoCompleteTextView countryText;
    AutoCompleteTextView categoryText;

    /**
     * Plain text inputs; which of them are sent depends on the mode set up in onActivityCreated
     * (price bounds when searching, title, description, phones and price when adding).
     */
    EditText descText;
    EditText fromText;
    EditText toText;
    EditText titleText;
    EditText phoneText;
    EditText phone2Text;
    EditText phone3Text;
    EditText priceText;

    /**
     * Shared action button; its label is replaced in add mode, and its click handler checks the
     * mode again on each press.
     */
    Button findButton;
    ImageButton addImagesButton;
    /**
     * addAdvertLayout is hidden in search mode and fromToLayout (the price range) in add mode.
     */
    LinearLayout addAdvertLayout;
    LinearLayout fromToLayout;

    /**
     * Request body built in onActivityCreated and extended by each onFindClick; keys are only put,
     * never removed, so a value added on one press stays in later requests from the same form.
     */
    JSONObject jsonObject;
    /**
     * Formatted creation date of the row currently being turned into a ListItem; set to "" when
     * the date cannot be parsed.
     */
    String getListsDate;

    /**
     * Parallel arrays indexed by field: 0 city, 1 marka, 2 model, 3 country, 4 auto part;
     * fieldNames holds the name key and fieldIds the id key for fieldsArray[i] inside the maps of
     * fieldsLists[i].
     */
    AutoCompleteTextView[] fieldsArray;
    String[] fieldNames;
    String[] fieldIds;
    ArrayList[] fieldsLists;

    /**
     * Parallel arrays: editNames[k] is both the JSON key sent for editTexts[k] and the map key
     * read when prefilling it.
     */
    EditText[] editTexts;
    String[] editNames;

    /**
     * Id of the last brand picked in the marka dropdown; onMarkaClick uses it to narrow the model
     * list.
     */
    int markaId = 0;
    /**
     * Id of the last model picked; set by onModelClick.
     */
    int modelId = 0;

    /**
     * Adapters bind each list map's name to filter_text and its id to filter_id of the filter_item
     * row; modelAdapter is rebuilt on every brand pick.
     */
    SimpleAdapter cityAdapter;
    SimpleAdapter markAdapter;
    SimpleAdapter modelAdapter;
    SimpleAdapter countryAdapter;
    SimpleAdapter categoryAdapter;

    /**
     * Images picked through the chooser; stays null until a pick succeeds, and addAdvert uploads
     * only when it is not null.
     */
    Drawable[] advertImages;

    /**
     * Only inflates the layout and binds views; listeners and mode-dependent visibility are set
     * later in onActivityCreated, once the hosting activity exists.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.spares_filter, container, false);
        cityText = (AutoCompleteTextView) v.findViewById(R.id.spares_city);
        markText = (AutoCompleteTextView) v.findViewById(R.id.spares_mark);
        modelText = (AutoCompleteTextView) v.findViewById(R.id.spares_model);
        countryText = (AutoCompleteTextView) v.findViewById(R.id.spares_country);
        categoryText = (AutoCompleteTextView) v.findViewById(R.id.spares_category);
        descText = (EditText) v.findViewById(R.id.spares_description);
        fromText = (EditText) v.findViewById(R.id.spares_from);
        toText = (EditText) v.findViewById(R.id.spares_to);
        titleText = (EditText) v.findViewById(R.id.spares_title);
        phoneText = (EditText) v.findViewById(R.id.spares_phone);
        phone2Text = (EditText) v.findViewById(R.id.spares_phone2);
        phone3Text = (EditText) v.findViewById(R.id.spares_phone3);
        priceText = (EditText) v.findViewById(R.id.spares_price);
        findButton = (Button) v.findViewById(R.id.spares_find);
        addImagesButton = (ImageButton) v.findViewById(R.id.spares_add_images);
        addAdvertLayout = (LinearLayout) v.findViewById(R.id.spares_add_advert);
        fromToLayout = (LinearLayout) v.findViewById(R.id.spares_from_to_layout);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        jsonObject = new JSONObject();

        // Search mode asks for page 1 with 1000 rows per page, so the whole result is expected in
        // a single response.
        if (MainActivity.isFilter == 1) {
            addAdvertLayout.setVisibility(View.GONE);
            editTexts = new EditText[]{fromText, toText};
            editNames = new String[]{"price_begin", "price_end"};
            try {
                jsonObject.put("advert_type_id", MainActivity.advertTypeId);
                jsonObject.put("page", 1);
                jsonObject.put("paginate_count", 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (MainActivity.isFilter == 0) {
            findButton.setText("Добавить");
            fromToLayout.setVisibility(View.GONE);
            editTexts = new EditText[]{titleText, descText, phoneText, priceText, phone2Text, phone3Text};
            editNames = new String[]{"advert_title", "advert_description", "phone", "price", "phone2", "phone3"};
            try {
                jsonObject.put("token", MainActivity.token);
                jsonObject.put("advert_type_id", MainActivity.advertTypeId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The order of these four arrays must stay the same, since onFindClick and the prefill
        // loop pair them by index.
        fieldsArray = new AutoCompleteTextView[]{cityText, markText, modelText, countryText, categoryText};
        fieldIds = new String[]{"city_id", "marka_id", "model_id", "country_id", "auto_part_id"};
        fieldNames = new String[]{"city_name", "marka_name", "model_name", "country_name", "auto_part_name"};
        // The arrays refer to MainActivity's lists directly, so name matching in onFindClick uses
        // whatever the lists hold when the button is pressed.
        fieldsLists = new ArrayList[]{MainActivity.cityList, MainActivity.markaList, MainActivity.modelList, MainActivity.countriesList, MainActivity.autoPartList};

        // The brand and country adapters follow the same layout; no model adapter is built here
        // because the model list depends on the brand picked.
        cityAdapter = new SimpleAdapter(
                getActivity(), MainActivity.cityList,
                R.layout.filter_item, new String[]{"city_name", "city_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        markAdapter = new SimpleAdapter(
                getActivity(), MainActivity.markaList,
                R.layout.filter_item, new String[]{"marka_name", "marka_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        countryAdapter = new SimpleAdapter(
                getActivity(), MainActivity.countriesList,
                R.layout.filter_item, new String[]{"country_name", "country_id"}, new int[]{R.id.filter_text, R.id.filter_id});
        new Requests().getSparesCategory(getActivity());
        categoryAdapter = new SimpleAdapter(
                getActivity(), MainActivity.autoPartList,
                R.layout.filter_item, new String[]{"auto_part_name", "auto_part_id"}, new int[]{R.id.filter_text, R.id.filter_id});

        // City, country and category only need their text set on pick; brand and model have their
        // own handlers because a brand pick narrows the models.
        onClick(cityText, "city_name", "city_id", cityAdapter);
        onClick(countryText, "country_name", "country_id", countryAdapter);
        onClick(categoryText, "auto_part_name", "auto_part_id", categoryAdapter);
        onMarkaClick();
        onModelClick();

        // In add mode the press goes through onAddClick's required-field check; in search mode it
        // goes straight to onFindClick.
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.isFilter == 0) {
                    onAddClick();
                } else if (MainActivity.isFilter == 1) {
                    onFindClick();
                }
            }
        });
        addImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImageChooserActivity();
            }
        });

        // Edit prefill: finds the row in MyAdverts.mySparesList whose advert_id equals
        // MyAdverts.advertID and copies its name and text values into the form; only text is set
        // here, and the ids are resolved again from those names in onFindClick.
        if (MyAdverts.isChange == 1) {
            for (int i = 0; i < MyAdverts.mySparesList.size(); i++) {
                if (MyAdverts.advertID.equals(MyAdverts.mySparesList.get(i).get("advert_id"))) {
                    for (int j = 0; j < fieldsArray.length; j++) {
                        // Passing false as the second argument to setText stops the
                        // AutoCompleteTextView from filtering, so its dropdown does not open while
                        // prefilling.
                        fieldsArray[j].setText(MyAdverts.mySparesList.get(i).get(fieldNames[j]), false);
                    }
                    for (int k = 0; k < editTexts.length; k++) {
                        editTexts[k].setText(MyAdverts.mySparesList.get(i).get(editNames[k]));
                    }
                }
            }
        }
    }

    /**
     * Makes a tap on the city field open its full dropdown list.
     */
    private void clicked() {
        cityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cityText.showDropDown();
            }
        });
    }


    /**
     * Opens the image chooser with request code 1, the code onActivityResult waits for.
     */
    private void startImageChooserActivity() {
        Intent intent = ImageChooserMaker.newChooser(getActivity())
                .add(new ImageChooser(true))
                .create("Select Image");
        startActivityForResult(intent, 1);
    }

    /**
     * Decodes every image URI returned by the chooser into a Drawable at the same index in
     * advertImages; a new pick replaces the whole earlier array rather than adding to it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            List<Uri> selectedImagesUris =
                    ImageChooserMaker.getPickMultipleImageResultUris(getActivity(), data);

            // The array is sized before any stream is opened, so its length always equals the
            // number of URIs returned.
            advertImages = new Drawable[selectedImagesUris.size()];
            for (int i = 0; i < selectedImagesUris.size(); i++) {
                InputStream stream;
                try {
                    stream = getActivity().getContentResolver().openInputStream(selectedImagesUris.get(i));
                    advertImages[i] = Drawable.createFromStream(stream, selectedImagesUris.toString());
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Add-mode check: on every pass it tests field i together with price, phone and title, so
     * onFindClick runs only when the pass reaches the last index; for example, an empty model
     * field stops the loop at i = 2 with the toast and nothing is sent.
     */
    private void onAddClick() {
        for (int i = 0; i < fieldsArray.length; i++) {
            if (fieldsArray[i].getText().toString().equals("") || priceText.getText().toString().equals("") || phoneText.getText().toString().equals("") || titleText.getText().toString().equals("")) {
                Toast.makeText(getActivity(), "Заполните обязательные поля!", Toast.LENGTH_SHORT).show();
                break;
            } else if (i == fieldsArray.length - 1) onFindClick();
        }
    }

    /**
     * Fills jsonObject from the form and sends it: ids for dropdowns, raw text for non-empty edit
     * fields, then either posts the advert or runs the search; the city must be filled in both
     * modes.
     */
    private void onFindClick() {
        if (!cityText.getText().toString().equals("")) {
            for (int i = 0; i < fieldsArray.length; i++) {
                // Finds the id by exact match of the displayed text with each row's name; text
                // that matches no row adds nothing, and if two rows share a name the later row's
                // id is the one left in the body.
                for (int j = 0; j < fieldsLists[i].size(); j++) {
                    String fieldValue = (String) ((HashMap) fieldsLists[i].get(j)).get(fieldNames[i]);
                    if (fieldsArray[i].getText().toString().equals(fieldValue)) {
                        try {

                            // The value put is the id string taken from the same row map, under
                            // the id key for this field.
                            jsonObject.put(fieldIds[i], ((HashMap) fieldsLists[i].get(j)).get(fieldIds[i]));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Empty text fields are skipped, so they do not overwrite a value put on an earlier
            // press.
            for (int t = 0; t < editTexts.length; t++) {
                if (!editTexts[t].getText().toString().equals("")) {
                    try {
                        jsonObject.put(editNames[t], editTexts[t].getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Add mode: advert_id is added only when editing an existing advert, and the edit flag
            // is reset right after the request is queued, before any response arrives.
            if (MainActivity.isFilter == 0) {
                if (MyAdverts.isChange == 1) {
                    try {
                        jsonObject.put("advert_id", MyAdverts.advertID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                addAdvert(jsonObject.toString());
                MyAdverts.isChange = 0;
            } else if (MainActivity.isFilter == 1) {
                // Search mode: the result lists are cleared before the request so new results
                // replace the old ones, and afterFilter is set for code that reads it later;
                // passing 0 as isServices makes findFilter swap in the Spares screen.
                MainActivity.sparesList.clear();
                MainActivity.afterFilter = 1;
                MainActivity.sparesListOfCategories.clear();
                findFilter(jsonObject.toString(), MainActivity.sparesList, MainActivity.sparesListItemAdapter, MainActivity.sparesListOfCategories, 0);

            }
        } else
            Toast.makeText(getActivity(), "Заполните поле города!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts every picked image as a multipart request whose path carries the user token and the
     * new advert id; the response body is only checked to be JSON, and the result is not used.
     */
    private void uploadImage(final String advertId) {
        final Context context = AppController.getInstance();

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "http://autoparts.example/api/add-advert-add-image/" + MainActivity.token + "/" + advertId,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String resultResponse = new String(response.data);
                        try {
                            new JSONObject(resultResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With no server response, the logged message is picked from the error
                        // class (timeout or no connection, else the default); with a response, its
                        // body is only parsed and the default message is logged.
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
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();

                for (int i = 0; i < advertImages.length; i++) {
                    String imageName = "image[" + i + "]";

                    params.put(imageName, new DataPart(imageName + ".jpg", AppHelper.getFileDataFromDrawable(context, advertImages[i]), "image/jpeg"));
                }

                return params;
            }
        };

        VolleySingleton.getInstance(context).addToRequestQueue(multipartRequest);
    }

    /**
     * Wires the brand dropdown; picking a brand stores its id and rebuilds the model dropdown so
     * it offers only that brand's models.
     */
    private void onMarkaClick() {
        markText.setAdapter(markAdapter);
        // A threshold of 0 lets suggestions show before any text is typed.
        markText.setThreshold(0);
        markText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> mark = (HashMap<String, String>)
                        parent.getItemAtPosition(position);
                // The loop runs once per key in the picked row but reads fixed keys each time, so
                // it ends with the text set to the row's marka_name and markaId set to its parsed
                // marka_id.
                Set mSet = mark.keySet();
                Iterator mIt = mSet.iterator();
                while (mIt.hasNext()) {
                    Object cKey = mIt.next();
                    String value = mark.get("marka_name");
                    markaId = Integer.parseInt(mark.get("marka_id"));
                    markText.setText(value);
                }
                // Keeps only models whose marka_id string equals the picked id; for example, with
                // markaId 7 only rows whose marka_id is "7" are kept. Until a brand is picked,
                // modelText has no adapter and offers nothing.
                ArrayList<HashMap<String, String>> arrList = new ArrayList<>();
                for (int i = 0; i < MainActivity.modelList.size(); i++) {
                    if (MainActivity.modelList.get(i).get("marka_id").equals("" + markaId)) {
                        arrList.add(MainActivity.modelList.get(i));
                        Log.d("arrList", MainActivity.modelList.get(i).get("marka_id"));
                    }
                }
                modelAdapter = new SimpleAdapter(
                        getActivity(), arrList,
                        R.layout.filter_item, new String[]{"model_name", "model_id"}, new int[]{R.id.filter_text, R.id.filter_id});
                modelAdapter.notifyDataSetChanged();
                modelText.setAdapter(modelAdapter);
            }
        });
    }

    /**
     * Wires the model dropdown's pick handler; its adapter is supplied by onMarkaClick, not here.
     */
    private void onModelClick() {
        modelText.setThreshold(0);
        modelText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> model = (HashMap<String, String>)
                        parent.getItemAtPosition(position);
                Set mSet = model.keySet();
                Iterator mIt = mSet.iterator();
                while (mIt.hasNext()) {
                    Object cKey = mIt.next();
                    String value = model.get("model_name");
                    // The model's id is parsed into an int, so a model_id that is not numeric
                    // would throw here.
                    modelId = Integer.parseInt(model.get("model_id"));
                    modelText.setText(value);
                }
            }
        });
    }

    /**
     * Shared wiring for the dropdowns that only need the picked row's name shown: sets the
     * adapter, opens suggestions with no typed text, and on pick writes the row's tagName value
     * into the field. tagId is not read.
     */
    public void onClick(final AutoCompleteTextView autoText, final String tagName, final String tagId, SimpleAdapter simpleAdapter) {
        autoText.setAdapter(simpleAdapter);
        autoText.setThreshold(0);
        simpleAdapter.notifyDataSetChanged();
        autoText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> city = (HashMap<String, String>)
                        parent.getItemAtPosition(position);
                Set cSet = city.keySet();
                Iterator cIt = cSet.iterator();
                // As in onMarkaClick, every pass writes the same tagName value, so the text ends
                // as the picked row's name.
                while (cIt.hasNext()) {
                    Object cKey = cIt.next();
                    String value = city.get(tagName);
                    autoText.setText(value);
                }
            }
        });
    }

    /**
     * Posts a search body and turns the reply into rows: arrList receives one map per advert,
     * listOfCategories receives ListItems for display through adapter, and isServices 0 replaces
     * the current screen with Spares once the reply is handled.
     */
    public void findFilter(final String request, final ArrayList<HashMap<String, String>> arrList, final ListItemAdapter adapter, final List<ListItem> listOfCategories, final int isServices) {
        JsonObjectRequest jsonObjReq = null;
        Log.d("stringSpares", request);
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    "http://autoparts.example/api/search-advert", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // When success is false no rows are added, but the Spares screen
                                // is still shown when isServices is 0.
                                Boolean success = response.getBoolean("success");
                                if (success) {
                                    JSONArray jsonArray = response.getJSONArray("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject c = jsonArray.getJSONObject(i);

                                        HashMap<String, String> map = new HashMap<String, String>();
                                        // Each field is read with getString, which throws when a
                                        // key is missing; the catch at the end then drops the rest
                                        // of the reply, while adverts already added stay in
                                        // arrList. replaceNull turns a JSON null, which getString
                                        // returns as "null", into "".
                                        map.put("advert_id", replaceNull(c.getString("advert_id")));
                                        map.put("advert_title", replaceNull(c.getString("advert_title")));
                                        map.put("advert_description", replaceNull(c.getString("advert_description")));
                                        map.put("price", replaceNull(c.getString("price")));
                                        map.put("graph_from", replaceNull(c.getString("graph_from")));
                                        map.put("graph_to", replaceNull(c.getString("graph_to")));
                                        map.put("city_id", replaceNull(c.getString("city_id")));
                                        map.put("category_id", replaceNull(c.getString("category_id")));
                                        map.put("marka_id", replaceNull(c.getString("marka_id")));
                                        map.put("model_id", replaceNull(c.getString("model_id")));
                                        map.put("is_torg", replaceNull(c.getString("is_torg")));
                                        map.put("user_id", replaceNull(c.getString("user_id")));
                                        map.put("car_body_id", replaceNull(c.getString("car_body_id")));
                                        map.put("year", replaceNull(c.getString("year")));
                                        map.put("image", replaceNull(c.getString("image")));
                                        map.put("oil_type_id", replaceNull(c.getString("oil_type_id")));
                                        map.put("color_id", replaceNull(c.getString("color_id")));
                                        map.put("gear_type_id", replaceNull(c.getString("gear_type_id")));
                                        map.put("advert_type_id", replaceNull(c.getString("advert_type_id")));
                                        map.put("car_type_id", replaceNull(c.getString("car_type_id")));
                                        map.put("car_volume_id", replaceNull(c.getString("car_volume_id")));
                                        map.put("advert_class_id", replaceNull(c.getString("advert_class_id")));
                                        map.put("transmission_id", replaceNull(c.getString("transmission_id")));
                                        map.put("rul_id", replaceNull(c.getString("rul_id")));
                                        map.put("is_clear", replaceNull(c.getString("is_clear")));
                                        map.put("status_type_id", replaceNull(c.getString("status_type_id")));
                                        map.put("probeg", replaceNull(c.getString("probeg")));
                                        map.put("address", replaceNull(c.getString("address")));
                                        map.put("phone", replaceNull(c.getString("phone")));
                                        map.put("phone2", replaceNull(c.getString("phone2")));
                                        map.put("phone3", replaceNull(c.getString("phone3")));
                                        map.put("is_price_agree", replaceNull(c.getString("is_price_agree")));
                                        map.put("created_at", replaceNull(c.getString("created_at")));
                                        map.put("updated_at", replaceNull(c.getString("updated_at")));
                                        map.put("is_choosen", replaceNull(c.getString("is_choosen")));
                                        map.put("service_id", replaceNull(c.getString("service_id")));
                                        map.put("auto_part_id", replaceNull(c.getString("auto_part_id")));
                                        map.put("country_id", replaceNull(c.getString("country_id")));
                                        map.put("car_volume_name", replaceNull(c.getString("car_volume_name")));
                                        map.put("auto_part_name", replaceNull(c.getString("auto_part_name")));
                                        map.put("is_metalic", replaceNull(c.getString("is_metalic")));
                                        map.put("city_name", replaceNull(c.getString("city_name")));
                                        map.put("advert_type_name", replaceNull(c.getString("advert_type_name")));
                                        map.put("from_auto_part_tab", replaceNull(c.getString("from_auto_part_tab")));
                                        map.put("car_body_name", replaceNull(c.getString("car_body_name")));
                                        map.put("car_type_name", replaceNull(c.getString("car_type_name")));
                                        map.put("advert_class_name", replaceNull(c.getString("advert_class_name")));
                                        map.put("category_name", replaceNull(c.getString("category_name")));
                                        map.put("color_name", replaceNull(c.getString("color_name")));
                                        map.put("gear_type_name", replaceNull(c.getString("gear_type_name")));
                                        map.put("marka_name", replaceNull(c.getString("marka_name")));
                                        map.put("model_name", replaceNull(c.getString("model_name")));
                                        map.put("oil_type_name", replaceNull(c.getString("oil_type_name")));
                                        map.put("service_name", replaceNull(c.getString("service_name")));
                                        map.put("transmission_name", replaceNull(c.getString("transmission_name")));
                                        map.put("fio", replaceNull(c.getString("fio")));
                                        map.put("country_name", replaceNull(c.getString("country_name")));
                                        map.put("rul_name", replaceNull(c.getString("rul_name")));
                                        map.put("status_type_name", replaceNull(c.getString("status_type_name")));
                                        map.put("advert_views", replaceNull(c.getString("advert_views")));
                                        map.put("mark_count", replaceNull(c.getString("mark_count")));
                                        map.put("total", replaceNull(c.getString("total")));
                                        map.put("average", replaceNull(c.getString("average")));

                                        // Each advert's add_image array becomes its own list of
                                        // image maps, appended to MainActivity.sparesImagesList in
                                        // the same order the adverts are appended to arrList.
                                        JSONArray jImageArray = c.getJSONArray("add_image");
                                        ArrayList<HashMap<String, String>> imagesList = new ArrayList<>();
                                        for (int j = 0; j < jImageArray.length(); j++) {

                                            JSONObject item = jImageArray.getJSONObject(j);

                                            HashMap<String, String> itemMap = new HashMap<String, String>();
                                            itemMap.put("advert_photo_id", item.getString("advert_photo_id"));
                                            itemMap.put("advert_id", item.getString("advert_id"));
                                            itemMap.put("image", item.getString("image"));
                                            itemMap.put("created_at", item.getString("created_at"));
                                            itemMap.put("updated_at", item.getString("updated_at"));
                                            imagesList.add(itemMap);
                                        }
                                        MainActivity.sparesImagesList.add(imagesList);
                                        arrList.add(map);
                                    }
                                    // ListItems are built only when the shared spares adapter
                                    // exists, and each row of arrList is converted, including rows
                                    // it held before this reply.
                                    if (MainActivity.sparesListItemAdapter != null) {
                                        for (int i = 0; i < arrList.size(); i++) {
                                            try {
                                                String dateString = arrList.get(i).get("created_at");
                                                // Reads created_at as year-month-day with a time and
                                                // writes it back as day, full month name and year; a
                                                // value that does not fit the input pattern leaves
                                                // the date empty.
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                                                Date date = sdf.parse(dateString);

                                                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy");

                                                getListsDate = outputFormat.format(date);
                                            } catch (ParseException e) {
                                                getListsDate = "";
                                                e.printStackTrace();
                                            }
                                            // An empty average gives a rating of 0; any other
                                            // value is parsed as a float. The image path from the
                                            // row is appended to the server's photo storage path.
                                            ListItem l = new ListItem(
                                                    arrList.get(i).get("advert_title"),
                                                    arrList.get(i).get("price"),
                                                    arrList.get(i).get("advert_description"),
                                                    arrList.get(i).get("advert_id"),
                                                    "http://autoparts.example/storage_photo/" + arrList.get(i).get("image"),
                                                    getListsDate,
                                                    arrList.get(i).get("average").equals("") ? 0 : Float.parseFloat(arrList.get(i).get("average"))
                                            );
                                            listOfCategories.add(l);
                                            adapter.notifyDataSetChanged();
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                    // isAdded guards the getActivity() call, since the reply can
                                    // arrive after the fragment has been detached;
                                    // commitAllowingStateLoss lets the swap go ahead even after
                                    // the activity has saved its state.
                                    if (isServices == 0 && isAdded()) {
                                        Spares fragment = new Spares();
                                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                        ft.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                                        ft.commitAllowingStateLoss();
                                    }

                                } else if (isServices == 0 && isAdded()) {
                                    Spares fragment = new Spares();
                                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                    ft.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                                    ft.commitAllowingStateLoss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The toast uses the application context, so it can show even when
                            // this fragment is no longer attached.
                            Toast.makeText(AppController.getInstance(), "Не удалось загрузить список", Toast.LENGTH_SHORT).show();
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
        // The request is tagged with "AutoDet" in the shared queue.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "AutoDet");
    }

    /**
     * Posts only the first picked image as a single part named image, to a different path from
     * uploadImage; an empty pick sends no file part.
     */
    private void uploadMainImage(final String advertId) {
        final Context context = AppController.getInstance();

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "http://autoparts.example/api/add-advert-image/" + MainActivity.token + "/" + advertId,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String resultResponse = new String(response.data);
                        try {
                            new JSONObject(resultResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();

                // The length check stops an empty pick from reaching index 0.
                if (advertImages.length != 0) {
                    String imageName = "image";

                    params.put(imageName, new DataPart(imageName + ".jpg", AppHelper.getFileDataFromDrawable(context, advertImages[0]), "image/jpeg"));
                }

                return params;
            }
        };

        VolleySingleton.getInstance(context).addToRequestQueue(multipartRequest);
    }

    /**
     * Posts the advert body; on success the reply's result field is taken as the new advert id,
     * the picked images are uploaded under it, and the Services screen replaces this one.
     */
    public void addAdvert(final String request) {
        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    "http://autoparts.example/api/add-auto-part-advert", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Boolean success = response.getBoolean("success");
                                // When success is false nothing is uploaded and the screen stays
                                // as it is.
                                if (success) {
                                    String advertId = response.getString("result");
                                    // Both upload requests are only queued here; the screen swap
                                    // below does not wait for them.
                                    if (advertImages != null) {
                                        uploadImage(advertId);
                                        uploadMainImage(advertId);
                                    }
                                    // Stops before touching getActivity() if the fragment was
                                    // detached while the request was in flight.
                                    if (!isAdded()) return;
                                    Services fragment = new Services();
                                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                    ft.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                                    ft.commitAllowingStateLoss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Shown for any network or server error on the add request.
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
    /**
     * Maps both a Java null and the literal text "null" to an empty string; any other value is
     * returned unchanged, for example "12" stays "12" and "null" becomes "".
     */
    private String replaceNull(String object) {
        if (object != null) {
            if (object.equals("null")) {
                object = "";
            }
        } else {
            object = "";
        }
        return object;
    }
}
