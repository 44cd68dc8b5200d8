/*
 * Lists one advert type inside MyAdverts and, on a tap, offers view, change or delete in a dialog;
 * when favourites are shown, only view or delete. Eight small package-private hooks supply
 * everything type-specific: the type number, the layout and list ids, the description screen, the
 * two lists, the adapter and the flag to set. A subclass such as MySpares overrides only those
 * hooks and inherits the click and dialog flow. The click handler stores the tapped row's id and
 * position in fields, and the dialog's OK button reads them later.
 */
package com.cyvotra.autodet.myadverts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.cyvotra.autodet.adapters.ListItem;
import com.cyvotra.autodet.adapters.ListItemAdapter;
import com.cyvotra.autodet.descriptions.ServicesDescription;
import com.cyvotra.autodet.utils.Requests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The services tab of MyAdverts, as MyTransport is for transport; MySpares reuses it for spares.
 */
public class MyServices extends Fragment {

    ListView listView;
    /**
     * Intent for the tapped advert's description screen; it is built on every click but started
     * only if "Посмотреть" is chosen.
     */
    Intent in;
    /**
     * Position of the tapped row; after a delete, the same index is removed from both lists.
     */
    int itemX = 0;
    Requests r = new Requests();

    /**
     * Given to MainActivity.advertTypeId for a change: 2 here, 3 in MySpares.
     */
    int typeId() {
        return 2;
    }

    int layout() {
        return R.layout.my_services;
    }

    int listId() {
        return R.id.my_services_list;
    }

    Class<?> description() {
        return ServicesDescription.class;
    }

    ArrayList<HashMap<String, String>> list() {
        return MyAdverts.myServicesList;
    }

    List<ListItem> listOfCategories() {
        return MyAdverts.myServicesListOfCategories;
    }

    ListItemAdapter adapter() {
        return MyAdverts.myServicesAdapter;
    }

    void setMy() {
        MainActivity.isMyServices = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layout(), container, false);
        listView = (ListView) v.findViewById(listId());
        listView.setAdapter(adapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The advert id is read from the row's id_item_text view, not from the list data.
                TextView textView = (TextView) view.findViewById(R.id.id_item_text);
                in = new Intent(getActivity(), description());
                in.putExtra("id", textView.getText().toString());
                MyAdverts.advertID = textView.getText().toString();
                itemX = position;
                // With isFavorites at 0 the dialog offers view, change and delete; otherwise it
                // offers only view and delete.
                alertChoiceItems(MyProfile.isFavorites == 0
                        ? new String[]{"Посмотреть", "Изменить", "Удалить"} : new String[]{"Посмотреть", "Удалить"});
            }
        });
        return v;
    }

    void alertChoiceItems(final String[] choices) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Укажите действие")
                .setSingleChoiceItems(choices, 0, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Item 0 is pre-checked, so OK without a new pick means the first choice.
                        // The choice is matched by its text rather than its position, which lets
                        // the same code handle both the two-item and the three-item arrays.
                        String choice = choices[((AlertDialog) dialog).getListView().getCheckedItemPosition()];
                        if (choice.equals("Посмотреть")) {
                            setMy();
                            startActivity(in);
                        } else if (choice.equals("Изменить")) {
                            // isChange and advertTypeId must be set before MainActivity starts,
                            // because its onCreate reads them to open the prefilled add screen.
                            MyAdverts.isChange = 1;
                            MainActivity.advertTypeId = typeId();
                            startActivity(new Intent(getActivity(), MainActivity.class));
                        } else {
                            // isFavorites picks which delete request runs; the row is removed
                            // locally right after the call.
                            if (MyProfile.isFavorites == 0) {
                                r.deleteFromMyAdverts(MyAdverts.advertID, MainActivity.token, getActivity());
                            } else {
                                r.deleteFromFavorites(MyAdverts.advertID, MainActivity.token, getActivity());
                            }
                            // Both lists are indexed alike, so removing itemX from each keeps them
                            // aligned; the ListView only redraws after notifyDataSetChanged.
                            listOfCategories().remove(itemX);
                            list().remove(itemX);
                            adapter().notifyDataSetChanged();
                        }
                    }
                })
                .setCancelable(false)
                .setNegativeButton("Отмена", null)
                .show();
    }
}
