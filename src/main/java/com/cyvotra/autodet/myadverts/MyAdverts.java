/*
 * Shows three tabs (transport, services, spares) over a ViewPager and loads either the user's
 * favourites or the user's own adverts. onCreate first replaces every static list with a new empty
 * one and builds fresh adapters over them, so data from an earlier opening does not linger. It
 * then sets up the pager and tabs, and last starts the request chosen by MyProfile.isFavorites,
 * using the session token from MainActivity. The tab fragments reach the lists and adapters
 * through these static fields, while advertID and isChange carry the chosen advert to the view and
 * change actions.
 */
package com.cyvotra.autodet.myadverts;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.toolbox.ImageLoader;
import com.cyvotra.autodet.MainActivity;
import com.cyvotra.autodet.MyProfile;
import com.cyvotra.autodet.R;
import com.cyvotra.autodet.adapters.ListItem;
import com.cyvotra.autodet.adapters.ListItemAdapter;
import com.cyvotra.autodet.utils.Requests;
import com.cyvotra.autodet.utils.volley.ImageVolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's own adverts, or with MyProfile.isFavorites = 1 the favourites, in three tabs.
 */
public class MyAdverts extends AppCompatActivity {

    /**
     * Id of the advert last tapped in a tab; MyServices sets it and passes it to the delete
     * requests.
     */
    public static String advertID = "";
    /**
     * Set to 1 by the change action; MainActivity.onCreate then opens an add screen instead of the
     * transport list.
     */
    public static int isChange = 0;

    public static ArrayList<HashMap<String, String>> myTransportList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> myServicesList = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> mySparesList = new ArrayList<>();
    public static List<ListItem> myTransportListOfCategories = new ArrayList<>();
    public static List<ListItem> myServicesListOfCategories = new ArrayList<>();
    public static List<ListItem> mySparesListOfCategories = new ArrayList<>();
    public static ListItemAdapter myTransportAdapter;
    public static ListItemAdapter myServicesAdapter;
    public static ListItemAdapter mySparesAdapter;

    /**
     * Tab titles in pager order; their count also fixes the number of pages.
     */
    String[] titles = {"Авто", "Услуги", "Запчасти"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_adverts);
        getSupportActionBar().setTitle(MyProfile.isFavorites == 1 ? "Избранное" : "Мои объявления");

        // The fresh lists and adapters must exist before the pager creates the tab fragments,
        // because those fragments bind their ListViews to these adapters.
        myTransportList = new ArrayList<>();
        myServicesList = new ArrayList<>();
        mySparesList = new ArrayList<>();
        myTransportListOfCategories = new ArrayList<>();
        myServicesListOfCategories = new ArrayList<>();
        mySparesListOfCategories = new ArrayList<>();
        ImageLoader imageLoader = ImageVolleyRequest.getInstance(this).getImageLoader();
        myTransportAdapter = new ListItemAdapter(this, R.layout.list_item, myTransportListOfCategories, imageLoader);
        myServicesAdapter = new ListItemAdapter(this, R.layout.list_item, myServicesListOfCategories, imageLoader);
        mySparesAdapter = new ListItemAdapter(this, R.layout.list_item, mySparesListOfCategories, imageLoader);

        ViewPager viewPager = (ViewPager) findViewById(R.id.my_adverts_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 1) {
                    return new MyServices();
                } else if (position == 2) {
                    return new MySpares();
                }
                return new MyTransport();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // A limit of 2 keeps all three pages alive, so each tab's list stays bound while the user
        // swipes between tabs.
        viewPager.setOffscreenPageLimit(2);
        ((TabLayout) findViewById(R.id.my_adverts_tabs)).setupWithViewPager(viewPager);

        // With isFavorites at 1 the favourites are loaded, with any other value the user's own
        // adverts. Both requests use MainActivity.token, which is empty when signed out.
        if (MyProfile.isFavorites == 1) {
            new Requests().getFavorites(MainActivity.token);
        } else {
            new Requests().getMyAdverts(MainActivity.token);
        }
    }
}
