/*
 * Base for the app's Robolectric tests. Before each test it starts the local HTTP server with port
 * 0, routes the JVM's HTTP traffic to the port the server reports through the proxy properties,
 * sets the Russian locale and resets static state; after each test it stops the server. The UI
 * helpers (navigate, row, clickRow, choose, pick, type) act on views and dialogs directly. waitFor
 * and settle pump the main looper, where Volley and the image loaders deliver their results. ask
 * and upload talk to the server over HttpURLConnection to seed or read its data.
 */
package com.cyvotra.autodet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.cyvotra.autodet.myadverts.MyAdverts;
import com.cyvotra.autodet.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in backend from stubs/ for each test, points the app at it through the JVM's
 * proxy setting, and resets the app's static state, which lives on across tests in one JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StandInServer server;

    @Before
    public void startBackend() throws Exception {
        server = StandInServer.start(0);
        // With http.proxyHost and http.proxyPort set, every plain HTTP request made through the
        // JVM's HTTP stack goes to the local server, whatever host it names. Clearing
        // nonProxyHosts removes any exclusions that would bypass it.
        Locale.setDefault(new Locale("ru"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.clearProperty("http.nonProxyHosts");
        // Static fields outlive each test in the shared JVM, so lists are emptied and views
        // dropped before MainActivity is built again.
        resetStatics(MainActivity.class);
        resetStatics(MyAdverts.class);
        resetStatics(Services.class);
        resetStatics(Spares.class);
        // Strings and flags are neither collections nor views, so they are set back by hand. The
        // header text matches what the sign-out test expects to see.
        MainActivity.token = "";
        MainActivity.login = "";
        MainActivity.password = "";
        MainActivity.fio = "";
        MainActivity.profileImageUrl = "";
        MainActivity.emailStr = "Нажмите, чтобы войти в профиль";
        MainActivity.advertTypeId = 1;
        MainActivity.isFilter = 1;
        MainActivity.afterFilter = 0;
        MainActivity.isMyTransport = MainActivity.isMyServices = MainActivity.isMySpares = 0;
        MyAdverts.isChange = 0;
        MyAdverts.advertID = "";
        MyProfile.isFavorites = 0;
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Empties the static lists and drops the static views, as a fresh start of the app has them. */
    private static void resetStatics(Class<?> type) throws IllegalAccessException {
        // getFields returns only public fields, inherited ones included, so private statics are
        // left as they are.
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && Collection.class.isAssignableFrom(field.getType())) {
                ((Collection<?>) field.get(null)).clear();
            } else if (Modifier.isStatic(field.getModifiers()) && View.class.isAssignableFrom(field.getType())) {
                field.set(null, null);
            }
        }
    }

    /** Runs the main looper until the condition holds, as Volley, Picasso and Glide deliver there. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds. Each round idles the main looper for 10 ms of simulated time
        // and sleeps 10 ms of real time, so background threads can post their results.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending requests finish when nothing visible tells that they have. */
    protected static void settle() {
        // Spends 0.8 s of real time inside waitFor's loop, so the looper keeps running the whole
        // time.
        long end = System.nanoTime() + 800_000_000L;
        waitFor(() -> System.nanoTime() > end);
    }

    protected static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String value) {
        ((android.widget.TextView) root.findViewById(id)).setText(value);
    }

    /** Opens the drop-down of a picker once it offers the name, and picks that row. */
    protected static void pick(View root, int id, String name) {
        AutoCompleteTextView picker = root.findViewById(id);
        // A one-element array lets the lambda hand the found index out.
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; i < picker.getAdapter().getCount(); i++) {
                // Adapter items are maps; a row matches if any of its values equals the name.
                if (((Map<?, ?>) picker.getAdapter().getItem(i)).containsValue(name)) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The drop-down must be showing for the latest popup's list to hold the rows that get
        // clicked.
        picker.showDropDown();
        clickRow(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), row[0]);
    }

    protected MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A launch counts as complete only once the city and status lists have loaded from the
        // server, which every test then takes for granted.
        waitFor(() -> MainActivity.cityList.size() > 0 && MainActivity.statusTypeList.size() > 0);
        return activity;
    }

    protected static Fragment current(MainActivity activity) {
        // Executing pending transactions first makes a fragment that was just committed visible to
        // findFragmentById.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    protected static void navigate(MainActivity activity, int itemId) {
        android.support.design.widget.NavigationView nav = activity.findViewById(R.id.nav_view);
        // Runs the menu item's action directly, as a tap in the drawer would.
        nav.getMenu().performIdentifierAction(itemId, 0);
        current(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows a list shows, once laid out. */
    protected static View row(ListView list, int position) {
        waitFor(() -> {
            // The list is measured and laid out at a fixed 1080 by 4000 on each round, because
            // child rows exist only after layout. A position beyond what 4000 pixels can hold
            // never appears, and the wait times out.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return list.getChildCount() > position;
        });
        return list.getChildAt(position);
    }

    protected static void clickRow(ListView list, int position) {
        View row = row(list, position);
        // Calls the list's item-click listener with the row view, its position and its adapter id.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the latest single-choice dialog and presses OK. */
    protected static void choose(int position) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Marks the item as the dialog list's checked position before OK is pressed.
        dialog.getListView().setItemChecked(position, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted() {
        // Reads starts queued on the application, which also holds those started by activities
        // other than the one at hand.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Asks the stand-in directly, to read what it holds. */
    protected JSONObject ask(String path, JSONObject body) throws Exception {
        // The body is the JSON text in UTF-8, and the reply is parsed as a JSON object.
        return send(path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected String sellerToken() throws Exception {
        return ask("/api/login", new JSONObject().put("email", "seller@example.com").put("password", "secret1"))
                .getJSONObject("result").getString("token");
    }

    /** Uploads one small picture as the named part, as the app's multipart uploads do. */
    protected void upload(String path, String part) throws Exception {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // The boundary is the literal b. The part header names the field and a file name, the PNG
        // bytes follow, and the closing delimiter ends with two dashes.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"p.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", body);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        send(path, "multipart/form-data; boundary=b", body.toByteArray());
    }

    private JSONObject send(String path, String type, byte[] body) throws Exception {
        // The proxy properties point to this same port, so the request reaches the server whether
        // or not it goes through the proxy.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // getInputStream throws on an HTTP error status, so a failing reply fails the test. The
        // body must also parse as a JSON object.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
