/*
 * Sends the app's requests to the carboard.example API through the Volley queue held by
 * AppController, then turns the replies into screen updates and shared state. Most public methods
 * post a small JSON body. The catalogue loaders (getServicesCategory, getSparesCategory and
 * getFilterParameters) use GET instead. Replies are parsed into string maps and written to
 * caller-supplied lists and adapters, or to static fields of MainActivity, Services, Spares and
 * MyAdverts, which other screens read afterwards. Three private helpers do the shared parsing
 * work: replaceNull turns JSON null into an empty string, getHasObject tolerates absent keys, and
 * getMyList turns an advert array into map rows, photo lists and ListItem entries. Several calls
 * also swap fragments, so they need a FragmentActivity context.
 */
package com.cyvotra.autodet.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.cyvotra.autodet.Login;
import com.cyvotra.autodet.MainActivity;
import com.cyvotra.autodet.MyProfile;
import com.cyvotra.autodet.R;
import com.cyvotra.autodet.Services;
import com.cyvotra.autodet.Spares;
import com.cyvotra.autodet.adapters.Comment;
import com.cyvotra.autodet.adapters.CommentsAdapter;
import com.cyvotra.autodet.adapters.ListItem;
import com.cyvotra.autodet.adapters.ListItemAdapter;
import com.cyvotra.autodet.myadverts.MyAdverts;
import com.cyvotra.autodet.utils.volley.AppController;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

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

/**
 * Keeps no connection or session state of its own: each call builds a new request and hands it to
 * AppController's queue, and session data lives in MainActivity statics. The only instance state
 * is the three date strings below. The parsing callbacks overwrite them while turning rows into
 * display items, one item at a time.
 */
public class Requests {

    /**
     * Scratch value for getLists: the display date of the advert being turned into a ListItem. It
     * is set to an empty string when that advert's created_at cannot be parsed, so a failed parse
     * never carries the previous advert's date forward.
     */
    String getListsDate;
    /**
     * Scratch value for getMyList, and so for both getMyAdverts and getFavorites. It holds the
     * display date of the advert being converted and becomes an empty string when parsing fails.
     */
    String getMyListDate;
    /**
     * Scratch value for getComment: the formatted comment_date of the comment being converted, or
     * an empty string when the date text is empty or unparseable.
     */
    String getCommentDate;

    /**
     * Loads the adverts of one advert_type_id. It fills arrList with one string map per advert,
     * listOfCategories with one ListItem per advert, and MainActivity.imagesList with one photo
     * list per advert, in response order. The progress bar is shown and the button hidden until
     * the reply or an error arrives, and each outcome shows the button again. adapter may be null;
     * then only the raw maps and photo lists are filled. context is used only for the failure
     * toast.
     */
    public void getLists(final String typeId, final ArrayList<HashMap<String, String>>arrList, final ListItemAdapter adapter, final List<ListItem> listOfCategories, final Context context, final ProgressBar progressBar, final Button button){
        progressBar.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);
        // Both destination lists are emptied before the request, so a reload replaces the previous
        // adverts instead of adding to them. MainActivity.imagesList is not emptied here; the
        // response handler only appends to it.
        arrList.clear();
        listOfCategories.clear();

