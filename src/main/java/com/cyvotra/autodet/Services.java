/*
 * Shows the services section (advert type 2) as a category list that turns into a list of adverts
 * once a category is picked. onCreateView binds the views into static fields, and
 * onActivityCreated, which runs after it, then loads categories or shows results the filter screen
 * already produced. A category click builds a JSON request for ServicesFilter.findFilter. An
 * advert click opens ServicesDescription, and the filter button swaps in a ServicesFilter. All
 * shared state lives in static fields of MainActivity and of this class.
 */
package com.cyvotra.autodet;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cyvotra.autodet.descriptions.ServicesDescription;
import com.cyvotra.autodet.filters.ServicesFilter;
import com.cyvotra.autodet.utils.Requests;

import org.json.JSONException;
import org.json.JSONObject;

public class Services extends Fragment {

    ServicesFilter servicesFilter;
    /**
     * Static, so each field points at the views of the most recently created instance; a later
     * onCreateView overwrites them.
     */
    public static ListView servicesListView;
    public static SimpleAdapter servicesAdapter;
    public static ListView servicesCategoryListView;
    public static Button servicesFilterButton;
    public static LinearLayout servicesFilterLayout;
    public static ProgressBar servicesPb;
    /**
     * Request body for category clicks. It is reused across clicks, and put replaces the token and
     * advert_type_id values each time.
     */
    JSONObject jsonObject = new JSONObject();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.services,null);
        try {
            servicesListView  = (ListView) view.findViewById(R.id.services_list);
            servicesFilterLayout = (LinearLayout) view.findViewById(R.id.services_filter_layout);
            servicesCategoryListView = (ListView) view.findViewById(R.id.services_category_list);
            servicesFilterButton = (Button) view.findViewById(R.id.services_filter_button);
            servicesPb = (ProgressBar) view.findViewById(R.id.services_pb);
            // Both lists take whatever adapters the static fields hold at this moment; the result
            // list shares MainActivity's adapter.
            servicesCategoryListView.setAdapter(servicesAdapter);
            servicesListView.setAdapter(MainActivity.servicesListItemAdapter) ;
        }catch (Exception e){

        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shared advert type; the category click reads it at click time, not at creation.
        MainActivity.advertTypeId = 2;
        Requests requests = new Requests();
        servicesFilter = new ServicesFilter();
        // 0 is a fresh open: hide the filter bar and results, clear cached images, request
        // categories. 1 means the filter screen has already filled the results: hide categories
        // and the spinner, then reset to 0 so the next open reloads categories.
        if(MainActivity.afterFilter == 0){
            servicesFilterLayout.setVisibility(View.GONE);
            servicesListView.setVisibility(View.GONE);
            MainActivity.servicesImagesList.clear();
            requests.getServicesCategory(getActivity());
        }
        else if(MainActivity.afterFilter == 1){
            servicesCategoryListView.setVisibility(View.GONE);
            servicesPb.setVisibility(View.GONE);
            MainActivity.afterFilter = 0;
        }

        servicesFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.isFilter = 1;
                Fragment fragment = new ServicesFilter();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, fragment, "FILTER");
                // Commits even after the activity has saved its state; the transaction may then be
                // lost on restore instead of throwing.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        servicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The advert id is read from a text view inside the row, not taken from position
                // or id.
                TextView textView = (TextView) view.findViewById(R.id.id_item_text);
                Intent in = new Intent(getActivity(), ServicesDescription.class);
                in.putExtra("id",textView.getText().toString());
                MainActivity.isMyServices = 0;
                MyProfile.isFavorites = 0;
                startActivity(in);
            }
        });

        servicesCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                servicesCategoryListView.setVisibility(View.GONE);
                servicesListView.setVisibility(View.VISIBLE);
                // One text view holds the JSON key and the other its value: a row with key text
                // "k" and value text "7" adds "k":"7" beside token and advert_type_id 2.
                TextView fieldNameText = (TextView) view.findViewById(R.id.category_item_my_id);
                TextView fieldValueText = (TextView) view.findViewById(R.id.category_item_id);
                // Both lists are emptied before the request so that new results replace the old
                // ones.
                MainActivity.servicesList.clear();
                MainActivity.servicesListOfCategories.clear();
                try {
                    jsonObject.put("token",MainActivity.token);
                    jsonObject.put("advert_type_id",MainActivity.advertTypeId);
                    jsonObject.put(fieldNameText.getText().toString(),fieldValueText.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                servicesFilter.findFilter(jsonObject.toString(),1);
                MainActivity.isMyServices = 0;
            }
        });

    }
}
