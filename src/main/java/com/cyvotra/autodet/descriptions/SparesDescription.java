/*
 * Shows one spare-parts advert, chosen by the intent's "id" extra, with its text fields, a
 * swipeable image gallery, a star rating and actions to comment, add to favorites and phone the
 * seller. onCreate first scans MainActivity.sparesImagesList for the gallery group holding that
 * id. Next, initDescription fills the views and adds the advert's main image to the page count.
 * Only after that is the pager adapter attached. The pager and its fragments read the static
 * fields NUM_ITEMS, itemX, isInclude and mainImage, so these are reset on every onCreate, because
 * static values outlive an activity instance. Marks and favorites go through a Requests instance.
 */
package com.cyvotra.autodet.descriptions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cyvotra.autodet.CommentsActivity;
import com.cyvotra.autodet.MainActivity;
import com.cyvotra.autodet.MyProfile;
import com.cyvotra.autodet.R;
import com.cyvotra.autodet.myadverts.MyAdverts;
import com.cyvotra.autodet.utils.Requests;
import com.cyvotra.autodet.utils.URL_Constant;
import com.cyvotra.autodet.utils.volley.ImageVolleyRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SparesDescription extends AppCompatActivity {
    /**
     * Request code sent with the CALL_PHONE permission request, so the result can be matched to
     * it.
     */
    public final static int MY_PERMISSIONS_REQUEST_CALL_PHONE = 99;
    /**
     * Number of gallery pages. It is static so the adapter's getCount can read it. The id scan in
     * onCreate sets it first, and initDescription then adjusts it.
     */
    static int NUM_ITEMS;

    public static ImageLoader imageLoader;

    Intent in;

    TextView titleText;
    TextView addressText;
    TextView cityText;
    TextView phoneText;
    TextView phone2Text;
    TextView phone3Text;
    TextView descriptionText;
    TextView dateText;
    TextView priceText;
    TextView markText;
    TextView modelText;
    TextView countryText;
    String dateOutputString;

    RatingBar sparesRating;
    Button feedbackButton;
    FloatingActionButton callFab;
    FloatingActionButton favoriteFab;


    ViewPager viewPager;
    static public String[] imagesArray;
    ImageFragmentPagerAdapter imageFragmentPagerAdapter;

    AlertDialog.Builder builder;
    String[] choices;

    RatingBar userRatingBar;
    AlertDialog.Builder ratingBuilder;
    float userMark;

    public static final String[] IMAGE_NAME = new String[]{
            "eagle", "horse", "bonobo", "wolf", "owl", "bear"
    };

    /**
     * itemX is the index of the sparesImagesList group that holds this advert's images, and
     * isInclude becomes 1 once that group is found. mainImage is the advert's own image file name,
     * or empty. SwipeFragment reads all three to pick a URL.
     */
    static public int itemX = 0;
    static public int isInclude = 0;
    public static String mainImage = "";
    Requests r;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The Up button returns to MainActivity, and CLEAR_TOP removes the activities above an
            // existing MainActivity instance in the task instead of stacking another copy on top.
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A window feature must be requested before content is set, so this call comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spares_description);

        in = getIntent();
        // The static page state is reset here because it keeps the values left by any earlier
        // instance of this activity.
        NUM_ITEMS = 0;
        mainImage = "";
        isInclude = 0;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Checks every entry of every image group against this advert's id. A match records the
        // group index and takes the group's size as the page count. Example: with group sizes 2
        // and 3 and the id in the second group, itemX becomes 1, NUM_ITEMS becomes 3 and isInclude
        // becomes 1. The intent must carry an id, since equals is called on it.
        for (int i = 0; i < MainActivity.sparesImagesList.size(); i++) {
            for (int j = 0; j < MainActivity.sparesImagesList.get(i).size(); j++) {
                if (in.getStringExtra("id").equals(MainActivity.sparesImagesList.get(i).get(j).get("advert_id"))) {
                    itemX = i;
                    NUM_ITEMS = MainActivity.sparesImagesList.get(i).size();
                    isInclude = 1;
                } else {
                    // If the last entry of the last group is reached with no match so far, the
                    // page count stays at 0.
                    if ((i == (MainActivity.sparesImagesList.size() - 1)) && (j == (MainActivity.sparesImagesList.get(i).size() - 1)) && (isInclude == 0)) {
                        NUM_ITEMS = 0;
                    }
                }
            }
        }

        titleText = (TextView) findViewById(R.id.ss_desc_name_text);
        descriptionText = (TextView) findViewById(R.id.ss_desc_description_text);
        addressText = (TextView) findViewById(R.id.ss_desc_address_text);
        cityText = (TextView) findViewById(R.id.ss_desc_city_text);
        phoneText = (TextView) findViewById(R.id.ss_desc_phone_text);
        phone2Text = (TextView) findViewById(R.id.ss_desc_phone2_text);
        phone3Text = (TextView) findViewById(R.id.ss_desc_phone3_text);
        dateText = (TextView) findViewById(R.id.ss_desc_date_text);
        priceText = (TextView) findViewById(R.id.ss_desc_price_text);
        markText = (TextView) findViewById(R.id.ss_desc_mark_text);
        modelText = (TextView) findViewById(R.id.ss_desc_model_text);
        countryText = (TextView) findViewById(R.id.ss_desc_country_text);
        sparesRating = (RatingBar) findViewById(R.id.spares_rating_bar);
        feedbackButton = (Button) findViewById(R.id.spares_feedback);
        callFab = (FloatingActionButton) findViewById(R.id.spares_call_fab);
        favoriteFab = (FloatingActionButton) findViewById(R.id.spares_favorite_fab);

        // Favorites need a login token, so the button is hidden when the token is empty. It is
        // also hidden when MyProfile.isFavorites is 1.
        if(MainActivity.token.equals("")) {
            favoriteFab.setVisibility(View.GONE);
        }

        if(MyProfile.isFavorites == 1) {
            favoriteFab.setVisibility(View.GONE);
        }
        r = new Requests();

        // The advert's data comes from the user's own list when MainActivity.isMySpares is
        // non-zero, and from the general list otherwise.
        if (MainActivity.isMySpares == 0) {
            initDescription(MainActivity.sparesList);
        } else {
            initDescription(MyAdverts.mySparesList);
        }

        // The adapter is attached only after initDescription has run, because getCount returns
        // NUM_ITEMS as it stands when the pager asks.
        imageFragmentPagerAdapter = new ImageFragmentPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(imageFragmentPagerAdapter);

        // Asks Requests for the advert's current mark, passing the bar it should be shown on.
        r.getMark(in.getStringExtra("id"), sparesRating);

        sparesRating.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Making the bar an indicator stops a touch from changing the shown mark, and the
                // user's own mark is taken in a dialog instead. Returning false leaves the event
                // unconsumed.
                sparesRating.setIsIndicator(true);
                alertUserRating();

                return false;
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the comments screen for the same advert id.
                Intent inComments = new Intent(getApplicationContext(), CommentsActivity.class);
                inComments.putExtra("id", in.getStringExtra("id"));
                startActivity(inComments);
            }
        });

        favoriteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                r.setToFavorites(in.getStringExtra("id"), MainActivity.token, getApplicationContext());
            }
        });

        // From Android 6.0, CALL_PHONE is a runtime permission. Here it is requested only when it
        // is not granted and no rationale is to be shown. The permission is checked again before
        // each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CALL_PHONE)) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                }
            }
        }

        callFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every filled number is offered, in order; with none there is nothing to call.
                choices = URL_Constant.filledNumbers(phoneText, phone2Text, phone3Text);
                if (choices.length > 0) {
                    alertSingleChoiceItems();
                }
            }
        });
    }

    /**
     * Shows a five-star bar in a dialog. OK sends the chosen value with the token through
     * Requests.addMark, and Cancel just closes the dialog.
     */
    private void alertUserRating() {
        try {
            LinearLayout ratingLayout = new LinearLayout(SparesDescription.this);
            ratingLayout.setPadding(10, 10, 10, 10);
            ratingBuilder = new AlertDialog.Builder(SparesDescription.this);
            userRatingBar = new RatingBar(SparesDescription.this);
            // In a RatingBar's progress LayerDrawable, layer 1 is the secondary progress and layer
            // 2 is the filled stars, and both are tinted yellow here.
            LayerDrawable stars = (LayerDrawable) userRatingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.parseColor("#F6D102"), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(Color.parseColor("#F6D102"), PorterDuff.Mode.SRC_ATOP);

            ratingLayout.setGravity(Gravity.CENTER);
            userRatingBar.setNumStars(5);
            ratingLayout.addView(userRatingBar);

            ratingBuilder.setView(ratingLayout);

            userRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating,
                                            boolean fromUser) {
                    // userMark is a field, so pressing OK without touching the stars sends the
                    // value left by an earlier change, or 0 the first time.
                    userMark = rating;
                }
            });

            // Because the dialog is not cancelable, back or a tap outside does not close it; only
            // its buttons do.
            ratingBuilder.setTitle("Поставьте оценку")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            r.addMark(in.getStringExtra("id"), userMark, MainActivity.token, getApplicationContext());
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

        } catch (Exception e) {
        }
    }

    /**
     * Lists the numbers in choices with the first one preselected, and dials the checked number
     * when OK is pressed.
     */
    private void alertSingleChoiceItems() {
        try {
            builder = new AlertDialog.Builder(SparesDescription.this);
            builder.setTitle("Укажите номер")
                    .setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The checked position is read from the dialog's own list because the
                            // item listener stores nothing, and the preselected first item means a
                            // position is always checked. Example: with choices 123 and 456 and
                            // the second one checked, the data becomes tel:+456.
                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:+" + choices[selectedPosition]));

                            // If CALL_PHONE is not granted, the dialog closes and no call is made.
                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }

                            startActivity(callIntent);
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

        } catch (Exception e) {
        }
    }

    /**
     * Fills the views from the entry in arrList whose advert_id equals the intent's id, and adds
     * the main image to the page count. Each entry's image value must be non-null, since equals is
     * called on it.
     */
    private void initDescription(ArrayList<HashMap<String, String>> arrList) {
        for (int i = 0; i < arrList.size(); i++) {
            if (in.getStringExtra("id").equals(arrList.get(i).get("advert_id"))) {
                titleText.setText(arrList.get(i).get("advert_title"));
                descriptionText.setText(arrList.get(i).get("advert_description"));
                addressText.setText(arrList.get(i).get("address"));
                cityText.setText(arrList.get(i).get("city_name"));
                phoneText.setText(arrList.get(i).get("phone"));
                phone2Text.setText(arrList.get(i).get("phone2"));
                phone3Text.setText(arrList.get(i).get("phone3"));
                priceText.setText(arrList.get(i).get("price"));
                markText.setText(arrList.get(i).get("marka_name"));
                modelText.setText(arrList.get(i).get("model_name"));
                countryText.setText(arrList.get(i).get("country_name"));

                // The main image takes one extra page in front of the gallery images
                if (!arrList.get(i).get("image").equals("") && NUM_ITEMS != 0) {
                    // Example: a gallery of 3 plus a main image gives 4 pages, where page 0 is the
                    // main image and pages 1 to 3 are gallery entries 0 to 2.
                    NUM_ITEMS += 1;
                    mainImage = arrList.get(i).get("image");

                } else if (!arrList.get(i).get("image").equals("") && NUM_ITEMS == 0) {
                    // With no gallery group, the main image alone gives one page.
                    NUM_ITEMS = 1;

                    mainImage = arrList.get(i).get("image");
                } else if (arrList.get(i).get("image").equals("") && NUM_ITEMS == 0) {
                    // With no images at all, one page is still kept, and SwipeFragment fills it
                    // with the placeholder. An empty image alongside gallery pages leaves the
                    // count unchanged.
                    NUM_ITEMS = 1;
                }

                try {
                    String dateString = arrList.get(i).get("created_at");
                    // Converts the created_at text from year-month-day with time into day, full
                    // month name and year, with the month named in the device's default locale. If
                    // parsing fails, the stack trace is printed and dateOutputString keeps its
                    // previous value.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    Date date = sdf.parse(dateString);

                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy");
                    dateOutputString = outputFormat.format(date);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                dateText.setText(dateOutputString);
            }
        }
    }

    /**
     * One gallery page. Its position comes from the arguments bundle, and the static activity
     * fields decide which image it loads.
     */
    static public class SwipeFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View swipeView = inflater.inflate(R.layout.swipe_fragment, container, false);
            NetworkImageView imageView = (NetworkImageView) swipeView.findViewById(R.id.swipe_image_item);
            Bundle bundle = getArguments();
            int position = bundle.getInt("position");
            String imageFileName = "";

            // Page 0 shows the main image, and page n shows gallery entry n - 1 of group itemX.
            // When mainImage is empty, page n shows gallery entry n, and with no images at all
            // the page falls to the placeholder branch.
            if (!mainImage.equals("") && position == 0) {
                imageFileName = "http://photos.example/storage_photo/" + mainImage;
            } else if (!mainImage.equals("")) {
                // Example: with a main image and NUM_ITEMS 4, page 2 loads entry 1 of group itemX.
                imageFileName = "http://photos.example/storage_photo/" + MainActivity.sparesImagesList.get(itemX).get(position - 1).get("image");
            } else if (isInclude == 1) {
                imageFileName = "http://photos.example/storage_photo/" + MainActivity.sparesImagesList.get(itemX).get(position).get("image");
            } else {
                imageView.setVisibility(View.GONE);
                swipeView.setBackgroundResource(R.drawable.no_photo);
            }

            // The shared Volley loader shows no_photo while loading and the alert icon on failure,
            // and the NetworkImageView is bound to the same URL.
            imageLoader = ImageVolleyRequest.getInstance(getContext()).getImageLoader();
            imageLoader.get(imageFileName,
                    ImageLoader.getImageListener(imageView, R.drawable.no_photo, android.R.drawable.ic_dialog_alert));
            imageView.setImageUrl(imageFileName, imageLoader);

            return swipeView;
        }

        /**
         * Keeping the position in the arguments lets the system recreate the fragment for the same
         * page.
         */
        static SwipeFragment newInstance(int position) {
            SwipeFragment swipeFragment = new SwipeFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            swipeFragment.setArguments(bundle);
            return swipeFragment;
        }
    }

    public static class ImageFragmentPagerAdapter extends FragmentPagerAdapter {

        public ImageFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // NUM_ITEMS is read on each call, so the count reflects the value left by
            // initDescription.
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for pages that the fragment manager does not
            // already hold.
            return SwipeFragment.newInstance(position);
        }
    }
}
