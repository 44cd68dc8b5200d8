/*
 * A single fragment serves as both a search form and an add-or-edit form for service adverts;
 * MainActivity.isFilter picks the mode when the fragment is attached. onCreateView only binds
 * views; onActivityCreated then pairs each input with a JSON key, seeds jsonObject, wires the
 * autocompletes and time pickers, and pre-fills the form when MyAdverts.isChange is 1. The find
 * button validates and calls onFindClick, which turns the typed city and service names into ids
 * and copies the non-empty text fields into jsonObject. It then either posts the advert through
 * addAdvert and uploads the picked images, or posts a search through findFilter. findFilter fills
 * MainActivity's shared lists and swaps in the Services fragment.
 */
package com.cyvotra.autodet.filters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.TimePicker;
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
import com.cyvotra.autodet.adapters.ListItem;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes static state on MainActivity and MyAdverts: the mode flag, token, advert type,
 * city and service lists, and the result lists. That state has to be set before this fragment is
 * created.
 */
public class ServicesFilter extends Fragment {

    AutoCompleteTextView cityText, categoryText;
    EditText addressText, graphFromText, graphToText, fromText, toText, titleText, phoneText, phone2Text, phone3Text, priceText, descriptionText;
    Button findButton;
    ImageButton addImagesButton;

    LinearLayout addAdvertLayout, fromToLayout;

    /**
     * getListsDate holds the formatted creation date of the result row being built in findFilter
     * and is overwritten for every row.
     */
    String selectedCity, getListsDate;

    /**
     * fieldsArray, fieldIds, fieldNames and fieldsLists are parallel arrays indexed by the same i,
     * with 0 for the city and 1 for the service. Their lengths must match or the loops in
     * onFindClick go out of bounds.
     */
    AutoCompleteTextView[] fieldsArray;
    ArrayList[] fieldsLists;
    /**
     * editTexts[k] is sent under the key editNames[k]. Both arrays are rebuilt per mode in
     * onActivityCreated, so their order must be kept in step.
     */
    EditText[] editTexts;

    String[] editNames, fieldNames, fieldIds;

    SimpleAdapter cityAdapter, categoryAdapter;

    /**
     * Request body shared by every click in one fragment lifetime. put overwrites a key, but
     * fields left empty are skipped, so a value sent on an earlier click stays in the body.
     */
    JSONObject jsonObject;

    /**
     * Stays null until the image chooser returns. addAdvert uploads images only when this is not
     * null, and index 0 is also sent as the main image.
     */
    Drawable[] advertImages;

    DatePickerDialog.OnDateSetListener date, date1;
    TimePickerDialog.OnTimeSetListener fromTimeListener, toTimeListener;

