/*
 * Holds the server endpoint addresses, all built on one base domain, plus small input checks and a
 * single shared progress dialog. checkEmail and checkPassword read EditText contents, and
 * filledNumbers collects non-empty phone texts. Show_ProgressDialog must run before
 * Hide_ProgressDialog, since the latter dismisses whatever the static progDialog last held.
 */
package com.cyvotra.autodet.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class URL_Constant {

    /**
     * Every URL below is concatenated from this value, so changing it moves all endpoints; the
     * image and avatar upload URLs end with a slash, unlike the rest.
     */
    public static final String DOMAIN = "http://classifieds.example";
    public static final String URL_USER_PHOTO = DOMAIN + "/user_photo/";
    public static final String URL_STORAGE_PHOTO = DOMAIN + "/storage_photo/";

    /**
     * Each show call replaces this reference, so hide dismisses only the newest dialog and throws
     * if no dialog was ever shown.
     */
    public static ProgressDialog progDialog;

    public static final String URL_MAIN_PARAMETERS = DOMAIN + "/api/get-main-param-list";
    public static final String URL_CITY = DOMAIN + "/api/get-city-list";
    public static final String URL_ADVERT_LIST = DOMAIN + "/api/get-advert-list";
    public static final String URL_SIGN_IN = DOMAIN + "/api/login";
    public static final String URL_SIGN_UP = DOMAIN + "/api/register";
    public static final String URL_ADD_AUTO_ADVERT = DOMAIN + "/api/add-auto-advert";
    public static final String URL_ADD_MARK_ADVERT = DOMAIN + "/api/add-advert-mark";
    public static final String URL_CHANGE_PASSWORD = DOMAIN + "/api/change-password";
    public static final String URL_ADD_MAIN_IMAGE = DOMAIN + "/api/add-advert-image/";
    public static final String URL_ADD_ADVERT_IMAGE = DOMAIN + "/api/add-advert-add-image/";
    public static final String URL_FIND_ORDER = DOMAIN + "/api/search-advert";
    public static final String URL_ADD_AVATAR = DOMAIN + "/api/add-profile-image/";
    public static final String URL_CHANGE_PROFILE = DOMAIN + "/api/change-profile";
    public static final String URL_GET_PROFILE = DOMAIN + "/api/get-profile";
    public static final String URL_ADD_COMMENT = DOMAIN + "/api/add-comment";
    public static final String URL_GET_COMMENT = DOMAIN + "/api/get-comment-list";
    public static final String URL_ADD_TO_FAVORITES = DOMAIN + "/api/add-user-choosen";
    public static final String URL_ADD_SPARES_ADVERT = DOMAIN + "/api/add-auto-part-advert";
    public static final String URL_ADD_SERVICES_ADVERT = DOMAIN + "/api/add-service-advert";
    public static final String URL_GET_SPARES_CATEGORY = DOMAIN + "/api/get-auto-part-list";
    public static final String URL_GET_SERVICES_CATEGORY = DOMAIN + "/api/get-service-list";
    public static final String URL_GET_USER_ADVERT_LIST = DOMAIN + "/api/get-user-advert-list";
    public static final String URL_GET_ADVERT_MARK = DOMAIN + "/api/get-advert-mark";
    public static final String URL_GET_FAVORITES = DOMAIN + "/api/get-user-choosen-list";
    public static final String URL_DELETE_FROM_FAVORITES = DOMAIN + "/api/delete-user-choosen-advert";
    public static final String URL_DELETE_FROM_MY_ADVERTS = DOMAIN + "/api/delete-advert";

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    public static boolean checkEmail(EditText emailEditText) {
        String email = emailEditText.getText().toString();
        // matches() needs the whole text to fit the pattern, so surrounding spaces make the check
        // fail.
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    public static boolean checkPassword(EditText passwordEditText, EditText confirmPasswordEditText) {
        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        // Exact, case-sensitive comparison; two empty fields count as matching.
        return password.equals(confirmPassword);
    }

    /**
     * The numbers that are filled in, in the order given, to offer for a call.
     */
    public static String[] filledNumbers(TextView... phoneTexts) {
        ArrayList<String> numbers = new ArrayList<>();
        for (TextView phone : phoneTexts) {
            // Only fully empty texts are skipped; for texts 111, empty and 222 the result is {111,
            // 222}, and no arguments give an empty array.
            if (!phone.getText().toString().equals("")) {
                numbers.add(phone.getText().toString());
            }
        }
        return numbers.toArray(new String[0]);
    }

    public static void Show_ProgressDialog(Activity activity, String message) {
        progDialog = new ProgressDialog(activity);
        progDialog.setMessage(message);
        progDialog.setCanceledOnTouchOutside(false);
        progDialog.show();
    }

    public static void Hide_ProgressDialog() { progDialog.dismiss(); }



}
