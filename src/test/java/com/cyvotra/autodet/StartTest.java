package com.cyvotra.autodet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Start: launched signed out, the drawer header invites to sign in and Transport lists every transport advert. */
public class StartTest extends AppTestCase {

    @Test
    public void startShowsTransportAdverts() {
        MainActivity activity = launch();
        assertEquals("Нажмите, чтобы войти в профиль", MainActivity.txtEmail.getText().toString());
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

    @Test
    public void startAsksForTheFilterListsAgainOnlyAfterAPause() throws Exception {
        // the server can't be reached: each connection is closed unanswered
        try (ServerSocket down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AtomicInteger asked = new AtomicInteger();
            Thread accepting = new Thread(() -> {
                while (true) {
                    try (Socket socket = down.accept()) {
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        if (line != null && line.contains("/api/get-main-param-list")) {
                            asked.incrementAndGet();
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accepting.setDaemon(true);
            accepting.start();
            System.setProperty("http.proxyPort", String.valueOf(down.getLocalPort()));
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> asked.get() > 0);
            settle();
            int first = asked.get();
            settle();
            assertEquals(first, asked.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            waitFor(() -> asked.get() > first);
        }
    }
}