        if(arrList.size()==0) {
            Map<String, String> body = new HashMap<>();
            body.put("advert_type_id", typeId);
            // The body map is turned into JSON text and parsed back into a JSONObject for the
            // request constructor. That parse is what can throw the checked JSONException handled
            // by the surrounding try.
            String request = new JSONObject(body).toString();

            JsonObjectRequest jsonObjReq = null;
            try {
                // POST to the advert list endpoint. The JSON object passed here becomes the
                // request payload. The listeners below update the progress bar, button and adapter
                // directly.
                jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/get-advert-list", new JSONObject(request),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Adverts are read from the "data" array. The progress bar and
                                    // button are switched back only after that array is found, and
                                    // before any advert is parsed.
                                    JSONArray jsonArray = response.getJSONArray("data");

                                    progressBar.setVisibility(View.GONE);
                                    button.setVisibility(View.VISIBLE);

                                    // Each advert object must contain every key read below,
                                    // because getString throws JSONException for a missing key.
                                    // Such a throw ends the loop: adverts after the bad one are
                                    // not added and the adapter block is skipped. Maps parsed
                                    // before it stay in arrList.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject c = jsonArray.getJSONObject(i);
                                        HashMap<String, String> hashMap = new HashMap<>();
                                        // For a JSON null, getString returns the text "null", so
                                        // each advert field passes through replaceNull. For
                                        // example, "price": null is stored as an empty price in
                                        // the map.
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

                                        // Photos come from the nested add_image array, and a
                                        // missing array throws like a missing field. These five
                                        // values are stored as getString returns them, without
                                        // replaceNull, so a JSON null here stays as the text
                                        // "null".
                                        JSONArray jImageArray = c.getJSONArray("add_image");
                                        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
                                        for (int j = 0; j < jImageArray.length(); j++) {
                                            JSONObject image = jImageArray.getJSONObject(j);
                                            HashMap<String, String> imageHashMap = new HashMap<>();
                                            imageHashMap.put("advert_photo_id", image.getString("advert_photo_id"));
                                            imageHashMap.put("advert_id", image.getString("advert_id"));
                                            imageHashMap.put("image", image.getString("image"));
                                            imageHashMap.put("created_at", image.getString("created_at"));
                                            imageHashMap.put("updated_at", image.getString("updated_at"));
                                            arrayList.add(imageHashMap);
                                        }
                                        // The photo list, possibly empty, is appended just before
                                        // the advert map. Nothing between these two adds can
                                        // throw, so each advert that gets this far adds one entry
                                        // to MainActivity.imagesList and one to arrList.
                                        MainActivity.imagesList.add(arrayList);

                                        arrList.add(hashMap);
                                    }

                                    // Display items are built only when an adapter was passed.
                                    // arrList was cleared at the start, so this loop covers only
                                    // this response's adverts. Each pass overwrites getListsDate
                                    // before building its ListItem.
                                    if (adapter != null) {
                                            for (int i = 0; i < arrList.size(); i++) {
                                                try { // change created date to readable format
                                                    String dtStart = arrList.get(i).get("created_at");
                                                    // The server timestamp is parsed with this pattern
                                                    // and printed as day, full month name in the default
                                                    // locale, and four-digit year; the time of day is
                                                    // dropped. An empty created_at, which replaceNull
                                                    // produces from null, throws ParseException and
                                                    // gives an empty date.
                                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                                                    Date date = format.parse(dtStart);
                                                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy");
                                                    getListsDate = outputFormat.format(date);
                                                } catch (ParseException e) {
                                                    getListsDate = "";
                                                    e.printStackTrace();
                                                }

                                                // The image URL is the storage_photo base plus the
                                                // advert's image file name, so an empty name yields
                                                // just the base URL. The rating comes from average:
                                                // an empty string becomes 0, and "4.5" becomes 4.5f
                                                // through Float.parseFloat.
                                                ListItem l = new ListItem(arrList.get(i).get("advert_title"), arrList.get(i).get("price"), arrList.get(i)
                                                        .get("advert_description"), arrList.get(i).get("advert_id"), "http://carboard.example/storage_photo/" + arrList.get(i).get("image"),
                                                        getListsDate, arrList.get(i).get("average").equals("") ? 0 : Float.parseFloat(arrList.get(i).get("average")));
                                                listOfCategories.add(l);
                                                adapter.notifyDataSetChanged();
                                            }
                                        adapter.notifyDataSetChanged();
                                    }
                                    Log.d("created", "" + arrList.size());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a transport or HTTP error the progress bar is hidden and the button
                        // shown again, as in the success path. A fixed failure toast is then shown
                        // through the passed context. The lists stay empty because they were
                        // cleared before the request.
                        progressBar.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                        Toast.makeText(context, "Не удалось загрузить список", Toast.LENGTH_SHORT).show();
                    }
                }) {

                    // Adds only a JSON Content-Type header. Calls in this class that need the
                    // user's identity send the token inside the JSON body, not as a header.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }

                    // Returns no form fields. For a JsonObjectRequest the payload is the
                    // JSONObject given to the constructor, so these parameters play no part in
                    // what is sent.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        return params;
                    }
                };

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonObjReq, "AutoDet");
        }
    }

    /**
     * Normalises a value from getString. null and the literal text "null" (what org.json returns
     * for a JSON null) both become an empty string; anything else passes through unchanged. A real
     * string value "null" is therefore blanked too. Every map value set through this helper is
     * non-null, and callers such as the rating parsing compare with "" safely.
     */
    private String replaceNull(String object){
        if(object!=null){
            if(object.equals("null")){
                object = "";
            }
        }else {
            object = "";
        }
        return object;
    }
    /**
     * Registers an account with email, login and password. On success it shows a confirmation
     * toast and puts a new Login fragment into R.id.frame with the tag "LOGIN". If success is
     * false nothing visible happens. A transport error shows a fixed failure toast. context must
     * be a FragmentActivity, because the success path casts it to reach the support fragment
     * manager.
     */
    public void signUp(final String email, final String login, final String password, final Context context){
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        body.put("login", login);
        body.put("password", password);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/register", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("signUp", ""+response);

                            try {
                                // getBoolean throws JSONException when "success" is missing; the
                                // catch below only prints the stack trace, so no toast or
                                // navigation follows.
                                if(response.getBoolean("success")){
                                    Toast.makeText(context, "Вы успешно зарегистрировались", Toast.LENGTH_SHORT).show();

                                    Login fragment = new Login();
                                    FragmentTransaction fragmentTransaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                    fragmentTransaction.replace(R.id.frame, fragment, "LOGIN");
                                    // commitAllowingStateLoss lets the swap go through even when
                                    // the reply arrives after the activity has saved its state,
                                    // where commit would throw IllegalStateException. The cost is
                                    // that such a change may be lost if the activity is later
                                    // restored from that saved state. The other fragment swaps in
                                    // this class commit the same way.
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, "Не удалось зарегистрироваться", Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Logs in with email and password, and on success makes the returned user the app-wide
     * session. The profile map goes into MainActivity.profileList; token, name, email and photo go
     * into MainActivity statics; the credentials go into MainActivity.settings. The header image
     * and texts are refreshed and MyProfile replaces the content frame. When success is false, the
     * server's result text is toasted. A transport error toasts Volley's own error message.
     * context must be a FragmentActivity.
     */
    public void signIn(final String email, final String password, final Context context){
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/login", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // On success "result" is an object holding the user record. When
                                // success is false, the same key is read as a plain message string
                                // in the else branch.
                                if(response.getBoolean("success")){
                                    JSONObject c = response.getJSONObject("result");
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    // Every key listed here must be present in the result object.
                                    // A missing one makes getString throw, so none of the session
                                    // fields, preferences or views below are updated.
                                    hashMap.put("user_id", replaceNull(c.getString("user_id")));
                                    hashMap.put("fio", replaceNull(c.getString("fio")));
                                    hashMap.put("email", replaceNull(c.getString("email")));
                                    hashMap.put("phone", replaceNull(c.getString("phone")));
                                    hashMap.put("add_phone", replaceNull(c.getString("add_phone")));
                                    hashMap.put("role_id", replaceNull(c.getString("role_id")));
                                    hashMap.put("image", replaceNull(c.getString("image")));
                                    hashMap.put("is_blocked", replaceNull(c.getString("is_blocked")));
                                    hashMap.put("date_last_login", replaceNull(c.getString("date_last_login")));
                                    hashMap.put("is_first_login", replaceNull(c.getString("is_first_login")));
                                    hashMap.put("password_changed_time", replaceNull(c.getString("password_changed_time")));
                                    hashMap.put("remember_token", replaceNull(c.getString("remember_token")));
                                    hashMap.put("updated_at", replaceNull(c.getString("updated_at")));
                                    hashMap.put("created_at", replaceNull(c.getString("created_at")));
                                    hashMap.put("token", replaceNull(c.getString("token")));
                                    hashMap.put("vk_login", replaceNull(c.getString("vk_login")));
                                    hashMap.put("fb_login", replaceNull(c.getString("fb_login")));
                                    hashMap.put("google_login", replaceNull(c.getString("google_login")));
                                    hashMap.put("mailru_login", replaceNull(c.getString("mailru_login")));
                                    hashMap.put("odnk_login", replaceNull(c.getString("odnk_login")));
                                    // Clearing first leaves exactly one entry, the signed-in user.
                                    // getProfile later reads index 0 and depends on this entry
                                    // existing.
                                    MainActivity.profileList.clear();
                                    MainActivity.profileList.add(hashMap);
                                    MainActivity.urlProfileImg = MainActivity.profileList.get(0).get("image");

                                    MainActivity.token = hashMap.get("token");
                                    MainActivity.profileImageUrl = hashMap.get("image");
                                    MainActivity.fio = hashMap.get("fio");
                                    MainActivity.emailStr = hashMap.get("email");

                                    // The email argument is stored under "login" and the password
                                    // under "password". apply queues the write without blocking
                                    // the caller. changePassword later replaces only the
                                    // "password" value.
                                    SharedPreferences.Editor editor = MainActivity.settings.edit();
                                    editor.putString("login", email);
                                    editor.putString("password", password);
                                    editor.apply();
                                    // Loading profile image
                                    Glide.with(context).load("http://carboard.example/user_photo/" + MainActivity.profileImageUrl)
                                            .crossFade()
                                            .thumbnail(0.5f)
                                            .bitmapTransform(new CircleTransform(context))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(MainActivity.imgProfile);

                                    // The Glide call above builds the photo URL from the
                                    // user_photo base and the image name (an empty name gives just
                                    // the base). It shows a thumbnail at half size first, applies
                                    // CircleTransform, and caches both the source and the
                                    // transformed result on disk. The header text views then get
                                    // the name and email copied from the map.
                                    MainActivity.txtName.setText(MainActivity.fio);
                                    MainActivity.txtEmail.setText(MainActivity.emailStr);

                                    // Once the session state is set, MyProfile replaces whatever
                                    // R.id.frame holds, using MainActivity.CURRENT_TAG, fade
                                    // animations and the same state-loss tolerant commit as
                                    // signUp.
                                    MyProfile fragment = new MyProfile();
                                    FragmentTransaction fragmentTransaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                    fragmentTransaction.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                                else {
                                    // On failure "result" holds the server's error text rather
                                    // than an object.
                                    Toast.makeText(context, response.getString("result"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Shows the message carried by the Volley error instead of a fixed text,
                    // unlike the other failure handlers here.
                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Fetches the profile for a token again and refreshes the photo-related statics and the header
     * image. MainActivity.profileList must already hold at least one entry (signIn puts it there),
     * because index 0 is read. Otherwise get(0) throws IndexOutOfBoundsException inside the
     * callback. The freshly built map is used only for its image, name and email; it is not
     * stored. A false success flag toasts the server's message.
     */
    public void getProfile(String token, final Context context){
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/get-profile", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.d("response", response.toString());
                                if (response.getBoolean("success")) {
                                    JSONObject c = response.getJSONObject("result");
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("user_id", replaceNull(c.getString("user_id")));
                                    hashMap.put("fio", replaceNull(c.getString("fio")));
                                    hashMap.put("email", replaceNull(c.getString("email")));
                                    hashMap.put("phone", replaceNull(c.getString("phone")));
                                    hashMap.put("add_phone", replaceNull(c.getString("add_phone")));
                                    hashMap.put("image", replaceNull(c.getString("image")));

                                    // urlProfileImg takes the image name from the entry stored at
                                    // sign-in, while profileImageUrl below takes it from this
                                    // reply. The two differ if the photo changed on the server
                                    // since sign-in.
                                    MainActivity.urlProfileImg = MainActivity.profileList.get(0).get("image");

                                    // The Glide call below loads this value into
                                    // MainActivity.imgProfile with the same thumbnail,
                                    // CircleTransform and disk caching setup used in signIn.
                                    MainActivity.profileImageUrl = hashMap.get("image");
                                    MainActivity.fio = hashMap.get("fio");
                                    // fio and emailStr are updated here, but txtName and txtEmail
                                    // are not set in this method. The header texts keep whatever
                                    // signIn or other code last wrote into them.
                                    MainActivity.emailStr = hashMap.get("email");

                                    // Loading profile image
                                    Glide.with(context).load("http://carboard.example/user_photo/" + MainActivity.profileImageUrl)
                                            .crossFade()
                                            .thumbnail(0.5f)
                                            .bitmapTransform(new CircleTransform(context))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(MainActivity.imgProfile);
                                }
                                else {
                                    // As in signIn, a failed reply carries its explanation as a
                                    // string under "result".
                                    Toast.makeText(context, response.getString("result"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, "Не удалось осуществить вход", Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Asks the server to replace the password; the old, new and repeated new passwords are all
     * sent as given. No comparison of newPassword and repeatPassword happens here, so that check
     * rests with the server. After any parsed reply, success or not, the Services fragment
     * replaces R.id.frame. context must be a FragmentActivity.
     */
    public void changePassword(String token, String oldPassword, final String newPassword, String repeatPassword, final Context context){
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        body.put("old_password", oldPassword);
        body.put("new_password", newPassword);
        body.put("repeat_new_password", repeatPassword);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/change-password", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("changePassword", ""+response);

                            try {
                                if(response.getBoolean("success")){
                                    Toast.makeText(context, "Пароль успешно изменен", Toast.LENGTH_SHORT).show();
                                    SharedPreferences.Editor editor = MainActivity.settings.edit();
                                    // Only the saved "password" value changes, so the stored
                                    // credentials match the new password. The "login" value
                                    // written by signIn stays as it was.
                                    editor.putString("password", newPassword);
                                    editor.apply();
                                } else {
                                    Toast.makeText(context, response.getString("result"), Toast.LENGTH_SHORT).show();
                                }

                                // This swap runs on both branches of the success check. It is
                                // skipped only when "success" is missing (JSONException) or when
                                // the request itself fails.
                                Services fragment = new Services();
                                FragmentTransaction fragmentTransaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                fragmentTransaction.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                                fragmentTransaction.commitAllowingStateLoss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, "Не удалось изменить пароль", Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Sends a new name, phone and additional phone for the user identified by token. It toasts
     * either a confirmation or the server's result text, then swaps in the Services fragment
     * whatever the flag said. No MainActivity field or profileList entry is changed here, so
     * cached values such as MainActivity.fio keep their old contents until signIn or getProfile
     * runs.
     */
    public void changeProfile(String token, String fio, String phone, String addPhone, final Context context){
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        body.put("fio", fio);
        body.put("phone", phone);
        body.put("add_phone", addPhone);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/change-profile", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("changedProfile", "" + response);

                            try {
                                if(response.getBoolean("success")){
                                    Toast.makeText(context, "Профиль успешно редактирован", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, response.getString("result"), Toast.LENGTH_SHORT).show();
                                }

                                Services fragment = new Services();
                                FragmentTransaction fragmentTransaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                fragmentTransaction.replace(R.id.frame, fragment, MainActivity.CURRENT_TAG);
                                fragmentTransaction.commitAllowingStateLoss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, "Не удалось редактировать профиль", Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Loads the service categories while the static MainActivity.serviceList is empty. Once it has
     * entries, no request is made and only the Services loading indicator is replaced by the
     * filter layout. Services.servicesAdapter must already exist when a reply arrives, since it is
     * notified without a null check. The progress bar and filter layout are guarded only through
     * servicesPb.
     */
    public void getServicesCategory(final Context context){
        if(MainActivity.serviceList.size()==0) {
            StringRequest jsonReq = new StringRequest(Request.Method.GET, "http://carboard.example/api/get-service-list", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A StringRequest delivers the raw body, which is parsed by hand. The services
                    // sit in the "result" array of the top-level object.
                    if (response != null) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray serviceArray = jsonObject.getJSONArray("result");
                            for (int i = 0; i < serviceArray.length(); i++) {
                                JSONObject service = serviceArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("service_name", replaceNull(service.getString("service_name")));
                                hashMap.put("service_id", replaceNull(service.getString("service_id")));
                                hashMap.put("service_group_id", replaceNull(service.getString("service_group_id")));
                                hashMap.put("created_at", replaceNull(service.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(service.getString("updated_at")));
                                // my_id stores the key name "service_id" itself, not an id value.
                                // getSparesCategory stores "auto_part_id" in the same slot, so a
                                // reader of either list can find the id field through my_id.
                                hashMap.put("my_id", "service_id");
                                MainActivity.serviceList.add(hashMap);
                            }

                            Services.servicesAdapter.notifyDataSetChanged();
                            // servicesFilterLayout is made visible under the servicesPb check
                            // alone, so the two are expected to be set together on the Services
                            // screen.
                            if (Services.servicesPb != null) {
                                Services.servicesPb.setVisibility(View.GONE);
                                Services.servicesFilterLayout.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure only the indicator is hidden; the filter layout stays hidden.
                    // serviceList also stays empty, so the next call sends the request again
                    // instead of using the cache.
                    if (Services.servicesPb != null) Services.servicesPb.setVisibility(View.GONE);
                    Toast.makeText(context, "Не удалось выполнить операцию", Toast.LENGTH_SHORT).show();
                    VolleyLog.d("Error: " + error.getMessage());
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonReq);
        }
        else if (Services.servicesPb != null) {
            // Cached case: no network call, just the same indicator-to-filter switch the response
            // handler performs, behind the same null check.
            Services.servicesPb.setVisibility(View.GONE);
            Services.servicesFilterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counterpart of getServicesCategory for auto parts. It fetches only while
     * MainActivity.autoPartList is empty, stores each entry with my_id set to "auto_part_id", and
     * reports through the static Spares adapter, progress bar and filter layout.
     * Spares.sparesAdapter must be set before the reply arrives, because it is notified without a
     * null check.
     */
    public void getSparesCategory(final Context context){
        if(MainActivity.autoPartList.size()==0) {
            StringRequest jsonReq = new StringRequest(Request.Method.GET, "http://carboard.example/api/get-auto-part-list", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray autoPartArray = jsonObject.getJSONArray("result");
                            for (int i = 0; i < autoPartArray.length(); i++) {
                                JSONObject autoPart = autoPartArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("auto_part_name", replaceNull(autoPart.getString("auto_part_name")));
                                hashMap.put("auto_part_id", replaceNull(autoPart.getString("auto_part_id")));
                                hashMap.put("created_at", replaceNull(autoPart.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(autoPart.getString("updated_at")));
                                // As with services, my_id holds a key name, so lookups by my_id
                                // resolve to the auto_part_id value of the same map.
                                hashMap.put("my_id", "auto_part_id");
                                MainActivity.autoPartList.add(hashMap);
                            }

                            Spares.sparesAdapter.notifyDataSetChanged();
                            if (Spares.sparesPb != null) {
                                Spares.sparesPb.setVisibility(View.GONE);
                                Spares.sparesFilterLayout.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed load leaves autoPartList empty and the filter layout hidden, so a
                    // later call requests the list again.
                    if (Spares.sparesPb != null) Spares.sparesPb.setVisibility(View.GONE);
                    Toast.makeText(context, "Не удалось выполнить операцию", Toast.LENGTH_SHORT).show();
                    VolleyLog.d("Error: " + error.getMessage());
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonReq);
        }
        else if (Spares.sparesPb != null) {
            // Cached case: the list already has entries, so only the loading indicator is swapped
            // for the filter layout.
            Spares.sparesPb.setVisibility(View.GONE);
            Spares.sparesFilterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the lookup tables for the filters in one GET and fills static MainActivity lists:
     * marka with nested models and model volumes, oil type, gear type, transmission, color, city,
     * country, car body, car type, category, advert class, rul and status type. Each table is
     * filled only while its list is empty, so a repeated call does not duplicate entries it
     * already has. On a transport error the method schedules itself again, and keeps doing so
     * until some reply arrives.
     */
    public void getFilterParameters(){

        StringRequest jsonReq = new StringRequest(Request.Method.GET, "http://carboard.example/api/get-main-param-list", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {

                    try {
                        // Every table lives under the "result" object. A JSONException anywhere
                        // ends the parse: tables filled before it keep their entries (later calls
                        // skip them), and tables after it stay empty. A parse failure does not
                        // schedule a retry; only the error listener does.
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject commonObj = jsonObject.getJSONObject("result");

                        //get mark list, model list and volume list
                        JSONArray jsonArray = commonObj.getJSONArray("marka_list");
                        // marka_list is read before the emptiness check, so it must be present in
                        // every reply. Only markaList's size gates this block, which also fills
                        // modelList and volumeList. The three are flat lists linked by ids: each
                        // model map carries its marka_id and each volume map its model_id.
                        int length = jsonArray.length();
                        if(MainActivity.markaList.size()==0) {
                            for (int i = 0; i < length; i++) {
                                JSONObject c = jsonArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("marka_name", replaceNull(c.getString("marka_name")));
                                hashMap.put("marka_id", replaceNull(c.getString("marka_id")));
                                hashMap.put("car_type_id", replaceNull(c.getString("car_type_id")));
                                hashMap.put("created_at", replaceNull(c.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(c.getString("updated_at")));

                                //get model_list
                                JSONArray modelArray = c.getJSONArray("model_list");
                                // Each marka's models come from its own model_list array, and each
                                // model's volumes from model_volume_list. An entry that lacks
                                // either array throws and ends the whole parse.
                                for (int j = 0; j < modelArray.length(); j++) {
                                    JSONObject model = modelArray.getJSONObject(j);
                                    HashMap<String, String> modelHashMap = new HashMap<>();
                                    modelHashMap.put("model_name", replaceNull(model.getString("model_name")));
                                    modelHashMap.put("model_id", replaceNull(model.getString("model_id")));
                                    modelHashMap.put("created_at", replaceNull(model.getString("created_at")));
                                    modelHashMap.put("updated_at", replaceNull(model.getString("updated_at")));
                                    modelHashMap.put("marka_id", replaceNull(model.getString("marka_id")));

                                    //get model_Volume_list
                                    JSONArray volumeArray = model.getJSONArray("model_volume_list");
                                    for (int k = 0; k < volumeArray.length(); k++) {
                                        JSONObject volume = volumeArray.getJSONObject(k);
                                        HashMap<String, String> volumeHashMap = new HashMap<>();
                                        volumeHashMap.put("car_volume_name", replaceNull(volume.getString("car_volume_name")));
                                        volumeHashMap.put("car_volume_id", replaceNull(volume.getString("car_volume_id")));
                                        volumeHashMap.put("created_at", replaceNull(volume.getString("created_at")));
                                        volumeHashMap.put("updated_at", replaceNull(volume.getString("updated_at")));
                                        volumeHashMap.put("model_id", replaceNull(volume.getString("model_id")));
                                        // Volumes are added before their model, and models before
                                        // their marka. After a failure partway through, a child
                                        // list can therefore hold entries whose parent never
                                        // reached its own list.
                                        MainActivity.volumeList.add(volumeHashMap);
                                    }

                                    MainActivity.modelList.add(modelHashMap);
                                }
                                MainActivity.markaList.add(hashMap);
                            }
                        }

                        //get oil type list
                        JSONArray oilArray = commonObj.getJSONArray("oil_type_list");
                        // oil_type_list was read just above, outside this check, so a reply
                        // without it throws even when oilList is already filled. The tables below
                        // read their arrays inside their checks and are not affected when already
                        // cached.
                        if(MainActivity.oilList.size()==0) {
                            for (int i = 0; i < oilArray.length(); i++) {
                                JSONObject oil = oilArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("oil_type_name", replaceNull(oil.getString("oil_type_name")));
                                hashMap.put("oil_type_id", replaceNull(oil.getString("oil_type_id")));
                                hashMap.put("created_at", replaceNull(oil.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(oil.getString("updated_at")));
                                MainActivity.oilList.add(hashMap);
                            }
                        }

                        //get gear type list
                        if(MainActivity.gearList.size()==0) {
                            JSONArray gearArray = commonObj.getJSONArray("gear_type_list");
                            for (int i = 0; i < gearArray.length(); i++) {
                                JSONObject gear = gearArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("gear_type_name", replaceNull(gear.getString("gear_type_name")));
                                hashMap.put("gear_type_id", replaceNull(gear.getString("gear_type_id")));
                                hashMap.put("created_at", replaceNull(gear.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(gear.getString("updated_at")));
                                MainActivity.gearList.add(hashMap);
                            }
                        }

                        //get transmission list
                        if(MainActivity.transmissionList.size()==0) {
                            JSONArray transmissionArray = commonObj.getJSONArray("transmission_list");
                            for (int i = 0; i < transmissionArray.length(); i++) {
                                JSONObject transmission = transmissionArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("transmission_name", replaceNull(transmission.getString("transmission_name")));
                                hashMap.put("transmission_id", replaceNull(transmission.getString("transmission_id")));
                                hashMap.put("created_at", replaceNull(transmission.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(transmission.getString("updated_at")));
                                MainActivity.transmissionList.add(hashMap);
                            }
                        }

                        //get color list
                            if(MainActivity.colorList.size()==0) {
                                JSONArray colorArray = commonObj.getJSONArray("color_list");
                                for (int i = 0; i < colorArray.length(); i++) {
                                    JSONObject color = colorArray.getJSONObject(i);
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("color_name", replaceNull(color.getString("color_name")));
                                    hashMap.put("color_id", replaceNull(color.getString("color_id")));
                                    hashMap.put("created_at", replaceNull(color.getString("created_at")));
                                    hashMap.put("updated_at", replaceNull(color.getString("updated_at")));
                                    MainActivity.colorList.add(hashMap);
                                }
                            }

                        //get city list
                        if(MainActivity.cityList.size()==0) {
                            JSONArray cityArray = commonObj.getJSONArray("city_list");
                            // cityArr is sized to this reply and filled at the same index as
                            // cityList, giving a plain array of names next to the maps. It is
                            // reallocated only while cityList was empty.
                            MainActivity.cityArr = new String[cityArray.length()];
                            for (int i = 0; i < cityArray.length(); i++) {
                                JSONObject city = cityArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("city_name", replaceNull(city.getString("city_name")));
                                hashMap.put("city_id", replaceNull(city.getString("city_id")));
                                hashMap.put("created_at", replaceNull(city.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(city.getString("updated_at")));
                                // This name comes straight from getString without replaceNull. A
                                // JSON null name therefore appears here as the text "null", while
                                // the map at the same index holds an empty string.
                                MainActivity.cityArr[i] = city.getString("city_name");
                                MainActivity.cityList.add(hashMap);
                            }
                        }

                        //get countries list
                        if(MainActivity.countriesList.size()==0) {
                            JSONArray countriesArray = commonObj.getJSONArray("country_list");
                            for (int i = 0; i < countriesArray.length(); i++) {
                                JSONObject country = countriesArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("country_name", replaceNull(country.getString("country_name")));
                                hashMap.put("country_id", replaceNull(country.getString("country_id")));
                                hashMap.put("created_at", replaceNull(country.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(country.getString("updated_at")));

                                MainActivity.countriesList.add(hashMap);
                            }
                        }

                        //get car body list
                        if(MainActivity.carBodyList.size()==0) {
                            JSONArray carBodyArray = commonObj.getJSONArray("car_body_list");
                            for (int i = 0; i < carBodyArray.length(); i++) {
                                JSONObject carBody = carBodyArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("car_body_name", replaceNull(carBody.getString("car_body_name")));
                                hashMap.put("car_body_id", replaceNull(carBody.getString("car_body_id")));
                                hashMap.put("created_at", replaceNull(carBody.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(carBody.getString("updated_at")));

                                MainActivity.carBodyList.add(hashMap);
                            }
                        }

                        //get car type list
                        if(MainActivity.carTypeList.size()==0) {
                            JSONArray carTypeArray = commonObj.getJSONArray("car_type_list");
                            for (int i = 0; i < carTypeArray.length(); i++) {
                                JSONObject carType = carTypeArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("car_type_name", replaceNull(carType.getString("car_type_name")));
                                hashMap.put("car_type_id", replaceNull(carType.getString("car_type_id")));
                                hashMap.put("created_at", replaceNull(carType.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(carType.getString("updated_at")));

                                MainActivity.carTypeList.add(hashMap);
                            }
                        }

                        //get category list
                        if(MainActivity.categoryList.size()==0) {
                            JSONArray categoryArray = commonObj.getJSONArray("category_list");
                            for (int i = 0; i < categoryArray.length(); i++) {
                                JSONObject category = categoryArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("category_name", replaceNull(category.getString("category_name")));
                                hashMap.put("category_id", replaceNull(category.getString("category_id")));
                                hashMap.put("created_at", replaceNull(category.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(category.getString("updated_at")));

                                MainActivity.categoryList.add(hashMap);
                            }
                        }

                        //get advert class list
                        if(MainActivity.advertClassList.size()==0) {
                            JSONArray advertClassArray = commonObj.getJSONArray("advert_class_list");
                            for (int i = 0; i < advertClassArray.length(); i++) {
                                JSONObject advertClass = advertClassArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("advert_class_name", replaceNull(advertClass.getString("advert_class_name")));
                                hashMap.put("advert_class_id", replaceNull(advertClass.getString("advert_class_id")));
                                hashMap.put("created_at", replaceNull(advertClass.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(advertClass.getString("updated_at")));

                                MainActivity.advertClassList.add(hashMap);
                            }
                        }

                        //get helm list
                        if(MainActivity.helmList.size()==0) {
                            // helmList is filled from the "rul_list" array and keyed by rul_name
                            // and rul_id, the same keys the advert maps use for this field.
                            JSONArray helmArray = commonObj.getJSONArray("rul_list");
                            for (int i = 0; i < helmArray.length(); i++) {
                                JSONObject helm = helmArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("rul_name", replaceNull(helm.getString("rul_name")));
                                hashMap.put("rul_id", replaceNull(helm.getString("rul_id")));
                                hashMap.put("created_at", replaceNull(helm.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(helm.getString("updated_at")));

                                MainActivity.helmList.add(hashMap);
                            }
                        }

                        //get status list
                        if(MainActivity.statusTypeList.size()==0) {
                            JSONArray statusTypeArray = commonObj.getJSONArray("status_type_list");
                            for (int i = 0; i < statusTypeArray.length(); i++) {
                                JSONObject statusType = statusTypeArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("status_type_name", replaceNull(statusType.getString("status_type_name")));
                                hashMap.put("status_type_id", replaceNull(statusType.getString("status_type_id")));
                                hashMap.put("created_at", replaceNull(statusType.getString("created_at")));
                                hashMap.put("updated_at", replaceNull(statusType.getString("updated_at")));

                                MainActivity.statusTypeList.add(hashMap);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Tries again after a pause, not at once, while the server can't be reached
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Retries through the same instance with a 10000 ms delay, posted on the
                        // main looper. With no attempt counter, a persistent failure repeats the
                        // request every ten seconds.
                        Requests.this.getFilterParameters();
                    }
                }, 10000);
                VolleyLog.d("Error: " + error.getMessage());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    /**
     * Posts a rating for an advert from the token's user. String.valueOf sends the float as text:
     * 4f goes as "4.0" and 3.5f as "3.5". Success toasts a confirmation, a false flag toasts a
     * generic failure, and transport errors are dropped silently. No local average or list entry
     * is changed; getMark reads the value from the server.
     */
    public void addMark(String advertId, float mark, String token, final Context context){
        Map<String, String> body = new HashMap<>();
        body.put("advert_id", advertId);
        body.put("mark", String.valueOf(mark));
        body.put("token", token);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/add-advert-mark", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("mark", "" + response);

                            try {
                                if(response.getBoolean("success")){
                                    Toast.makeText(context, "Оценка успешно поставлена", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The failure toast uses a fixed text, not the server's
                                    // "result" value that signIn and changePassword show.
                                    Toast.makeText(context, "Не удалось выполнить операцию", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Fetches an advert's average rating and writes it straight into ratingBar. getDouble also
     * accepts numeric text, so both 4.5 and "4.5" set 4.5f. A missing "result" object or average,
     * or non-numeric text, throws JSONException and leaves the bar as it was. Network errors are
     * ignored.
     */
    public void getMark(String advertId, final RatingBar ratingBar){
        Map<String, String> body = new HashMap<>();
        body.put("advert_id", advertId);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/get-advert-mark", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject jsonObject = response.getJSONObject("result");
                                // The double is narrowed to float for RatingBar. How the bar
                                // clamps or rounds the value, for example to its step size, is up
                                // to the widget.
                                ratingBar.setRating((float) jsonObject.getDouble("average"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Adds the advert to the token owner's favourites on the server. It toasts only on success; a
     * false flag or a transport error shows nothing. No local favourites list is changed here;
     * getFavorites fetches them again from the server.
     */
    public void setToFavorites(String advertId, String token, final Context context){
        Map<String, String> body = new HashMap<>();
        body.put("advert_id", advertId);
        body.put("token", token);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/add-user-choosen", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("favorites", "" + response);

                            try {
                                if(response.getBoolean("success")){
                                    Toast.makeText(context, "Добавлено в избранное", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Removes the advert from the token owner's favourites on the server. As in setToFavorites,
     * only success is reported, and the lists filled by getFavorites keep the advert until they
     * are loaded again.
     */
    public void deleteFromFavorites(String advertId, String token, final Context context){
        Map<String, String> body = new HashMap<>();
        body.put("advert_id", advertId);
        body.put("token", token);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/delete-user-choosen-advert", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("favorites", "" + response);

                            try {
                                if(response.getBoolean("success")){
                                    Toast.makeText(context, "Удалено из избранного", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Deletes the advert on the server and toasts only on success. The MyAdverts lists and
     * adapters are not touched here, so the advert stays in them until getMyAdverts rebuilds them.
     */
    public void deleteFromMyAdverts(String advertId, String token, final Context context){
        Map<String, String> body = new HashMap<>();
        body.put("advert_id", advertId);
        body.put("token", token);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/delete-advert", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if(response.getBoolean("success")){
                                    Toast.makeText(context, "Удалено из объявлений", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Posts a comment for an advert. The reply is logged and checked for a "data" array; if that
     * array is absent, a stack trace is printed. Nothing on screen is refreshed here; the comment
     * list changes only when getComment loads it again.
     */
    public void addComment(String token, String commentText, String advertId){
        Map<String, String> body = new HashMap<>();
        body.put("advert_id", advertId);
        body.put("comment_text", commentText);
        body.put("token", token);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/add-comment", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("comment", "" + response);

                            try {
                                // Only confirms that "data" exists; its content is not read.
                                response.getJSONArray("data");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Loads an advert's comments. arrList gets the raw maps and is replaced on each reply. When an
     * adapter is given, one Comment per map is appended to listItemList, using the formatted
     * comment_date rather than created_at. listItemList is not cleared in this method, so each
     * reply adds to whatever it already holds.
     */
    public void getComment(String advertId, final ArrayList<HashMap<String, String>>arrList, final CommentsAdapter adapter, final List<Comment> listItemList){
        Map<String, String> body = new HashMap<>();
        body.put("advert_id", advertId);
        String request = new JSONObject(body).toString();
        Log.d("advertId", request);

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/get-comment-list", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("comment", "" + response);

                            try {
                                JSONArray jsonArray = response.getJSONArray("data");
                                // arrList is cleared only after "data" is found, so a reply
                                // without it leaves the previous comment maps in place.
                                arrList.clear();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject c = jsonArray.getJSONObject(i);
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("comment_id", replaceNull(c.getString("comment_id")));
                                    hashMap.put("comment_title", replaceNull(c.getString("comment_title")));
                                    hashMap.put("created_at", replaceNull(c.getString("created_at")));
                                    hashMap.put("updated_at", replaceNull(c.getString("updated_at")));
                                    hashMap.put("comment_text", replaceNull(c.getString("comment_text")));
                                    hashMap.put("advert_id", replaceNull(c.getString("advert_id")));
                                    hashMap.put("comment_author", replaceNull(c.getString("comment_author")));
                                    hashMap.put("user_id", replaceNull(c.getString("user_id")));
                                    hashMap.put("is_active", replaceNull(c.getString("is_active")));
                                    hashMap.put("comment_date", replaceNull(c.getString("comment_date")));
                                    hashMap.put("parent_comment_id", replaceNull(c.getString("parent_comment_id")));

                                    arrList.add(hashMap);
                                }

                                if (adapter != null) {
                                    for (int i = 0; i < arrList.size(); i++) {
                                        try { // change created date to readable format
                                            // Same conversion as in getLists, applied to
                                            // comment_date: parse the server timestamp, print day,
                                            // full month name and year. An empty or unparseable
                                            // value gives an empty date.
                                            String dtStart = arrList.get(i).get("comment_date");
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                                            Date date = format.parse(dtStart);
                                            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy");
                                            getCommentDate = outputFormat.format(date);
                                        } catch (ParseException e) {
                                            getCommentDate = "";
                                            e.printStackTrace();
                                        }

                                        // Comment takes only author, text and the formatted date.
                                        // Ids, parent_comment_id and is_active remain available
                                        // only in the maps.
                                        Comment c = new Comment(arrList.get(i).get("comment_author"), arrList.get(i).get("comment_text"),
                                                getCommentDate);
                                        listItemList.add(c);
                                        adapter.notifyDataSetChanged();
                                    }
                                    adapter.notifyDataSetChanged();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Fetches the token owner's adverts. The server splits them into auto_advert, service_advert
     * and auto_part_advert arrays, and each array goes to getMyList with the matching MyAdverts
     * static list, adapter and display list, plus a MainActivity photo list. getFavorites writes
     * into exactly the same targets, so the reply processed last decides what the MyAdverts lists
     * hold.
     */
    public void getMyAdverts(String token){
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/get-user-advert-list", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The three arrays are read in transport, service, spares order. A
                                // missing array throws here, which skips that section, the ones
                                // after it and the adapter notifications below; sections already
                                // processed keep their data.
                                JSONObject jsonObject = response.getJSONObject("result");

                                //add my transport adverts
                                getMyList(jsonObject.getJSONArray("auto_advert"), MyAdverts.myTransportList, MyAdverts.myTransportAdapter,
                                        MyAdverts.myTransportListOfCategories, MainActivity.imagesList);

                                //add my service adverts
                                getMyList(jsonObject.getJSONArray("service_advert"), MyAdverts.myServicesList, MyAdverts.myServicesAdapter,
                                        MyAdverts.myServicesListOfCategories, MainActivity.servicesImagesList);

                                //add my spares adverts
                                getMyList(jsonObject.getJSONArray("auto_part_advert"), MyAdverts.mySparesList, MyAdverts.mySparesAdapter,
                                        MyAdverts.mySparesListOfCategories, MainActivity.sparesImagesList);

                                // Each adapter is notified again after all three sections. The
                                // static adapters may be null when their screen has not created
                                // them, so each call is guarded.
                                if (MyAdverts.myServicesAdapter != null) {
                                    MyAdverts.myServicesAdapter.notifyDataSetChanged();
                                }
                                if (MyAdverts.mySparesAdapter != null) {
                                    MyAdverts.mySparesAdapter.notifyDataSetChanged();
                                }
                                if (MyAdverts.myTransportAdapter != null) {
                                    MyAdverts.myTransportAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Same flow as getMyAdverts but against the favourites endpoint. It parses the same three
     * arrays into the same MyAdverts lists and MainActivity photo lists, replacing whatever a
     * previous getMyAdverts or getFavorites put in the raw lists.
     */
    public void getFavorites(String token){
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/get-user-choosen-list", new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject jsonObject = response.getJSONObject("result");

                                //add transport adverts
                                getMyList(jsonObject.getJSONArray("auto_advert"), MyAdverts.myTransportList, MyAdverts.myTransportAdapter,
                                        MyAdverts.myTransportListOfCategories, MainActivity.imagesList);

                                //add service adverts
                                getMyList(jsonObject.getJSONArray("service_advert"), MyAdverts.myServicesList, MyAdverts.myServicesAdapter,
                                        MyAdverts.myServicesListOfCategories, MainActivity.servicesImagesList);

                                //add spares adverts
                                getMyList(jsonObject.getJSONArray("auto_part_advert"), MyAdverts.mySparesList, MyAdverts.mySparesAdapter,
                                        MyAdverts.mySparesListOfCategories, MainActivity.sparesImagesList);

                                if (MyAdverts.myServicesAdapter != null) {
                                    MyAdverts.myServicesAdapter.notifyDataSetChanged();
                                }
                                if (MyAdverts.mySparesAdapter != null) {
                                    MyAdverts.mySparesAdapter.notifyDataSetChanged();
                                }
                                if (MyAdverts.myTransportAdapter != null) {
                                    MyAdverts.myTransportAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

    /**
     * Shared parser for advert arrays. It rebuilds arrList from jsonArray, appends one photo list
     * per advert to images, and, when adapter is non-null, appends one ListItem per advert to
     * listOfCategories. Only arrList is cleared; listOfCategories and images keep earlier entries
     * and receive the new ones at the end. A JSONException at any advert stops the loop and skips
     * the display step, leaving arrList with the adverts parsed before it.
     */
    private void getMyList(JSONArray jsonArray, final ArrayList<HashMap<String, String>>arrList, final ListItemAdapter adapter, final List<ListItem> listOfCategories, ArrayList<ArrayList<HashMap<String, String>>> images) {
        arrList.clear();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();
                // Keys from advert_id to is_metalic are required: a missing one makes getString
                // throw. The name and statistic fields further down go through getHasObject
                // instead, which stores an empty string when the key is absent.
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
                getHasObject(c, "city_name", hashMap);
                getHasObject(c, "advert_type_name", hashMap);
                getHasObject(c, "car_body_name", hashMap);
                getHasObject(c, "car_type_name", hashMap);
                getHasObject(c, "advert_class_name", hashMap);
                getHasObject(c, "category_name", hashMap);
                getHasObject(c, "color_name", hashMap);
                getHasObject(c, "city_name", hashMap);
                getHasObject(c, "gear_type_name", hashMap);
                getHasObject(c, "marka_name", hashMap);
                getHasObject(c, "model_name", hashMap);
                getHasObject(c, "oil_type_name", hashMap);
                getHasObject(c, "service_name", hashMap);
                getHasObject(c, "transmission_name", hashMap);
                getHasObject(c, "country_name", hashMap);
                getHasObject(c, "rul_name", hashMap);
                getHasObject(c, "status_type_name", hashMap);
                getHasObject(c, "advert_views", hashMap);
                getHasObject(c, "mark_count", hashMap);
                getHasObject(c, "total", hashMap);
                // average also goes through getHasObject, so an advert without it gets an empty
                // string and is shown with a rating of 0 in the display step.
                getHasObject(c, "average", hashMap);

                JSONArray jImageArray = c.getJSONArray("add_image");
                ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
                for (int j = 0; j < jImageArray.length(); j++) {
                    JSONObject image = jImageArray.getJSONObject(j);
                    HashMap<String, String> imageHashMap = new HashMap<>();
                    imageHashMap.put("advert_photo_id", image.getString("advert_photo_id"));
                    imageHashMap.put("advert_id", image.getString("advert_id"));
                    imageHashMap.put("image", image.getString("image"));
                    imageHashMap.put("created_at", image.getString("created_at"));
                    imageHashMap.put("updated_at", image.getString("updated_at"));
                    arrayList.add(imageHashMap);
                }
                // images gets the photo list just before arrList gets the map, with nothing in
                // between that can throw. The new entries therefore follow the same order as this
                // call's adverts.
                images.add(arrayList);

                arrList.add(hashMap);
            }

            // With a null adapter the maps and photo lists are still filled; only the ListItem
            // list is left unchanged.
            if (adapter != null) {
                for (int i = 0; i < arrList.size(); i++) {
                    try { // change created date to readable format
                        // Same timestamp conversion as in getLists, writing into getMyListDate. An
                        // empty created_at becomes an empty date rather than failing the item.
                        String dtStart = arrList.get(i).get("created_at");
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        Date date = format.parse(dtStart);
                        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy");
                        getMyListDate = outputFormat.format(date);
                    } catch (ParseException e) {
                        getMyListDate = "";
                        e.printStackTrace();
                    }

                    // Built like the getLists items: storage_photo base plus image name, formatted
                    // date, and average parsed as a float, where an empty average gives 0.
                    ListItem l = new ListItem(arrList.get(i).get("advert_title"), arrList.get(i).get("price"), arrList.get(i).get("advert_description"),
                            arrList.get(i).get("advert_id"), "http://carboard.example/storage_photo/" + arrList.get(i).get("image"), getMyListDate,
                            arrList.get(i).get("average").equals("") ? 0 : Float.parseFloat(arrList.get(i).get("average")));
                    listOfCategories.add(l);
                    adapter.notifyDataSetChanged();
                }
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts tag's value into hashMap when the key exists, and an empty string when it does not.
     * has() is also true for a key holding JSON null; getString then returns "null", which
     * replaceNull turns into an empty string. An absent key and a null value therefore both end as
     * "".
     */
    private void getHasObject(JSONObject c, String tag, HashMap<String, String> hashMap){
        if(c.has(tag)){
            try {
                hashMap.put(tag, replaceNull(c.getString(tag)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            hashMap.put(tag, "");
        }
    }

    /**
     * Private list request taking a category id, page number and page size. It posts to the advert
     * list endpoint with the language string appended directly to the path, so an empty language
     * leaves the plain endpoint.
     */
    private void getMenu(String categoryId, String page, String count, int item, final String language){
        Map<String, String> body = new HashMap<>();
        body.put("category_id", categoryId);
        body.put("page", page);
        body.put("count", count);
        String request = new JSONObject(body).toString();

        JsonObjectRequest jsonObjReq = null;
        try {
            // The language suffix is concatenated with no separator, so any slash or other
            // delimiter must already be part of the language string.
            jsonObjReq = new JsonObjectRequest(Request.Method.POST, "http://carboard.example/api/get-advert-list" + language, new JSONObject(request),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The reply is only checked for a "result" array, which is not
                                // stored. A missing array prints a stack trace and nothing else
                                // happens.
                                response.getJSONArray("result");

                            } catch
                                    (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "TravelChefs");
    }

}
