/*
 * Shows one service advert, chosen by the "id" intent extra, with its text fields, a swipeable
 * image gallery, a rating bar, a comments button, an add-to-favorites button and a call button.
 * onCreate first scans MainActivity.servicesImagesList for the advert's image group.
 * initDescription then fills the fields from the main list or the user's own advert list and adds
 * the main image to the page count. Only after both steps is the pager attached; its adapter and
 * fragments read the static NUM_ITEMS, mainImage, itemX and isInclude. Touching the rating bar
 * opens a dialog that sends the user's mark, and the call button offers the advert's filled phone
 * numbers before dialing.
 */
package com.cyvotra.autodet.descriptions;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class ServicesDescription extends AppCompatActivity {
    TextView titleText;
    TextView descriptionText;
    TextView addressText;
    TextView phoneText;
    TextView phone2Text;
    TextView phone3Text;
    TextView dateText;
    TextView priceText;
    TextView categoryText;
    TextView cityText;
    Button feedbackButton;
    FloatingActionButton callFab;
    FloatingActionButton favoriteFab;
    ViewPager viewPager;
    ImageFragmentPagerAdapter imageFragmentPagerAdapter;
    RatingBar userRatingBar;
    RatingBar servicesRating;
    /**
     * Last value picked in the rating dialog. It is not reset, so pressing OK without touching the
     * stars sends the previous value, or 0 before any pick.
     */
    float userMark;
    Animation show_fab_1;
    Animation hide_fab_1;
    Intent in;
    int count = 0;
    AlertDialog.Builder ratingBuilder;
    AlertDialog.Builder builder;
    public static ImageLoader imageLoader;
    /**
     * Phone numbers offered by the call dialog, refilled on every click of the call button.
     */
    String[] choices;
    /**
     * Page count for the image pager, computed in onCreate and initDescription before the adapter
     * is attached.
     */
    static int NUM_ITEMS;
    public static String [] imagesArray;
    String dateOutputString;
    Requests requests;
    /**
     * Request code passed with the CALL_PHONE permission request.
     */
    public static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 99;
    public static final String[] IMAGE_NAME = {"eagle","horse", "bonobo", "wolf", "owl", "bear"};

    // Manager for fragments
    public static class ImageFragmentPagerAdapter extends FragmentPagerAdapter {
        public ImageFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * The pager reads this static count, so it must be set before setAdapter, and it is shared
         * by every instance of this activity.
         */
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }
        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Each page is a new fragment that knows only its position; the image it shows is
            // resolved from the static state in onCreateView.
            return SwipeFragment.newInstance(position);
        }
    }
    /**
     * One gallery page, which maps its position to an image file name using the static mainImage,
     * itemX and isInclude set by the activity.
     */
    public static class SwipeFragment extends Fragment{
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View swipeView = inflater.inflate(R.layout.swipe_fragment, container, false);
            NetworkImageView imageView = (NetworkImageView) swipeView.findViewById(R.id.swipe_image_item);
            int position = getArguments().getInt("position");
            String imageFileName = "";
            // With no mainImage, page n shows group image n; with no images at all, the page
            // hides the image view and shows the no_photo background.
            if(mainImage.equals("") || position != 0){
                // When a main image exists it takes page 0, so group images shift by one. With a
                // main image and a 3-image group, NUM_ITEMS is 4 and page 3 loads group image 2.
                if(!mainImage.equals(""))
                    imageFileName = "http://images.example/storage_photo/" + MainActivity.servicesImagesList.get(itemX).get(position-1).get("image");
                else if(isInclude == 1)
                    imageFileName = "http://images.example/storage_photo/" + MainActivity.servicesImagesList.get(itemX).get(position).get("image");
                else {
                    // For an advert with neither a main image nor an image group, initDescription
                    // sets NUM_ITEMS to 1, so this is the single page, and imageFileName stays
                    // empty.
                    imageView.setVisibility(View.GONE);
                    swipeView.setBackgroundResource(R.drawable.no_photo);
                }
            } else {
                imageFileName = "http://images.example/storage_photo/" + mainImage;
            }

            // The static imageLoader is replaced with the shared Volley loader each time a page is
            // built. The listener shows no_photo while loading and the alert icon on error, and
            // setImageUrl then binds the same URL to the NetworkImageView.
            imageLoader = ImageVolleyRequest.getInstance(getContext()).getImageLoader();
            imageLoader.get(imageFileName, ImageLoader.getImageListener(imageView,
                    R.drawable.no_photo, android.R.drawable.ic_dialog_alert));
            imageView.setImageUrl(imageFileName, imageLoader);
            return swipeView;
        }
        /**
         * Passing the position in the arguments Bundle lets the FragmentManager restore it when it
         * recreates the fragment.
         */
        static  SwipeFragment newInstance(int position) {
            SwipeFragment swipeFragment = new SwipeFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            swipeFragment.setArguments(bundle);
            return swipeFragment;
        }
    }
    /**
     * Static state shared between the activity and its static page fragments. onCreate resets
     * mainImage, isInclude and NUM_ITEMS so values from an earlier advert do not carry into this
     * one. itemX is only read after a match in the image scan has set it.
     */
    public static String mainImage = "";
    public static int itemX;
    public static int isInclude = 0;
    public static int itemIn = 999;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Up navigation starts MainActivity with CLEAR_TOP, which finishes the activities
            // stacked above an existing MainActivity instead of adding another one.
            case android.R.id.home:{
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The action bar feature is requested before super.onCreate and setContentView, because
        // window features cannot be requested once content has been added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_description);
        mainImage = "";
        in = getIntent();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /*Find the image group of this advert and count its images*/
        NUM_ITEMS = 0;
        isInclude = 0;
        // A group matches when any of its entries carries this advert's id; itemX records that
        // group's index and NUM_ITEMS its size. If several groups match, the last one scanned
        // wins.
        for(int i = 0; i < MainActivity.servicesImagesList.size(); i++) {
            for(int j = 0; j < MainActivity.servicesImagesList.get(i).size(); j++) {
                if(in.getStringExtra("id").equals(MainActivity.servicesImagesList.get(i).get(j).get("advert_id"))) {
                    itemX = i;
                    NUM_ITEMS = MainActivity.servicesImagesList.get(i).size();
                    isInclude = 1;
                } else {
                    // On the very last entry, with no match found anywhere, NUM_ITEMS is confirmed
                    // as 0 so initDescription treats the advert as having no image group.
                    if(i == MainActivity.servicesImagesList.size() - 1 && j == MainActivity.servicesImagesList.get(i).size() - 1) {
                        if(isInclude == 0)
                            NUM_ITEMS = 0;
                    }
                }
            }
        }

        show_fab_1 = AnimationUtils.loadAnimation(getApplication(), R.anim.fab_show);
        hide_fab_1 = AnimationUtils.loadAnimation(getApplication(), R.anim.fab_hide);
        titleText = (TextView)findViewById(R.id.services_desc_name_text);
        descriptionText = (TextView)findViewById(R.id.services_desc_description_text);
        addressText = (TextView)findViewById(R.id.services_desc_address_text);
        categoryText = (TextView) findViewById(R.id.services_desc_category_text);
        cityText = (TextView) findViewById(R.id.services_desc_city_text);
        phoneText = (TextView)findViewById(R.id.services_desc_phone_text);
        phone2Text = (TextView)findViewById(R.id.services_desc_phone2_text);
        phone3Text = (TextView)findViewById(R.id.services_desc_phone3_text);
        dateText = (TextView)findViewById(R.id.services_desc_date_text);
        priceText = (TextView)findViewById(R.id.services_desc_price_text);
        servicesRating = (RatingBar)findViewById(R.id.services_rating_bar);
        feedbackButton = (Button) findViewById(R.id.services_feedback);
        callFab = (FloatingActionButton) findViewById(R.id.services_call_fab);
        favoriteFab = (FloatingActionButton) findViewById(R.id.services_favorite_fab);

        /*Hiding add to favorite button, if user not authorize and when we viewing in favorites */
        if(MainActivity.token.equals("")) {
            favoriteFab.setVisibility(View.GONE);
        }
        if(MyProfile.isFavorites == 1) {
            favoriteFab.setVisibility(View.GONE);
        }

        requests = new Requests();

        /*Init vars from activity*/
        if(MainActivity.isMyServices == 0) /*if itemlist open from services main window*/
            initDescription(MainActivity.servicesList);
        else                               /*if itemlist open from user(my) adverts window*/
            initDescription(MyAdverts.myServicesList);

        // Instantiate a ViewPager and a PagerAdapter.
        imageFragmentPagerAdapter = new ImageFragmentPagerAdapter(getSupportFragmentManager());
        // By this point the image scan and initDescription have fixed NUM_ITEMS and mainImage, and
        // the pager reads them when the adapter is set.
        viewPager = (ViewPager) findViewById(R.id.services_pager);
        viewPager.setAdapter(imageFragmentPagerAdapter);

        /*Get user mark from server*/
        requests.getMark(in.getStringExtra("id"), servicesRating);

        /*Override click method on RatingBar*/
        servicesRating.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                /*Block for editing from ratingBar*/
                servicesRating.setIsIndicator(true);
                /*get user mark*/
                alertUserRating();
                // Returning false passes the touch on to the bar, which no longer changes its
                // value because it has just been made an indicator.
                return false;
            }
        });

        /*Open and start comments (feedback) activity*/
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the advert id is forwarded to the comments screen.
                Intent inComments = new Intent(getApplicationContext(),CommentsActivity.class);
                inComments.putExtra("id", in.getStringExtra("id"));
                startActivity(inComments);
            }
        });

        /*Add to favorites*/
        favoriteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requests.setToFavorites(in.getStringExtra("id"), MainActivity.token, getApplicationContext());
            }
        });

        /*Request the call phone permission*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API level 23 (M) and above, the CALL_PHONE runtime permission is requested when
            // the screen opens. When the system says a rationale should be shown, nothing is
            // requested here. Calls are still gated by a permission check in the number dialog.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CALL_PHONE)) {

                    // No rationale is shown

                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            MY_PERMISSIONS_REQUEST_CALL_PHONE);
                }
            }
        }

        /*Call Fab click to service*/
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
     * @brief Alert user dialog for rating service
     */
    private void alertUserRating(){
        // Any exception while building or showing the dialog is caught and ignored, so in that
        // case no dialog appears.
        try {
            LinearLayout ratingLayout = new LinearLayout(this);
            ratingLayout.setPadding(10, 10, 10, 10);
            ratingBuilder = new AlertDialog.Builder(this);
            userRatingBar = new RatingBar(this);
            // The rating bar's progress drawable is a layer stack. Layers 1 and 2 (secondary
            // progress and progress) are tinted yellow here, while layer 0, the empty stars, keeps
            // its default look.
            LayerDrawable stars = (LayerDrawable) userRatingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.parseColor("#F6D102"), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(Color.parseColor("#F6D102"), PorterDuff.Mode.SRC_ATOP);
            ratingLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            userRatingBar.setNumStars(5);
            ratingLayout.addView(userRatingBar);

            // Specifying the layout to our builder
            ratingBuilder.setView(ratingLayout);
            userRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    userMark = rating;
                }
            });

            // Add the buttons
            ratingBuilder.setTitle("Поставьте оценку")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // The advert id, the mark and the login token are sent when OK is
                            // pressed. The dialog cannot be dismissed by back or by an outside
                            // touch, only by its buttons.
                            requests.addMark(in.getStringExtra("id"), userMark, MainActivity.token, getApplicationContext());
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } catch (Exception ex){

        }
    }

    /**
     * @brief Alert user for choosing phone numbers in services
     */
    private void alertSingleChoiceItems(){
        try {
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Укажите номер")
                    .setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {

                        }
                    })

                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Item 0 is pre-checked and the item listener does nothing, so the
                            // checked position read here is the user's pick, or 0 by default.
                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            // A "+" is put in front of the stored number, so a choice of 123456
                            // dials tel:+123456.
                            callIntent.setData(Uri.parse("tel:+" + choices[selectedPosition]));
                            // Without a granted CALL_PHONE permission, OK closes the dialog and no
                            // call starts.
                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                startActivity(callIntent);
                            }
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User cancelled the dialog
                        }
                    })
                    .show();
        } catch (Exception ex){

        }
    }

    /**
     * @brief Init of fields
     * @param arrList ArrayList<HashMap<String, String>> of adverts details
     */
    private void initDescription(ArrayList<HashMap<String, String>> arrList) {
        // The loop visits every entry, so if several entries share the id, the last one's values
        // remain on screen.
        for(int i = 0; i < arrList.size(); i++){
            if (in.getStringExtra("id").equals(arrList.get(i).get("advert_id"))){
                titleText.setText(arrList.get(i).get("advert_title"));
                descriptionText.setText(arrList.get(i).get("advert_description"));
                addressText.setText(arrList.get(i).get("address"));
                categoryText.setText(arrList.get(i).get("service_name"));
                cityText.setText(arrList.get(i).get("city_name"));
                phoneText.setText(arrList.get(i).get("phone"));
                phone2Text.setText(arrList.get(i).get("phone2"));
                phone3Text.setText(arrList.get(i).get("phone3"));
                priceText.setText(arrList.get(i).get("price"));
                // The main image adds one page in front of any group images: a 3-image group
                // becomes 4 pages, and no group gives 1 page. With no main image and no group, 1
                // page is kept for the no-photo placeholder. With no main image but a group, the
                // count stays at the group size.
                if(!arrList.get(i).get("image").equals("") && NUM_ITEMS != 0) {
                    NUM_ITEMS++;
                    mainImage = arrList.get(i).get("image");
                } else if(!arrList.get(i).get("image").equals("") && NUM_ITEMS == 0) {
                    NUM_ITEMS = 1;
                    mainImage = arrList.get(i).get("image");
                } else if(arrList.get(i).get("image").equals("") && NUM_ITEMS == 0){
                    NUM_ITEMS = 1;
                }
                try {
                    String dateString = arrList.get(i).get("created_at");
                    // Parses created_at as yyyy-MM-dd with a 12-hour time, and reformats it to
                    // day, full month name and year in the default locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    Date date = sdf.parse(dateString);
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy");
                    dateOutputString = outputFormat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                dateText.setText(dateOutputString);
            }
        }
    }
}
