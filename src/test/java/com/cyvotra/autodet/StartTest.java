package com.cyvotra.autodet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;

/** J1 Start: launched signed out, the drawer header invites to sign in and Transport lists every transport advert. */
public class StartTest extends AppTestCase {

    @Test
    public void startShowsTransportAdverts() {
        MainActivity activity = launch();
        assertEquals("Нажмите, чтобы войти в профиль", MainActivity.txtWebsite.getText().toString());
        assertTrue(current(activity) instanceof Transport);
        assertEquals(3, MainActivity.markaList.size());

        ListView list = activity.findViewById(R.id.transport_list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            android.view.View row = row(list, i);
            System.out.println("Transport row " + i + ": " + text(row, R.id.name_item_text) + " | " + text(row, R.id.price_item_text)
                    + " | " + text(row, R.id.description_item_text) + " | " + text(row, R.id.date_item_text));
        }
        assertEquals("Новая, на гарантии.", text(row(list, 0), R.id.description_item_text));
        android.view.View first = row(list, 2);
        assertEquals("Toyota Camry 2018", text(first, R.id.name_item_text));
        assertEquals("9500000", text(first, R.id.price_item_text));
        String desc = text(first, R.id.description_item_text);
        assertEquals(40, desc.length());
        assertTrue(desc.endsWith("..."));
        assertEquals("01 марта 2024", text(first, R.id.date_item_text));
        assertEquals(0f, ((RatingBar) first.findViewById(R.id.common_rating_item)).getRating(), 0.001);
    }
}
