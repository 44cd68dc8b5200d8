/*
 * Shows the user's transport adverts from the shared MyAdverts adapter and, on a tap, opens an
 * action dialog for that row. The click handler stores the row's id text in an intent and in
 * MyAdverts.advertID, and its position in itemX. The dialog's OK handler then reads these to view
 * the advert, open MainActivity for editing, or delete it. MyProfile.isFavorites picks between the
 * three-action dialog and a two-action one for favorites. Deleting sends a request through
 * Requests, then removes the same index from two shared lists before refreshing the adapter.
 */
package com.cyvotra.autodet.myadverts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotra.autodet.MainActivity;
import com.cyvotra.autodet.MyProfile;
import com.cyvotra.autodet.R;
import com.cyvotra.autodet.descriptions.TransportDescription;
import com.cyvotra.autodet.utils.Requests;

public class MyTransport extends Fragment {

    AlertDialog.Builder builder;
    /**
     * Checked index read from the dialog's list when OK is pressed; 0, 1 and 2 pick the branches
     * of the OK handler.
     */
    int selectedPosition;
    ListView myTransportListView;
    /**
     * Built on each row click and reused by the view option, so a dialog is only meaningful after
     * a click has filled it.
     */
    Intent in;

    String[] choices = new String[] {"Посмотреть", "Изменить", "Удалить"};

    Requests r = new Requests();

    /**
     * Position of the last tapped row, used as the removal index in both shared lists.
     */
    int itemX = 0;





    /**
     * A public no-argument constructor lets the framework re-create the fragment.
     */
    public MyTransport() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.my_transport, container, false);
        myTransportListView = (ListView)v.findViewById(R.id.my_transport_list);
        // The adapter is a static field of MyAdverts, so the notifyDataSetChanged calls in the
        // dialogs refresh this list.
        myTransportListView.setAdapter(MyAdverts.myTransportAdapter);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered here, after onCreateView has assigned myTransportListView.
        myTransportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The advert id is taken from the row's text view, not from the id argument.
                TextView textView = (TextView) view.findViewById(R.id.id_item_text);

                in = new Intent(getActivity(), TransportDescription.class);
                in.putExtra("id", textView.getText().toString());

                MyAdverts.advertID = textView.getText().toString();

                itemX = position;

                // Only 0 gives the full dialog; any other value gives the favorites dialog.
                if (MyProfile.isFavorites == 0){
                    alertSingleChoiceItems();
                }
                else {
                    favoritesChoiceItems();
                }
            }
        });

    }

    public void alertSingleChoiceItems() {
        try {
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Укажите тип")
                    .setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ListView lw = ((AlertDialog) dialog).getListView();
                            selectedPosition = lw.getCheckedItemPosition();

                            if (selectedPosition == 0) {

                                MainActivity.isMyTransport = 1;
                                startActivity(in);
                            }

                            else if (selectedPosition == 1){

                                MyAdverts.isChange = 1;
                                MainActivity.advertTypeId = 1;

                                Intent i = new Intent(getActivity(), MainActivity.class);
                                startActivity(i);
                            }

                            else if (selectedPosition == 2) {

                                // The rows are removed locally right after this call, without
                                // reading any result from it.
                                r.deleteFromMyAdverts(MyAdverts.advertID, MainActivity.token, getActivity());

                                // The same index leaves both lists, so entries at matching
                                // positions stay paired.
                                MyAdverts.myTransportListOfCategories.remove(itemX);
                                MyAdverts.myTransportList.remove(itemX);


                                MyAdverts.myTransportAdapter.notifyDataSetChanged();
                            }

                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton("Отмена",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
            builder.show();
        } catch (Exception e){}
    }

    public void favoritesChoiceItems() {
        try {

            // Replaces the field with two entries, so in this dialog 0 views the advert and 1
            // removes it from favorites.
            choices = new String[] {"Посмотреть", "Удалить"};

            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Укажите действие")
                    .setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ListView lw = ((AlertDialog) dialog).getListView();
                            selectedPosition = lw.getCheckedItemPosition();

                            if (selectedPosition == 0) {

                                MainActivity.isMyTransport = 1;
                                startActivity(in);
                            }


                            else if (selectedPosition == 1) {

                                // Removes the advert from favorites on the server, then drops the
                                // row locally as the other dialog does.
                                r.deleteFromFavorites(MyAdverts.advertID, MainActivity.token, getActivity());

                                MyAdverts.myTransportListOfCategories.remove(itemX);
                                MyAdverts.myTransportList.remove(itemX);


                                MyAdverts.myTransportAdapter.notifyDataSetChanged();
                            }

                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton("Отмена",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
            builder.show();
        } catch (Exception e){}
    }

}
