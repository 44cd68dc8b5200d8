/*
 * Reuses the whole MyServices tab for spares by overriding every hook: type 3, the my_spares
 * layout and list id, SparesDescription, and the MyAdverts spares lists and adapter.
 */
package com.cyvotra.autodet.myadverts;

import com.cyvotra.autodet.MainActivity;
import com.cyvotra.autodet.R;
import com.cyvotra.autodet.adapters.ListItem;
import com.cyvotra.autodet.adapters.ListItemAdapter;
import com.cyvotra.autodet.descriptions.SparesDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The spares tab of MyAdverts.
 */
public class MySpares extends MyServices {

    /**
     * Passed on as advertTypeId, so MainActivity opens SparesFilter when a spare is changed.
     */
    @Override
    int typeId() {
        return 3;
    }

    @Override
    int layout() {
        return R.layout.my_spares;
    }

    @Override
    int listId() {
        return R.id.my_spares_list;
    }

    @Override
    Class<?> description() {
        return SparesDescription.class;
    }

    @Override
    ArrayList<HashMap<String, String>> list() {
        return MyAdverts.mySparesList;
    }

    @Override
    List<ListItem> listOfCategories() {
        return MyAdverts.mySparesListOfCategories;
    }

    @Override
    ListItemAdapter adapter() {
        return MyAdverts.mySparesAdapter;
    }

    /**
     * Viewing a spare sets MainActivity.isMySpares to 1 instead of isMyServices.
     */
    @Override
    void setMy() {
        MainActivity.isMySpares = 1;
    }
}
