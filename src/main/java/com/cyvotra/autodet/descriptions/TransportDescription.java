/*
 * Shows one vehicle advert picked by the "id" extra of the launching intent, filling its text
 * views from the matching row of MainActivity.transportList or MyAdverts.myTransportList. onCreate
 * first computes the static fields NUM_ITEMS, mainImage, itemX and isInclude from
 * MainActivity.imagesList and the advert row. Only then does it attach the pager, whose static
 * adapter and SwipeFragment read those fields to get the page count and each page's image name.
 * Touching the rating bar opens a dialog that sends a mark through Requests, the feedback button
 * opens comments, the favorite button posts to favorites, and the call button offers the filled
 * phone numbers and dials the chosen one.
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

public class TransportDescription extends AppCompatActivity {

    /**
     * Network helper used to load the current mark, send the user's mark and add the advert to
     * favorites.
     */
    Requests r;
    /**
     * Launching intent; its "id" extra is the advert key used for every lookup and request on this
     * screen.
     */
    Intent in;
    RatingBar transportRating;
    RatingBar userRatingBar;
    /**
     * Last value picked in the rating dialog; sent on OK, so if the user never moves the stars it
     * still holds the previous value (0 at first).
     */
    float userMark;
    ViewPager viewPager;
    ImageFragmentPagerAdapter imageFragmentPagerAdapter;
    /**
     * Page count for the image pager, read by ImageFragmentPagerAdapter.getCount; static, so it is
     * shared by every instance and reset at the start of onCreate.
     */
    static int NUM_ITEMS = 0;
    /**
     * The advert's own "image" value; an empty string means the advert has no main image, which
     * shifts how SwipeFragment maps pages to images.
     */
    public static String mainImage = "";
    /**
     * Index of the group in MainActivity.imagesList whose rows belong to this advert; only
     * meaningful when isInclude is 1.
     */
    public static int itemX = 0;
    /**
     * Set to 1 when a matching image group was found, 0 otherwise.
     */
    public static int isInclude = 0;
    /**
     * Reassigned by each SwipeFragment from the Volley singleton before loading its page.
     */
    public static ImageLoader imageLoader;

    public static final String[] IMAGE_NAME = {
            "eagle",
            "horse",
            "bonobo",
            "wolf",
            "owl",
            "bear"
    };
    public static String[] imagesArray;


    // View
    TextView titleText;
    TextView descriptionText;
    TextView cityText;
    TextView phoneText;
    TextView phone2Text;
    TextView phone3Text;
    TextView dateText;
    TextView priceText;

    TextView markText;
    TextView modelText;
    TextView yearText;
    TextView gearText;
    TextView oilText;
    TextView conditionText;
    TextView helmText;
    TextView transmissionText;
    TextView colorText;
    TextView mileageText;
    TextView capacityText;
    TextView carcaseText;

    Button feedbackButton;
    FloatingActionButton callFab;
    FloatingActionButton favoriteFab;

    /**
     * Phone numbers offered in the call dialog; filled on each call-button click and read when OK
     * is pressed.
     */
    String[] choices;
    AlertDialog.Builder builder;
    AlertDialog.Builder ratingBuilder;
    /**
     * Formatted creation date; if parsing fails it keeps whatever value it had before, and that is
     * what dateText shows.
     */
    String dateOutputString;

    /**
     * Request code passed with the CALL_PHONE permission request.
     */
    public static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 99;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // CLEAR_TOP brings an existing MainActivity forward and finishes the activities
                // above it, instead of stacking a new copy.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Принудительная портретная ориентация
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transport_description);

        r = new Requests();
        in = getIntent();

        // Сброс данных изображений и кнопка "Назад" в ActionBar
        NUM_ITEMS = 0;
        mainImage = "";
        isInclude = 0;
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Получаем кол-во изображений ок.объявления
        // Путем сравнения ID объявления и ID изображений
        for (int i = 0; i < MainActivity.imagesList.size(); i++) {
            for (int j = 0; j < MainActivity.imagesList.get(i).size(); j++) {
                if (in.getStringExtra("id").equals(MainActivity.imagesList.get(i).get(j).get("advert_id"))) {
                    itemX = i;
                    NUM_ITEMS = MainActivity.imagesList.get(i).size();
                    isInclude = 1;
                } else if (i == MainActivity.imagesList.size()-1 && j == MainActivity.imagesList.get(i).size()-1) {
                    if (isInclude == 0) {
                        NUM_ITEMS = 0;
                    }
                }
            }
        }

        // Set TextView's
        titleText = (TextView)findViewById(R.id.desc_name_text);
        descriptionText = (TextView)findViewById(R.id.desc_description_text);
        cityText = (TextView)findViewById(R.id.desc_city_text);
        phoneText = (TextView)findViewById(R.id.desc_phone_text);
        phone2Text = (TextView)findViewById(R.id.desc_phone2_text);
        phone3Text = (TextView)findViewById(R.id.desc_phone3_text);
        dateText = (TextView)findViewById(R.id.desc_date_text);
        priceText = (TextView)findViewById(R.id.desc_price_text);

        markText = (TextView)findViewById(R.id.desc_mark_text);
        modelText = (TextView)findViewById(R.id.desc_model_text);
        yearText = (TextView)findViewById(R.id.desc_year_text);
        gearText = (TextView)findViewById(R.id.desc_gear_text);
        oilText = (TextView)findViewById(R.id.desc_oil_text);
        conditionText = (TextView)findViewById(R.id.desc_condition_text);
        helmText = (TextView)findViewById(R.id.desc_helm_text);
        transmissionText = (TextView)findViewById(R.id.desc_kpp_text);
        colorText = (TextView)findViewById(R.id.desc_color_text);
        mileageText = (TextView)findViewById(R.id.desc_mileage_text);
        capacityText = (TextView)findViewById(R.id.desc_engine_text);
        carcaseText = (TextView)findViewById(R.id.desc_carcase_text);

        // Set Rating bar
        transportRating = (RatingBar) findViewById(R.id.transport_rating_bar);

        // Set Button Feedback
        feedbackButton = (Button)findViewById(R.id.transport_feedback);

        // Set Floating Action Buttons
        callFab = (FloatingActionButton)findViewById(R.id.transport_call_fab);
        favoriteFab = (FloatingActionButton)findViewById(R.id.transport_favorite_fab);

        // Скрываем кнопку "В избранное", если пользователь не авторизован
        if (MainActivity.token.equals("")) {
            favoriteFab.setVisibility(View.GONE);
        }

        // Скрываем кнопку "В избранное", если находимся в подраздении Избранное
        if (MyProfile.isFavorites == 1) {
            favoriteFab.setVisibility(View.GONE);
        }

        // Инициализация описания ок.объявления
        if (MainActivity.isMyTransport == 0) {
            // Must run before the adapter is created, because it adjusts NUM_ITEMS and sets
            // mainImage.
            initDescription(MainActivity.transportList);
        } else {
            initDescription(MyAdverts.myTransportList);
        }

        // ViewPager - просмотр изображений
        imageFragmentPagerAdapter = new ImageFragmentPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(R.id.transport_pager);
        viewPager.setAdapter(imageFragmentPagerAdapter);

        // Рейтинг
        r.getMark(in.getStringExtra("id"), transportRating);
        transportRating.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Making the bar indicator-only keeps the touch from changing the shown average.
                // The user's own mark comes from the dialog instead, and returning false leaves
                // the event unconsumed.
                transportRating.setIsIndicator(true);
                alertUserRating();
                return false;
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inComments = new Intent(getApplicationContext(), CommentsActivity.class);
                // Passes the same advert id so the comments screen loads this advert's feedback.
                inComments.putExtra("id", in.getStringExtra("id"));
                startActivity(inComments);
            }
        });

        favoriteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden when there is no token or when the screen was opened from
                // favorites, so this request runs only for a logged-in user outside favorites.
                r.setToFavorites(in.getStringExtra("id"), MainActivity.token, getApplicationContext());
            }
        });

        // Runtime permissions exist from Android 6.0. The request is made only while the
        // permission is missing and no rationale is due, which is the case before the first
        // request and after the user chose not to be asked again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0+: запрос разрешения на звонок во время выполнения
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
            }
        }

        callFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Предлагаем все заполненные номера по порядку
                choices = URL_Constant.filledNumbers(phoneText, phone2Text, phone3Text);
                // With no filled numbers, no dialog is shown and the click does nothing.
                if (choices.length > 0) {
                    alertSingleChoiceItems();
                }

            }
        });
    }

    /**
     * Builds the rating dialog in code: a centered LinearLayout holds a fresh five-star RatingBar,
     * and OK sends userMark with the user's token.
     */
    private void alertUserRating () {
        try {
            // Разметка диалога с RatingBar создаётся в коде
            final LinearLayout ratingLayout = new LinearLayout(this);
            ratingLayout.setPadding(10, 10, 10, 10);
            ratingBuilder = new AlertDialog.Builder(this);
            userRatingBar = new RatingBar(this);
            // A RatingBar's progress drawable is a LayerDrawable whose layer 1 is the secondary
            // progress and layer 2 the filled stars; both are tinted with the same color over the
            // star shapes.
            LayerDrawable stars = (LayerDrawable) userRatingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.parseColor("#F6D102"), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(Color.parseColor("#F6D102"), PorterDuff.Mode.SRC_ATOP);
            ratingLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            userRatingBar.setNumStars(5);
            ratingLayout.addView(userRatingBar);
            ratingBuilder.setView(ratingLayout);

            userRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    userMark = rating;
                }
            });

            // setCancelable(false) means only OK or Cancel can close the dialog; Cancel sends
            // nothing.
            ratingBuilder.setTitle("Поставьте оценку")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            r.addMark(in.getStringExtra("id"),
                                    userMark, MainActivity.token, getApplicationContext());
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();
        } catch (Exception e) {
        }
    }

    // Создаем AlertDialog для выбора номера телефона
    private void alertSingleChoiceItems() {
        // Lists the numbers in choices with the first one preselected, so getCheckedItemPosition
        // gives a valid index even if the user taps OK at once.
        try {
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Укажите номер")
                    .setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {}
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                            Intent callIntent =  new Intent(Intent.ACTION_CALL);
                            // Each number is given a leading plus, so "12345" becomes
                            // "tel:+12345".
                            callIntent.setData(Uri.parse("tel:+" + choices[selectedPosition]));
                            // Checked again at click time because the user may have refused the
                            // permission; ACTION_CALL without it throws a SecurityException, so
                            // the call is only started when granted and otherwise nothing happens.
                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) ==
                                    PackageManager.PERMISSION_GRANTED) {
                                startActivity(callIntent);
                            }
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Searches the list row by row for the row whose "advert_id" equals the intent's id and copies
     * its values into the views. A row must have an "image" value, because equals is called on it.
     * If no row matches, the views keep their layout defaults.
     */
    private void initDescription (ArrayList<HashMap<String, String>> arrList) {
        for (int i = 0; i < arrList.size(); i++) {
            if (in.getStringExtra("id").equals(arrList.get(i).get("advert_id"))) {

                // Устанавливаем значения в TextViews
                titleText.setText(arrList.get(i).get("advert_title"));
                descriptionText.setText(arrList.get(i).get("advert_description"));
                cityText.setText(arrList.get(i).get("city_name"));
                phoneText.setText(arrList.get(i).get("phone"));
                phone2Text.setText(arrList.get(i).get("phone2"));
                phone3Text.setText(arrList.get(i).get("phone3"));
                priceText.setText(arrList.get(i).get("price"));

                markText.setText(arrList.get(i).get("marka_name"));
                modelText.setText(arrList.get(i).get("model_name"));
                oilText.setText(arrList.get(i).get("oil_type_name"));
                conditionText.setText(arrList.get(i).get("status_type_name"));
                helmText.setText(arrList.get(i).get("rul_name"));
                transmissionText.setText(arrList.get(i).get("transmission_name"));
                colorText.setText(arrList.get(i).get("color_name"));
                mileageText.setText(arrList.get(i).get("probeg"));
                capacityText.setText(arrList.get(i).get("car_volume_name"));
                carcaseText.setText(arrList.get(i).get("car_body_name"));
                gearText.setText(arrList.get(i).get("gear_type_name"));
                yearText.setText(arrList.get(i).get("year"));

                // Проверка на количество изображений
                if (!arrList.get(i).get("image").equals("") && NUM_ITEMS != 0) {
                    NUM_ITEMS++;
                    mainImage = arrList.get(i).get("image");
                } else if (!arrList.get(i).get("image").equals("") && NUM_ITEMS == 0) {
                    NUM_ITEMS = 1;
                    mainImage = arrList.get(i).get("image");
                } else if (arrList.get(i).get("image").equals("") && NUM_ITEMS == 0) {
                    NUM_ITEMS = 1;
                }

                // Изменение формата даты
                try {
                    String dateString = arrList.get(i).get("created_at");

                    // Reads "created_at" in the server pattern and rewrites it as day, full month
                    // name and year in the device's default locale.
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


    /**
     * Класс FragmentPagerAdapter связывает Фрагменты с ViewPager'ом,
     * именно поэтому он содержит метод getItem(int position),
     * который возвращает соответствующий текущему значению position фрагмент
     */
    public static class ImageFragmentPagerAdapter extends FragmentPagerAdapter {


        /**
         * Fragments created by this adapter are kept by the FragmentManager, so getItem is called
         * only the first time a position is needed.
         */
        public ImageFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads the static count computed in onCreate; it is fixed at that value until the
            // data set is reported as changed.
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Creates a new page fragment that knows only its position; the image to show is
            // worked out from the static fields when its view is created.
            return SwipeFragment.newInstance(position);
        }
    }

    public static class SwipeFragment extends Fragment {

        /**
         * The position goes into the arguments bundle rather than a field so it survives when the
         * FragmentManager re-creates the fragment.
         */
        static SwipeFragment newInstance(int position) {
            SwipeFragment swipeFragment = new SwipeFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            swipeFragment.setArguments(bundle);
            return swipeFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View swipeView = inflater.inflate(R.layout.swipe_fragment, container, false);

            NetworkImageView imageView = (NetworkImageView)swipeView.findViewById(R.id.swipe_image_item);

            // The position stored by newInstance.
            int position = getArguments().getInt("position");
            String imageFileName = "";
            // Page 0 is the main image; page n is extra image n-1 of the group at itemX. Without a
            // main image, page n is extra image n; with no images at all, the no_photo background.
            if (!mainImage.equals("") && position == 0) {
                imageFileName = "http://photos.example/storage_photo/" + mainImage;
            } else if (!mainImage.equals("")) {
                imageFileName = "http://photos.example/storage_photo/" + MainActivity.imagesList.get(itemX).get(position - 1).get("image");
            } else if (isInclude == 1) {
                imageFileName = "http://photos.example/storage_photo/" + MainActivity.imagesList.get(itemX).get(position).get("image");
            } else {
                // With no images the page hides the image view and shows the no_photo background
                // instead.
                imageView.setVisibility(View.GONE);
                swipeView.setBackgroundResource(R.drawable.no_photo);
            }

            // Takes the shared image loader from the Volley singleton for this fragment's context.
            imageLoader = ImageVolleyRequest.getInstance(getContext()).getImageLoader();
            // The listener shows no_photo while loading and the alert icon if the request fails.
            imageLoader.get(imageFileName, ImageLoader.getImageListener(imageView,
                    R.drawable.no_photo, android.R.drawable.ic_dialog_alert));
            // Binds the view to this URL so the NetworkImageView loads it through the same loader
            // and can manage the request when the view is reused.
            imageView.setImageUrl(imageFileName, imageLoader);
            return swipeView;
        }
    }
}
