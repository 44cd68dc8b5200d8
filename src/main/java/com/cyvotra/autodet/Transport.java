/*
 * Shows the transport adverts (advert type 1) directly, without a category step: on a fresh open
 * it builds a request holding only the advert type and hands it to TransportFilter.findFilter with
 * MainActivity's transport list, adapter and categories. When the filter screen has already
 * produced results, it only hides the spinner and clears MainActivity.afterFilter. Tapping an
 * advert opens TransportDescription with the row's id, and the filter button replaces the frame
 * with a TransportFilter. Views are bound in onCreateView, and the listeners are attached in
 * onActivityCreated, which runs after it.
 */
package com.cyvotra.autodet;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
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

import com.cyvotra.autodet.descriptions.TransportDescription;
import com.cyvotra.autodet.filters.TransportFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class Transport extends Fragment {
    /**
     * Unlike the other view fields this one is per instance, not static.
     */
    ListView transportListView;
    /**
     * Built with the fragment, so it already exists when onActivityCreated starts the first
     * request.
     */
    TransportFilter transportFilter = new TransportFilter();
    public static Button filterButton;
    public static LinearLayout transportFilterLayout;
    public static ProgressBar transportPb;
    public static SimpleAdapter transportAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transport,container,false);
        try {
            transportListView  = (ListView) view.findViewById(R.id.transport_list);
            transportFilterLayout = (LinearLayout) view.findViewById(R.id.transport_filter_layout);
            filterButton = (Button) view.findViewById(R.id.transport_filter_button);
            transportPb = (ProgressBar) view.findViewById(R.id.transport_pb);
            // The list shares MainActivity's transport adapter, so any results the filter writes
            // there show in it.
            transportListView.setAdapter(MainActivity.transportListItemAdapter);
        }catch (Exception e){

        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("oncreate","oncreate");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Written to the shared static before the request is built, so the request carries
        // advert_type_id 1.
        MainActivity.advertTypeId = 1;
            if(MainActivity.afterFilter == 0) {
                // A fresh open clears cached images and sends {"advert_type_id":1}, with no token
                // or category key.
                MainActivity.imagesList.clear();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("advert_type_id",MainActivity.advertTypeId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                transportFilter.findFilter(jsonObject.toString(),MainActivity.transportList,MainActivity.transportListItemAdapter,MainActivity.transportListOfCategories,1,getActivity());
            }
        else if(MainActivity.afterFilter == 1){
                // After a filter the results are already in the shared adapter, so only the
                // spinner is hidden; the reset to 0 makes the next open reload.
                transportPb.setVisibility(View.GONE);
                MainActivity.afterFilter = 0;
            }

        transportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The advert id comes from a text view inside the row, not from position or id.
                TextView textView = (TextView) view.findViewById(R.id.id_item_text);
                Intent in = new Intent(getActivity(), TransportDescription.class);
                in.putExtra("id",textView.getText().toString());
                MainActivity.isMyTransport = 0;
                MyProfile.isFavorites = 0;
                startActivity(in);
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the shared isFilter flag, then swaps the frame for a new TransportFilter;
                // commitAllowingStateLoss does not throw if the activity state is already saved.
                MainActivity.isFilter = 1;
                Fragment fragment = new TransportFilter();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, fragment, "FILTER");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }
}
