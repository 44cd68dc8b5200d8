/*
 * Shows the spare parts section (advert type 3): it starts with a category list and switches to
 * the matching adverts when a category is tapped. Views are stored in static fields during
 * onCreateView, and onActivityCreated uses them to choose between loading categories and keeping
 * results left by the filter screen. A tapped category becomes a JSON request that
 * SparesFilter.findFilter receives together with MainActivity's spares lists and adapter. A tapped
 * advert opens SparesDescription, and the filter button replaces the frame with a SparesFilter.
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

import com.cyvotra.autodet.descriptions.SparesDescription;
import com.cyvotra.autodet.filters.SparesFilter;
import com.cyvotra.autodet.utils.Requests;

import org.json.JSONException;
import org.json.JSONObject;

public class Spares extends Fragment {
    /**
     * Created fresh in each onActivityCreated; only the category click handler uses it.
     */
    SparesFilter sparesFilter;
    public static ListView sparesListView;
    public static SimpleAdapter sparesAdapter;
    public static ListView sparesCategoryListView;
    public static Button sparesFilterButton;
    public static LinearLayout sparesFilterLayout;
    public static ProgressBar sparesPb;
    /**
     * Reused for every category click, so keys from earlier clicks stay unless the same key is put
     * again.
     */
    JSONObject jsonObject = new JSONObject();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container for its layout params but not attached, since the
        // fragment manager attaches the view itself.
        View view = inflater.inflate(R.layout.spares, container,false);
        try {
            sparesListView = (ListView) view.findViewById(R.id.spares_list);
            sparesFilterLayout = (LinearLayout) view.findViewById(R.id.spares_filter_layout);
            sparesCategoryListView = (ListView) view.findViewById(R.id.spares_category_list);
            sparesFilterButton = (Button) view.findViewById(R.id.spares_filter_button);
            sparesPb  = (ProgressBar) view.findViewById(R.id.spares_pb);
            sparesCategoryListView.setAdapter(sparesAdapter);
            // The advert list shows MainActivity's shared adapter, so whatever fills
            // MainActivity.sparesList appears here.
            sparesListView.setAdapter(MainActivity.sparesListItemAdapter);
        }catch (Exception e){

        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity.advertTypeId = 3;
        Requests requests = new Requests();
        sparesFilter = new SparesFilter();
        // afterFilter 0 hides results and the filter bar and asks Requests for categories.
        // afterFilter 1 keeps the filtered results, hides categories and the spinner, and resets
        // the flag to 0.
        if(MainActivity.afterFilter == 0){
            sparesFilterLayout.setVisibility(View.GONE);
            sparesListView.setVisibility(View.GONE);
            MainActivity.sparesImagesList.clear();
            requests.getSparesCategory(getActivity());
        }else if(MainActivity.afterFilter == 1){
            sparesPb.setVisibility(View.GONE);
            sparesCategoryListView.setVisibility(View.GONE);
            MainActivity.afterFilter = 0;
        }
        sparesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.id_item_text);
                Intent in = new Intent(getActivity(), SparesDescription.class);
                // Passes the id text from the row's hidden field as the "id" extra; both ownership
                // flags are cleared before the activity starts.
                in.putExtra("id",textView.getText().toString());
                MainActivity.isMySpares = 0;
                MyProfile.isFavorites = 0;
                startActivity(in);
            }
        });

        sparesFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.isFilter = 1;
                Fragment fragment = new SparesFilter();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, fragment, "FILTER");
                // Tagged "FILTER" so the fragment manager can find the filter fragment by tag.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        sparesCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sparesCategoryListView.setVisibility(View.GONE);
                sparesListView.setVisibility(View.VISIBLE);
                // The tapped row supplies the request key from one text view and its value from
                // another, so each category row decides which field it filters on.
                TextView fieldNameText = (TextView) view.findViewById(R.id.category_item_my_id);
                TextView fieldValueText = (TextView) view.findViewById(R.id.category_item_id);
                MainActivity.sparesList.clear();
                MainActivity.sparesListOfCategories.clear();

                try {
                    jsonObject.put("token",MainActivity.token);
                    jsonObject.put("advert_type_id",MainActivity.advertTypeId);
                    jsonObject.put(fieldNameText.getText().toString(),fieldValueText.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Unlike the services screen, the spares lists and adapter are passed in
                // explicitly, with 1 as the final argument.
                sparesFilter.findFilter(jsonObject.toString(),MainActivity.sparesList,MainActivity.sparesListItemAdapter,MainActivity.sparesListOfCategories,1);
                MainActivity.isMySpares = 0;
            }
        });

    }
}