    /**
     * One calendar serves both time pickers. Choosing the "from" time therefore changes the
     * starting value of the "to" picker, and the date part stays the day the calendar was created.
     */
    Calendar myCalendar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.services_filter, container, false);

        cityText = (AutoCompleteTextView) v.findViewById(R.id.services_city);
        categoryText = (AutoCompleteTextView) v.findViewById(R.id.services_category);

        addressText = (EditText) v.findViewById(R.id.services_address);

        graphFromText = (EditText) v.findViewById(R.id.services_graph_from);
        graphToText = (EditText) v.findViewById(R.id.services_graph_to);
        fromText = (EditText) v.findViewById(R.id.services_from);
        toText = (EditText) v.findViewById(R.id.services_to);

        titleText = (EditText) v.findViewById(R.id.services_title);
        phoneText = (EditText) v.findViewById(R.id.services_phone);
        phone2Text = (EditText) v.findViewById(R.id.services_phone2);
        phone3Text = (EditText) v.findViewById(R.id.services_phone3);
        priceText = (EditText) v.findViewById(R.id.services_price);
        descriptionText = (EditText) v.findViewById(R.id.services_description);

        findButton = (Button) v.findViewById(R.id.services_find);
        addImagesButton = (ImageButton) v.findViewById(R.id.services_add_images);

        addAdvertLayout = (LinearLayout) v.findViewById(R.id.services_add_advert);
        fromToLayout = (LinearLayout) v.findViewById(R.id.services_from_to_layout);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh body is made each time the activity is created, so keys from an earlier visit to
        // this screen are dropped.
        jsonObject = new JSONObject();

        // Mode 1 is search: the add-only section is hidden, and the graph and price fields act as
        // range bounds.
        if (MainActivity.isFilter == 1) {
            addAdvertLayout.setVisibility(View.GONE);

            editTexts = new EditText[] {graphFromText, graphToText, fromText, toText};
            // The from and to inputs go out as price_begin and price_end, while the graph fields
            // keep the same key names as in add mode.
            editNames = new String[] {"graph_from", "graph_to", "price_begin", "price_end"};

            try {
                jsonObject.put("advert_type_id", MainActivity.advertTypeId);
                // Page 1 with a page size of 1000 asks for the results in one page.
                jsonObject.put("page", 1);
                jsonObject.put("paginate_count", 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (MainActivity.isFilter == 0) {
            // Mode 0 is add or edit: the button label changes and the price range row is hidden,
            // since a single price field is used instead.
            findButton.setText("Добавить");
            fromToLayout.setVisibility(View.GONE);

            // Nine inputs paired by position with nine keys. For example, index 6 sends priceText
            // as "price".
            editTexts = new EditText[] {descriptionText, graphFromText, graphToText, addressText, titleText, phoneText, priceText, phone2Text, phone3Text};
            editNames = new String[] {"advert_description", "graph_from", "graph_to", "address", "advert_title", "phone", "price", "phone2", "phone3"};

            try {
                // The add request carries the session token in its body, while the image uploads
                // carry it in the URL path.
                jsonObject.put("token", MainActivity.token);
                jsonObject.put("advert_type_id", MainActivity.advertTypeId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        fieldsArray = new AutoCompleteTextView[] {cityText, categoryText};
        fieldIds = new String[] {"city_id", "service_id"};
        fieldNames = new String[] {"city_name", "service_name"};
        // The array holds references to MainActivity's own lists, so entries added to them later
        // are seen by the lookups in onFindClick.
        fieldsLists = new ArrayList[] {MainActivity.cityList, MainActivity.serviceList};

        // Each dropdown row shows city_name in filter_text and holds city_id in filter_id.
        cityAdapter = new SimpleAdapter(getActivity(), MainActivity.cityList, R.layout.filter_item,
                new String[]{"city_name", "city_id"},
                new int[]{R.id.filter_text, R.id.filter_id});


        // The category request starts before the adapter wraps MainActivity.serviceList.
        // SimpleAdapter keeps that same list, so entries added to it later can appear after a
        // data-set notification.
        new Requests().getServicesCategory(getActivity());
        categoryAdapter = new SimpleAdapter(getActivity(), MainActivity.serviceList, R.layout.filter_item,
                new String[]{"service_name", "service_id"},
                new int[]{R.id.filter_text, R.id.filter_id});
        // Attaches the adapters and the item-pick handlers so that a picked row writes its display
        // name into the field.
        onClick(cityText, "city_name", "city_id", cityAdapter);
        onClick(categoryText, "service_name", "service_id", categoryAdapter);

        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add mode goes through onAddClick, which checks the required fields before it
                // reaches onFindClick. Search mode goes straight to onFindClick.
                if (MainActivity.isFilter == 0) onAddClick();
                else if (MainActivity.isFilter == 1) onFindClick();
            }
        });
        addImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImageChooserActivity();
            }
        });

        // Starts at the current time, so the first picker opens on the current hour and minute.
        myCalendar = Calendar.getInstance();

        fromTimeListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The picked hour and minute are written into the shared calendar before the label
                // is formatted from it.
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                updateFromLabel();
            }

        };
        toTimeListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                updateToLabel();
            }

        };

        // A click opens a 24-hour time picker seeded from the shared calendar. The text field only
        // receives text through the listener.
        graphFromText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), fromTimeListener,
                        myCalendar.get(Calendar.HOUR_OF_DAY),
                        myCalendar.get(Calendar.MINUTE),
                        true).show();
            }
        });
        graphToText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), toTimeListener,
                        myCalendar.get(Calendar.HOUR_OF_DAY),
                        myCalendar.get(Calendar.MINUTE),
                        true).show();
            }
        });

        // In edit mode, finds the row in MyAdverts.myServicesList whose advert_id equals
        // MyAdverts.advertID and copies its values into the inputs by the same key arrays. Passing
        // false to setText on the autocompletes stops filtering, so no dropdown opens. If no row
        // matches, the form stays empty.
        if(MyAdverts.isChange == 1) {
            for (int i = 0; i < MyAdverts.myServicesList.size(); i++) {
                if (MyAdverts.advertID.equals(MyAdverts.myServicesList.get(i).get("advert_id"))) {
                    for (int j = 0; j < fieldsArray.length; j++) {
                        fieldsArray[j].setText(MyAdverts.myServicesList.get(i).get(fieldNames[j]), false);
                    }
                    for (int k = 0; k < editTexts.length; k++) {
                        editTexts[k].setText(MyAdverts.myServicesList.get(i).get(editNames[k]));
                    }
                }
            }
        }
    }
    /**
     * Formats the shared calendar as a date followed by the hour and minute joined with a dash.
     * For example, 9:05 gives "09-05" after the date. Locale.UK keeps the digits Western whatever
     * the device locale is.
     */
    private void updateFromLabel() {

        @SuppressLint("SimpleDateFormat") String myFormat = "yyyy-MM-dd";
        @SuppressLint("SimpleDateFormat") String time = "HH-mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat + " " + time, Locale.UK);

        graphFromText.setText(sdf.format(myCalendar.getTime()));
    }
    /**
     * Same format as updateFromLabel, written into the "to" field.
     */
    private void updateToLabel() {

        @SuppressLint("SimpleDateFormat") String myFormat = "yyyy-MM-dd";
        @SuppressLint("SimpleDateFormat") String time = "HH-mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat + " " + time, Locale.UK);

        graphToText.setText(sdf.format(myCalendar.getTime()));
    }
    /**
     * Tracks selectedCity: a picked row sets it to the row's city_name, and any edit of the city
     * text sets it back to null.
     */
    private void onclick() {
        cityText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                HashMap<String, String> itemSelected = (HashMap<String, String>) cityAdapter.getItem(position);
                selectedCity = itemSelected.get("city_name");
                cityText.setText(selectedCity);

            }
        });

        cityText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                selectedCity = null;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    /**
     * Requires city, category, price, phone and title to be non-empty. The loop runs over the two
     * autocompletes and calls onFindClick only at the last index. For example, if the city is
     * filled but the category is empty, i=0 passes with no action, and i=1 fails, shows the toast
     * and breaks.
     */
    private void onAddClick() {

        for (int i = 0; i < fieldsArray.length; i++) {
            if (!fieldsArray[i].getText().toString().equals("") && !priceText.getText().toString().equals("") && !phoneText.getText().toString().equals("") && !titleText.getText().toString().equals("")) {
                if (i == fieldsArray.length - 1) onFindClick();

            } else { Toast.makeText(getActivity(), "Заполните обязательные поля!", Toast.LENGTH_SHORT).show(); break; }
        }
    }
    private void onFindClick() {

        // The city is required in both modes; without it nothing is sent and a toast is shown.
        if (!cityText.getText().toString().equals("")) {
            for (int i = 0; i < fieldsArray.length; i++) {
                // Linear scan of the backing list: when the typed text exactly equals an entry's
                // name, that entry's id is put under the id key. For example, typing a city_name
                // that matches entry j puts that entry's city_id under "city_id". Text that
                // matches no entry adds no id.
                for (int j = 0; j < fieldsLists[i].size(); j++) {

                    String fieldValue = ((HashMap<String, String>) fieldsLists[i].get(j)).get(fieldNames[i]);
                    if (fieldsArray[i].getText().toString().equals(fieldValue)) {
                        try {
                            jsonObject.put(fieldIds[i], ((HashMap<String, String>) fieldsLists[i].get(j)).get(fieldIds[i]));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Empty inputs are skipped, so only filled fields reach the server.
            for (int t = 0; t < editTexts.length; t++) {
                if (!editTexts[t].getText().toString().equals("")) {
                    try {
                        jsonObject.put(editNames[t], editTexts[t].getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (MainActivity.isFilter == 0) {
                // advert_id is added only while editing. The flag is cleared as soon as the
                // request is queued, before any response arrives.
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
                // The result lists are cleared before the search so that results replace the old
                // ones. afterFilter records that a filtered list is now shown.
                MainActivity.afterFilter = 1;
                MainActivity.servicesList.clear();
                MainActivity.servicesListOfCategories.clear();
                // isServices 0 tells findFilter to open the Services fragment once the reply
                // arrives.
                findFilter(jsonObject.toString(), 0);
            }
        } else Toast.makeText(getActivity(), "Заполните поле города!", Toast.LENGTH_SHORT).show();

    }

    /**
     * Binds an adapter to an autocomplete. setThreshold(0) is treated by Android as 1, so
     * suggestions start after one typed character. When a row is picked, the loop sets the same
     * tagName value once per key in the row, so the field ends up showing that row's name, for
     * example its city_name.
     */
    public void onClick(final AutoCompleteTextView autoText, final String tagName, final String tagId, final SimpleAdapter simpleAdapter) {
        autoText.setAdapter(simpleAdapter);
        autoText.setThreshold(0);
        simpleAdapter.notifyDataSetChanged();

        autoText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                HashMap<String, String> hash = (HashMap<String, String>) parent.getItemAtPosition(position);

                Iterator iterator = hash.keySet().iterator();
                while (iterator.hasNext()) {
                    String val = (String) iterator.next();

                    String s = hash.get(tagName);
                    autoText.setText(s);
                }
            }
        });
    }

    /**
     * Request code 1 here must match the check in onActivityResult.
     */
    private void startImageChooserActivity() {
        Intent chooseImageIntent = ImageChooserMaker
                .newChooser(getActivity())
                .add(new ImageChooser(true))
                .create("Select Image");

        startActivityForResult(chooseImageIntent, 1);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes leave advertImages as it was.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            List<Uri> imagesUri = ImageChooserMaker.getPickMultipleImageResultUris(getActivity(), data);

            // Each pick replaces the whole array. Each URI is opened and decoded into a Drawable,
            // and a URI that throws IOException leaves its slot null.
            advertImages = new Drawable[imagesUri.size()];

            for (int i = 0; i < imagesUri.size(); i++) {
                Log.d("uris", "" + imagesUri.get(i));
                try {
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(imagesUri.get(i));
                    advertImages[i] = Drawable.createFromStream(inputStream, imagesUri.toString());
                    inputStream.close();
                } catch (IOException e) { }

            }
        }
    }

    /**
     * Multipart POST that attaches every picked image to the advert given by id. The token and the
     * id are both part of the URL path, and the request is queued through VolleySingleton.
     */
    private void uploadImage(String id) {
        final Context context = AppController.getInstance();

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                "http://service.example/api/add-advert-add-image/" + MainActivity.token + "/" + id,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The reply body is only parsed as JSON; a parse failure is printed and
                        // nothing else changes.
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
                        // With no HTTP response, the error class tells a timeout from a failed
                        // connection. With a response, its body is parsed as JSON. Either way,
                        // only a log line is written.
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
                                JSONObject response = new JSONObject(result);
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

                // Parts are named by position: three images give image[0], image[1] and image[2],
                // each sent as "image[n].jpg" with JPEG bytes produced by AppHelper from the
                // Drawable.
                if (advertImages.length != 0) {
                    for (int i = 0; i < advertImages.length; i++) {
                        String s = "image[" + i + "]";
                        params.put(s, new DataPart(s + ".jpg", AppHelper.getFileDataFromDrawable(context, advertImages[i]), "image/jpeg"));
                    }
                }

                return params;
            }
        };
        VolleySingleton.getInstance(context).addToRequestQueue(multipartRequest);
    }
    /**
     * Sends only the first picked image, under the single part name "image", to the endpoint that
     * sets the main image. It runs independently of uploadImage, so the two requests can finish in
     * either order.
     */
    private void uploadMainImage(String id) {
        final Context context = AppController.getInstance();

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                "http://service.example/api/add-advert-image/" + MainActivity.token + "/" + id,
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
                                JSONObject response = new JSONObject(result);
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

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();

                // Only index 0 is sent, whatever number of images were picked.
                if (advertImages.length != 0) {
                    String s = "image";
                    params.put(s, new DataPart(s + ".jpg", AppHelper.getFileDataFromDrawable(context, advertImages[0]), "image/jpeg"));
                }

                return params;
            }
        };
        VolleySingleton.getInstance(context).addToRequestQueue(multipartRequest);
    }

    /**
     * Posts the search body given as a string. On success it appends one map per advert to
     * MainActivity.servicesList and that advert's image list to MainActivity.servicesImagesList,
     * builds ListItems when an adapter exists, and, if isServices is 0, swaps in the Services
     * fragment.
     */
    public void findFilter(String jsonObject, final int isServices) {
        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://service.example/api/search-advert", new JSONObject(jsonObject), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // A reply without "success" throws JSONException, which the outer catch
                        // prints. In that case nothing is added and no navigation happens.
                        Boolean success = response.getBoolean("success");

                        if (success) {

                            JSONArray servicesArray = response.getJSONArray("data");

                            for (int i = 0; i < servicesArray.length(); i++) {
                                JSONObject c = servicesArray.getJSONObject(i);

                                HashMap<String, String> adverts = new HashMap<String, String>();

                                // Every key is read with getString, so an advert missing any of
                                // them throws. That stops the loop, and adverts already added stay
                                // in the lists.
                                adverts.put("advert_id", replaceNull(c.getString("advert_id")));
                        adverts.put("advert_title", replaceNull(c.getString("advert_title")));
                        adverts.put("advert_description", replaceNull(c.getString("advert_description")));
                        adverts.put("price", replaceNull(c.getString("price")));
                        adverts.put("graph_from", replaceNull(c.getString("graph_from")));
                        adverts.put("graph_to", replaceNull(c.getString("graph_to")));
                        adverts.put("city_id", replaceNull(c.getString("city_id")));
                        adverts.put("category_id", replaceNull(c.getString("category_id")));
                        adverts.put("marka_id", replaceNull(c.getString("marka_id")));
                        adverts.put("model_id", replaceNull(c.getString("model_id"))); adverts.put("is_torg", replaceNull(c.getString("is_torg")));
                        adverts.put("user_id", replaceNull(c.getString("user_id"))); adverts.put("car_body_id", replaceNull(c.getString("car_body_id"))); adverts.put("year", replaceNull(c.getString("year")));
                        adverts.put("image", replaceNull(c.getString("image")));
                        adverts.put("oil_type_id", replaceNull(c.getString("oil_type_id"))); adverts.put("color_id", replaceNull(c.getString("color_id")));
                        adverts.put("gear_type_id", replaceNull(c.getString("gear_type_id"))); adverts.put("advert_type_id", replaceNull(c.getString("advert_type_id")));
                        adverts.put("car_type_id", replaceNull(c.getString("car_type_id"))); adverts.put("car_volume_id", replaceNull(c.getString("car_volume_id"))); adverts.put("advert_class_id", replaceNull(c.getString("advert_class_id"))); adverts.put("transmission_id", replaceNull(c.getString("transmission_id"))); adverts.put("rul_id", replaceNull(c.getString("rul_id")));
                        adverts.put("is_clear", replaceNull(c.getString("is_clear")));
                        adverts.put("status_type_id", replaceNull(c.getString("status_type_id"))); adverts.put("probeg", replaceNull(c.getString("probeg"))); adverts.put("address", replaceNull(c.getString("address")));
                        adverts.put("phone", replaceNull(c.getString("phone"))); adverts.put("phone2", replaceNull(c.getString("phone2"))); adverts.put("phone3", replaceNull(c.getString("phone3"))); adverts.put("is_price_agree", replaceNull(c.getString("is_price_agree"))); adverts.put("created_at", replaceNull(c.getString("created_at"))); adverts.put("updated_at", replaceNull(c.getString("updated_at"))); adverts.put("is_choosen", replaceNull(c.getString("is_choosen"))); adverts.put("service_id", replaceNull(c.getString("service_id"))); adverts.put("auto_part_id", replaceNull(c.getString("auto_part_id"))); adverts.put("country_id", replaceNull(c.getString("country_id"))); adverts.put("car_volume_name", replaceNull(c.getString("car_volume_name"))); adverts.put("auto_part_name", replaceNull(c.getString("auto_part_name")));
                        adverts.put("is_metalic", replaceNull(c.getString("is_metalic"))); adverts.put("city_name", replaceNull(c.getString("city_name"))); adverts.put("advert_type_name", replaceNull(c.getString("advert_type_name"))); adverts.put("from_auto_part_tab", replaceNull(c.getString("from_auto_part_tab")));
                        adverts.put("car_body_name", replaceNull(c.getString("car_body_name"))); adverts.put("car_type_name", replaceNull(c.getString("car_type_name"))); adverts.put("advert_class_name", replaceNull(c.getString("advert_class_name"))); adverts.put("category_name", replaceNull(c.getString("category_name"))); adverts.put("color_name", replaceNull(c.getString("color_name"))); adverts.put("gear_type_name", replaceNull(c.getString("gear_type_name"))); adverts.put("marka_name", replaceNull(c.getString("marka_name")));
                        adverts.put("model_name", replaceNull(c.getString("model_name"))); adverts.put("oil_type_name", replaceNull(c.getString("oil_type_name"))); adverts.put("service_name", replaceNull(c.getString("service_name"))); adverts.put("transmission_name", replaceNull(c.getString("transmission_name"))); adverts.put("fio", replaceNull(c.getString("fio"))); adverts.put("country_name", replaceNull(c.getString("country_name"))); adverts.put("rul_name", replaceNull(c.getString("rul_name"))); adverts.put("status_type_name", replaceNull(c.getString("status_type_name"))); adverts.put("advert_views", replaceNull(c.getString("advert_views"))); adverts.put("mark_count", replaceNull(c.getString("mark_count"))); adverts.put("total", replaceNull(c.getString("total")));
                        // Image entries are read as-is, without replaceNull, so a JSON null among
                        // them arrives as the text "null".
                        adverts.put("average", replaceNull(c.getString("average"))); JSONArray jImageArray = c.getJSONArray("add_image"); ArrayList<HashMap<String, String>> advert_images = new ArrayList<HashMap<String, String>>();
                        for (int j = 0; j < jImageArray.length(); j++) { JSONObject image = jImageArray.getJSONObject(j);

                            HashMap<String, String> img = new HashMap<String, String>();

                            // Each image becomes its own map, so the images of advert i are at
                            // index i of servicesImagesList, matching the advert's index in
                            // servicesList.
                            img.put("advert_photo_id", image.getString("advert_photo_id")); img.put("advert_id", image.getString("advert_id")); img.put("image", image.getString("image")); img.put("created_at", image.getString("created_at"));
                            img.put("updated_at", image.getString("updated_at")); advert_images.add(img);
                        } MainActivity.servicesImagesList.add(advert_images); MainActivity.servicesList.add(adverts); }

                    // List items are built only if MainActivity has already made its adapter. The
                    // loop covers the whole servicesList, not only the rows just added.
                    if (MainActivity.servicesListItemAdapter != null) {
                        for (int i = 0; i < MainActivity.servicesList.size(); i++) {
                            // created_at is parsed as year-month-day followed by a 12-hour-style
                            // hh:mm:ss. It is re-printed as day, full month name and year in the
                            // default locale. A parse failure gives an empty date instead of
                            // dropping the row.
                            try { String inputPattern = "yyyy-MM-dd hh:mm:ss"; @SuppressLint("SimpleDateFormat") SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern); Date date = inputFormat.parse(MainActivity.servicesList.get(i).get("created_at"));
                                String outputPattern = "dd MMMM yyyy"; SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
                                getListsDate = outputFormat.format(date);
                            } catch (ParseException e1) { getListsDate = ""; e1.printStackTrace(); }
                            // The photo URL is the storage prefix plus the advert's image field.
                            // An empty average becomes a 0 rating; any other value is parsed as a
                            // float.
                            ListItem l = new ListItem(MainActivity.servicesList.get(i).get("advert_title"), MainActivity.servicesList.get(i).get("price"), MainActivity.servicesList.get(i).get("advert_description"), MainActivity.servicesList.get(i).get("advert_id"), "http://service.example/storage_photo/" + MainActivity.servicesList.get(i).get("image"), getListsDate, MainActivity.servicesList.get(i).get("average").equals("") ? 0 : Float.parseFloat(MainActivity.servicesList.get(i).get("average")));
                    MainActivity.servicesListOfCategories.add(l);
                    MainActivity.servicesListItemAdapter.notifyDataSetChanged();
                }
                MainActivity.servicesListItemAdapter.notifyDataSetChanged();
            }
                // Navigation needs the fragment to still be attached, since getActivity is used.
                // commitAllowingStateLoss lets the swap go through even if the activity has
                // already saved its state.
                if (isServices == 0 && isAdded()) {
                Services fragment = new Services();

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                fragmentTransaction.commitAllowingStateLoss();
            }
            } else {
                // A reply with success false still opens the Services screen, with whatever the
                // lists hold.
                if (isServices == 0 && isAdded()) {
                    Services fragment = new Services();

                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    fragmentTransaction.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}, new Response.ErrorListener() { @Override
public void onErrorResponse(VolleyError error) {
                // Uses the application context, which is still valid if the fragment has detached
                // before the error arrives.
                Toast.makeText(AppController.getInstance(), "Не удалось загрузить список", Toast.LENGTH_SHORT).show();
            }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // Marks the body as JSON. The body is the JSONObject passed to the
                    // constructor.
                    headers.put("Content-Type", "application/json");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    return params; }
            };
        } catch (JSONException e) { e.printStackTrace(); } AppController.getInstance().addToRequestQueue(jsonObjReq, "AutoDet");
    }
    /**
     * Posts the add or edit body. On success, the "result" field is taken as the advert id, the
     * images are uploaded if any were picked, and the Services fragment is opened if this fragment
     * is still attached. If success is false, nothing follows.
     */
    public void addAdvert(String jsonObject) {
        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://service.example/api/add-service-advert", new JSONObject(jsonObject), new Response.Listener<JSONObject>() { @Override
            public void onResponse(JSONObject response) { Log.d("advert", response.toString());

                try {
                    Boolean success = response.getBoolean("success");

                    if (success) {
                        String advert_id = response.getString("result"); Log.d("advertID", "" + advert_id);
                        // Both uploads need the id from this reply, which is why they only start
                        // inside the success branch. They are queued one after the other and run
                        // in parallel.
                        if (advertImages != null) { uploadImage(advert_id);
                            uploadMainImage(advert_id);
                        }
                        // Stops here when the fragment has been detached, because getActivity
                        // would then return null.
                        if (!isAdded()) return;
                        Services fragment = new Services();

                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        fragmentTransaction.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                        fragmentTransaction.commitAllowingStateLoss();
                    } } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            }, new Response.ErrorListener() { @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors only show a toast; the form keeps its values, so the
                // user can submit again.
                Toast.makeText(AppController.getInstance(), "Не удалось выполнить операцию", Toast.LENGTH_SHORT).show();
            }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                } @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    return params; }
            };
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppController.getInstance().addToRequestQueue(jsonObjReq, "AutoDet");
    }


    /**
     * Turns both Java null and the literal text "null" (what getString returns for a JSON null)
     * into an empty string. For example, "null" becomes "", and "42" is returned unchanged.
     */
    private String replaceNull(String str) {

        if (str != null) { if (str.equals("null")) str = ""; } else str = "";

        return str;
    }
}
