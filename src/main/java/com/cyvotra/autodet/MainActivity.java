/*
 * Hosts the app's one fragment frame and the drawer that switches it, and keeps in public static
 * fields the state other screens read and write: the session strings, the lookup lists, the advert
 * lists with their adapters, and flags such as advertTypeId and isFilter. onCreate builds the
 * adapters over those static lists, requests the filter parameters and retries a stored sign-in
 * when no token is held. It then wires the drawer header and menu, and opens either the Transport
 * list or, when MyAdverts.isChange is 1, the add screen for the advert type being changed. Every
 * screen switch goes through loadFragment, which also records the new tag in CURRENT_TAG.
 */
package com.cyvotra.autodet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.cyvotra.autodet.adapters.ListItem;
import com.cyvotra.autodet.adapters.ListItemAdapter;
import com.cyvotra.autodet.filters.ServicesFilter;
import com.cyvotra.autodet.filters.SparesFilter;
import com.cyvotra.autodet.filters.TransportFilter;
import com.cyvotra.autodet.myadverts.MyAdverts;
import com.cyvotra.autodet.utils.Requests;
import com.cyvotra.autodet.utils.volley.ImageVolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launcher: a drawer with the Transport, Services and Spares tabs and the profile, the
 * fragments in R.id.frame, and the state the screens share.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tag of the fragment last loaded by loadFragment; it starts as "transport" to match the
     * default first screen.
     */
    public static String CURRENT_TAG = "transport";

    /**
     * Advert type used by the change flow: 2 opens the services form, 3 the spares form, and any
     * other value the transport form. MyServices and MySpares set it from typeId().
     */
    public static int advertTypeId = 1;
    public static int afterFilter = 0;
    /**
     * Set to 0 by onCreate just before it opens an add screen in change mode.
     */
    public static int isFilter = 1;
    public static int isMyTransport = 0;
    public static int isMyServices = 0;
    public static int isMySpares = 0;

    /**
     * An empty token means signed out: openProfile then shows Login, and onCreate retries sign-in
     * only while the token is empty.
     */
    public static String token = "";
    public static String login = "";
    public static String password = "";
    public static String fio = "";
    /**
     * onCreate puts this text into the header's e-mail view; the default value prompts the user to
     * tap for the profile.
     */
    public static String emailStr = "Нажмите, чтобы войти в профиль";
    public static String profileImageUrl = "";
    public static String urlProfileImg = "";

    /**
     * Assigned in onCreate and null until this activity has been created once.
     */
    public static SharedPreferences settings;

    /**
     * Kept static so that code outside this activity can reach the header views once onCreate has
     * assigned them.
     */
    public static TextView txtName, txtEmail;
    public static ImageView imgProfile;

    /**
     * Lookup lists for the filter and add screens, each row a map of string keys to string values.
     */
    public static ArrayList<HashMap<String, String>> markaList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> modelList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> volumeList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> oilList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> gearList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> transmissionList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> colorList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> cityList = new ArrayList<>();
    public static String[] cityArr;
    public static ArrayList<HashMap<String, String>> countriesList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> carBodyList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> carTypeList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> categoryList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> advertClassList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> helmList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> statusTypeList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> serviceList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> autoPartList = new ArrayList<>();

    public static ArrayList<HashMap<String, String>> profileList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> commentsList = new ArrayList<>();

    public static ArrayList<HashMap<String, String>> transportList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> servicesList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> sparesList = new ArrayList<>();
    public static ArrayList<ArrayList<HashMap<String, String>>> imagesList = new ArrayList<>();
    public static ArrayList<ArrayList<HashMap<String, String>>> servicesImagesList = new ArrayList<>();
    public static ArrayList<ArrayList<HashMap<String, String>>> sparesImagesList = new ArrayList<>();

    /**
     * The item lists that onCreate hands to the three tab adapters.
     */
    public static List<ListItem> transportListOfCategories = new ArrayList<>();
    public static List<ListItem> servicesListOfCategories = new ArrayList<>();
    public static List<ListItem> sparesListOfCategories = new ArrayList<>();
    public static ListItemAdapter transportListItemAdapter;
    public static ListItemAdapter servicesListItemAdapter;
    public static ListItemAdapter sparesListItemAdapter;

    DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Private preferences file; the stored login and password are read from it a few steps
        // below.
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // All three list adapters share one image loader taken from the ImageVolleyRequest
        // singleton.
        ImageLoader imageLoader = ImageVolleyRequest.getInstance(this).getImageLoader();
        transportListItemAdapter = new ListItemAdapter(this, R.layout.list_item, transportListOfCategories, imageLoader);
        servicesListItemAdapter = new ListItemAdapter(this, R.layout.list_item, servicesListOfCategories, imageLoader);
        sparesListItemAdapter = new ListItemAdapter(this, R.layout.list_item, sparesListOfCategories, imageLoader);
        // SimpleAdapter maps each row's service_name, service_id and my_id keys, in that order,
        // onto the three views of category_item. Spares gets the same layout with the auto_part
        // keys.
        Services.servicesAdapter = new SimpleAdapter(this, serviceList, R.layout.category_item,
                new String[]{"service_name", "service_id", "my_id"},
                new int[]{R.id.category_item_name, R.id.category_item_id, R.id.category_item_my_id});
        Spares.sparesAdapter = new SimpleAdapter(this, autoPartList, R.layout.category_item,
                new String[]{"auto_part_name", "auto_part_id", "my_id"},
                new int[]{R.id.category_item_name, R.id.category_item_id, R.id.category_item_my_id});

        // Filter parameters are requested on every creation of this activity, including a return
        // from the change flow.
        Requests requests = new Requests();
        requests.getFilterParameters();

        login = settings.getString("login", "");
        password = settings.getString("password", "");
        // Sign-in is retried only when no token is held and both stored credentials are non-empty,
        // so an activity re-created with a live token sends no request.
        if (token.equals("") && !login.equals("") && !password.equals("")) {
            requests.signIn(login, password, this);
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.open_drawer, R.string.close_drawer);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Header index 0 is the navigation view's first header, which holds the name, e-mail and
        // avatar views.
        View header = navigationView.getHeaderView(0);
        txtName = (TextView) header.findViewById(R.id.header_name);
        txtEmail = (TextView) header.findViewById(R.id.header_email);
        imgProfile = (ImageView) header.findViewById(R.id.header_avatar);
        txtName.setText(fio);
        txtEmail.setText(emailStr);
        // Tapping the header does the same as the profile menu item.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.nav_transport) {
                    loadFragment(new Transport(), "transport");
                } else if (id == R.id.nav_services) {
                    loadFragment(new Services(), "services");
                } else if (id == R.id.nav_spares) {
                    loadFragment(new Spares(), "spares");
                } else if (id == R.id.nav_profile) {
                    openProfile();
                }
                // Returning true for every item, including ids not matched above, marks the tapped
                // item as selected in the drawer.
                return true;
            }
        });

        // "Изменить" in my adverts comes back here: the add screen of that type opens prefilled
        if (MyAdverts.isChange == 1) {
            isFilter = 0;
            // Type 2 opens the services form, type 3 the spares form, and anything else the
            // transport form; all three are loaded under the tag "ADD".
            if (advertTypeId == 2) {
                loadFragment(new ServicesFilter(), "ADD");
            } else if (advertTypeId == 3) {
                loadFragment(new SparesFilter(), "ADD");
            } else {
                loadFragment(new TransportFilter(), "ADD");
            }
        } else {
            loadFragment(new Transport(), "transport");
        }
    }

    /**
     * A signed-out user (empty token) gets Login under the tag "login"; otherwise MyProfile is
     * shown under "profile".
     */
    private void openProfile() {
        if (token.equals("")) {
            loadFragment(new Login(), "login");
        } else {
            loadFragment(new MyProfile(), "profile");
        }
    }

    /**
     * Records the tag first, then replaces whatever is in R.id.frame with a fade and closes the
     * drawer, so a menu pick both switches the screen and dismisses the drawer.
     */
    private void loadFragment(Fragment fragment, String tag) {
        CURRENT_TAG = tag;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.frame, fragment, tag);
        // commitAllowingStateLoss lets the switch go through even after the activity's state has
        // been saved, at the cost of losing the transaction if the activity is later restored from
        // that state.
        fragmentTransaction.commitAllowingStateLoss();
        // This needs drawer to be set; onCreate assigns it before its first loadFragment call.
        drawer.closeDrawer(GravityCompat.START);
    }
}
