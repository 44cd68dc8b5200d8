/*
 * Profile screen: fills the user's name, email and phone from the first entry of
 * MainActivity.profileList, loads the avatar, and wires each row and button to its action. Tapping
 * the avatar opens an image picker; the result comes back through onActivityResult, which shows
 * the picture in avatarImage and then uploads whatever drawable that view holds as a multipart
 * POST. The change-data and change-password dialogs build fresh EditText fields each time, and
 * their OK handlers hand the entered values to Requests with MainActivity.token. Much state is
 * shared through MainActivity's static fields, which the exit button clears before switching to
 * the Login fragment through goTo.
 */
package com.cyvotra.autodet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cyvotra.autodet.filters.ServicesFilter;
import com.cyvotra.autodet.filters.SparesFilter;
import com.cyvotra.autodet.filters.TransportFilter;
import com.cyvotra.autodet.myadverts.MyAdverts;
import com.cyvotra.autodet.utils.CircleTransform;
import com.cyvotra.autodet.utils.PicassoCircleTransform;
import com.cyvotra.autodet.utils.Requests;
import com.cyvotra.autodet.utils.volley.AppHelper;
import com.cyvotra.autodet.utils.volley.VolleyMultipartRequest;
import com.cyvotra.autodet.utils.volley.VolleySingleton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile extends Fragment {
    ImageView avatarImage;
    RelativeLayout addAdvertLayout, myAdsLayout, favoritesLayout;
    TextView nameText, emailText, phoneText, adsCountText, favoritesCountText;
    Button changeDataButton, changePasswordButton, exitButton;

    EditText oldPasswordText, newPasswordText, repeatPasswordText, phoneBuilderText, addPhoneText, fioText;

    EditText[] passwordArray;
    EditText[] dataArray;

    AlertDialog.Builder builder;
    AlertDialog.Builder passwordBuilder;
    AlertDialog.Builder dataBuilder;

    /**
     * Order matters: positions 0, 1 and 2 of this list map to advertTypeId 1, 2 and 3 in
     * alertSingleChoiceItems.
     */
    String[] choices = {"Авто", "Услуги", "Запчасти"};
    int selectedPosition;

    /**
     * Set to 0 by the my-adverts row and to 1 by the favorites row just before MyAdverts starts.
     */
    public static int isFavorites = 0;

    /**
     * Filled from the picker's result in onActivityResult; imagePath is the path part of that URI.
     */
    Uri selectedImageURI;
    String imagePath;

    private final String twoHyphens = "--";
    private final String lineEnd = "\r\n";
    private final String boundary =  "apiclient-" + System.currentTimeMillis();
    private final String mimeType = "multipart/form-data;boundary=" + boundary;

    private byte[] multipartBody;
    Requests r;

    /**
     * The Requests instance is reused by the dialog handlers and by the upload's success callback.
     */
    public MyProfile() {
        r = new Requests();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and binds views here; listeners and data are set in onActivityCreated,
        // once the hosting activity exists.
        View v = inflater.inflate(R.layout.my_profile, container, false);
        nameText = (TextView)v.findViewById(R.id.profile_name);
        emailText = (TextView)v.findViewById(R.id.profile_mail);
        phoneText = (TextView)v.findViewById(R.id.profile_phone);
        adsCountText = (TextView)v.findViewById(R.id.profile_my_ads_text);
        favoritesCountText = (TextView)v.findViewById(R.id.profile_my_favorites);
        changeDataButton = (Button)v.findViewById(R.id.profile_change_data);
        changePasswordButton = (Button)v.findViewById(R.id.profile_change_password);
        exitButton = (Button)v.findViewById(R.id.profile_exit);
        addAdvertLayout = (RelativeLayout)v.findViewById(R.id.profile_add_ad_layout);
        myAdsLayout = (RelativeLayout)v.findViewById(R.id.profile_my_ads_layout);
        favoritesLayout = (RelativeLayout)v.findViewById(R.id.profile_favorites_layout);
        avatarImage = (ImageView)v.findViewById(R.id.profile_avatar);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        passwordArray = new EditText[]{oldPasswordText, newPasswordText, repeatPasswordText};
        dataArray = new EditText[]{fioText, phoneBuilderText, addPhoneText};

        // Guards get(0): with an empty profile list the three text views keep their layout
        // defaults.
        if (MainActivity.profileList.size() != 0) {
            nameText.setText(MainActivity.profileList.get(0).get("fio"));
            emailText.setText(MainActivity.profileList.get(0).get("email"));
            phoneText.setText(MainActivity.profileList.get(0).get("phone"));
        }

        // Reloads the stored credentials from preferences; an absent key yields "" for each.
        MainActivity.login = MainActivity.settings.getString("login", "");
        MainActivity.password = MainActivity.settings.getString("password", "");

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Профиль");

        // The avatar URL is the photo base path plus profileImageUrl; the circle transform crops
        // it round.
        Picasso.with(getActivity())
                .load("http://app-host.example/user_photo/" + MainActivity.profileImageUrl)
                .transform(new PicassoCircleTransform())
                .into(avatarImage);

        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        addAdvertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertSingleChoiceItems();
            }
        });

        myAdsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFavorites = 0;
                Intent in = new Intent(getActivity(), MyAdverts.class);
                startActivity(in);
            }
        });

        favoritesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFavorites = 1;
                Intent in = new Intent(getActivity(), MyAdverts.class);
                startActivity(in);
            }
        });

        changeDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertChangeData();
            }
        });

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertChangePassword();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit clears the stored credentials and the session fields in MainActivity,
                // refreshes the drawer header views, then persists the edits and shows the Login
                // fragment.
                SharedPreferences.Editor editor = MainActivity.settings.edit();
                editor.putString("login", "");
                editor.putString("password", "");

                MainActivity.token = "";
                MainActivity.login = "";
                MainActivity.profileImageUrl = "";
                MainActivity.fio = "";
                MainActivity.emailStr = "Нажмите, чтобы войти в профиль";

                MainActivity.txtName.setText(MainActivity.fio);
                MainActivity.txtEmail.setText(MainActivity.emailStr);

                // profileImageUrl was just set to "", so this loads the base photo path alone into
                // the drawer image.
                Glide.with(MyProfile.this.getActivity())
                        .load("http://app-host.example/user_photo/" + MainActivity.profileImageUrl)
                        .crossFade()
                        .thumbnail(0.5f)
                        .bitmapTransform(new CircleTransform(MyProfile.this.getActivity()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(MainActivity.imgProfile);

                // apply writes the edits to disk in the background; the in-memory preferences
                // already show the empty login and password.
                editor.apply();
                Login loginFragment = new Login();
                goTo(loginFragment);
            }
        });
    }

    /**
     * Request code 2 is the value onActivityResult checks to recognise this picker's result.
     */
    public void pickImage() {
        Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both checks are needed: a cancelled pick returns a different result code, and other
        // request codes belong to other callers, so neither reaches the upload.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            selectedImageURI = data.getData();
            imagePath = selectedImageURI.getPath();

            Picasso.with(getActivity())
                    .load(selectedImageURI)
                    .transform(new PicassoCircleTransform())
                    .noPlaceholder()
                    .centerCrop()
                    .fit()
                    .into(avatarImage);
            // Picasso loads asynchronously, so setImageURI puts the picked picture in the view at
            // once; getByteData in uploadImage reads this drawable, so the order of these calls
            // matters.
            avatarImage.setImageURI(selectedImageURI);
            uploadImage();
        }
    }

    /**
     * Shows a type picker whose first item is checked at the start; the item listener does
     * nothing, and the choice is read only when OK is pressed.
     */
    public void alertSingleChoiceItems() {
        // Any exception while building or showing the dialog is caught and dropped, so a failure
        // simply shows no dialog.
        try {
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Укажите тип").setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Read from the dialog's list, not tracked on each tap; for example picking
                    // the third item gives 2, so advertTypeId becomes 3 and SparesFilter opens.
                    selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                    if (selectedPosition == 0) {
                        Fragment fragment = new TransportFilter();
                        MainActivity.advertTypeId = 1;
                        goTo(fragment);
                    } else if (selectedPosition == 1) {
                        Fragment fragment = new ServicesFilter();
                        MainActivity.advertTypeId = 2;
                        goTo(fragment);
                    } else if (selectedPosition == 2) {
                        Fragment fragment = new SparesFilter();
                        MainActivity.advertTypeId = 3;
                        goTo(fragment);
                    }
                }
            }).setCancelable(false).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        } catch (Exception e) {

        }
    }

    /**
     * New EditTexts are made on each call and kept in fields so the OK handler can read them after
     * the dialog is shown.
     */
    public void alertChangePassword() {
        try {
            LinearLayout passwordLayout = new LinearLayout(getActivity());
            passwordLayout.setPadding(10, 10, 10, 10);
            passwordLayout.setOrientation(LinearLayout.VERTICAL);
            passwordBuilder = new AlertDialog.Builder(getActivity());

            oldPasswordText = new EditText(getActivity());
            newPasswordText = new EditText(getActivity());
            repeatPasswordText = new EditText(getActivity());

            oldPasswordText.setHint("Введите старый пароль");
            newPasswordText.setHint("Введите новый пароль");
            repeatPasswordText.setHint("Повторите новый пароль");

            passwordLayout.addView(oldPasswordText);
            passwordLayout.addView(newPasswordText);
            passwordLayout.addView(repeatPasswordText);
            passwordBuilder.setView(passwordLayout);
            passwordBuilder.setTitle("Пароль").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // All three fields must be non-empty; whether the new and repeated passwords
                    // match is left to Requests.changePassword, which gets all three values.
                    if (!oldPasswordText.getText().toString().equals("") &&
                            !newPasswordText.getText().toString().equals("") &&
                            !repeatPasswordText.getText().toString().equals("")) {
                        r.changePassword(MainActivity.token, oldPasswordText.getText().toString(), newPasswordText.getText().toString(), repeatPasswordText.getText().toString(), getActivity());
                    } else {
                        Toast.makeText(getActivity(), "Заполните пустые поля", Toast.LENGTH_SHORT).show();
                    }
                }
            }).setCancelable(false).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        } catch (Exception e) {

        }
    }

    /**
     * Same pattern as alertChangePassword: fresh fields each call, read by the OK handler.
     */
    public void alertChangeData() {
        try {
            dataBuilder = new AlertDialog.Builder(getActivity());
            LinearLayout dataLayout = new LinearLayout(getActivity());
            dataLayout.setPadding(10, 10, 10, 10);
            dataLayout.setOrientation(LinearLayout.VERTICAL);

            phoneBuilderText = new EditText(getActivity());
            addPhoneText = new EditText(getActivity());
            fioText = new EditText(getActivity());

            phoneBuilderText.setHint("Введите номер");
            addPhoneText.setHint("Введите дополнительный номер");
            fioText.setHint("Введите имя");

            dataLayout.addView(fioText);
            dataLayout.addView(phoneBuilderText);
            dataLayout.addView(addPhoneText);
            dataBuilder.setView(dataLayout);
            dataBuilder.setTitle("Данные").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Name, main phone and extra phone are all required; an empty one shows a
                    // toast and sends nothing.
                    if (!fioText.getText().toString().equals("") &&
                            !phoneBuilderText.getText().toString().equals("") &&
                            !addPhoneText.getText().toString().equals("")) {
                        r.changeProfile(MainActivity.token, fioText.getText().toString(), phoneBuilderText.getText().toString(), addPhoneText.getText().toString(), getActivity());
                    } else {
                        Toast.makeText(getActivity(), "Заполните пустые поля", Toast.LENGTH_SHORT).show();
                    }
                }
            }).setCancelable(false).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        } catch (Exception e) {

        }
    }

    /**
     * Resets MainActivity.isFilter to 0, then replaces the content of R.id.frame with the given
     * fragment under the tag "ADD", with fade animations.
     */
    private void goTo(Fragment fragment) {
        MainActivity.isFilter = 0;

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.frame, fragment, "ADD");
        // commitAllowingStateLoss does not throw if the activity state is already saved, which
        // matters because goTo runs from dialog and button callbacks.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The token goes in the URL path, so the request carries no text fields; the only part is the
     * image read from avatarImage.
     */
    private void uploadImage(){
        //our custom volley request
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "http://app-host.example/api/add-profile-image/" + MainActivity.token,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The body is decoded with the platform default charset before JSON
                        // parsing.
                        String resultResponse = new String(response.data);
                        Log.d("resultResponse", resultResponse);
                        try {
                            JSONObject result = new JSONObject(resultResponse);
                            // Only a JSON body with "success" true triggers getProfile to reload
                            // the profile; a body that is not JSON or lacks "success" ends in the
                            // JSONException handler.
                            if (result.getBoolean("success") == true) {
                                // reload the profile after a successful upload
                                r.getProfile(MainActivity.token, MyProfile.this.getActivity());
                            }

                            Log.d("result", result.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With no network response the message comes from the error type:
                        // TimeoutError gives "Request timeout", NoConnectionError gives "Failed to
                        // connect server", and any other type keeps "Unknown error".
                        NetworkResponse networkResponse = error.networkResponse;
                        String errorMessage = "Unknown error";
                        if (networkResponse == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                errorMessage = "Request timeout";
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                errorMessage = "Failed to connect server";
                            }
                        } else {
                            // When the server did answer, its body is parsed only inside the try,
                            // and errorMessage keeps "Unknown error".
                            String result = new String(networkResponse.data);
                            try {
                                new JSONObject(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // After logging, the stored avatar URL is loaded into avatarImage again in
                        // place of the picked picture.
                        Log.i("Error", errorMessage);
                        // nothing was saved: show the stored avatar again
                        Picasso.with(avatarImage.getContext())
                                .load("http://app-host.example/user_photo/" + MainActivity.profileImageUrl)
                                .transform(new PicassoCircleTransform())
                                .into(avatarImage);
                        error.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // An empty map: the multipart body holds no text parts.
                final Map<String, String> params = new HashMap<>();
                return params;
            }

            /*
             * Sends the current avatar drawable as the "image" part
             * */
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The "image" part is named file_avatar.jpg and typed image/jpeg; its bytes come
                // from AppHelper converting the drawable the view shows at the moment Volley
                // builds the body.
                params.put("image", new VolleyMultipartRequest.DataPart("file_avatar.jpg", AppHelper.getFileDataFromDrawable(MyProfile.this.getActivity().getBaseContext(), avatarImage.getDrawable()), "image/jpeg"));

                return params;
            }
        };
        //adding the request to volley
        VolleySingleton.getInstance(MyProfile.this.getActivity().getBaseContext()).addToRequestQueue(volleyMultipartRequest);
    }
}
