/*
 * Checks what an advert's description screen offers: favourites, marks, comments and phone calls,
 * plus the chooser library's package check. describe goes from the Transport tab into a
 * TransportDescription, and comments goes on into CommentsActivity; both reuse signIn from
 * AccountTest and open and titles from BrowseTest. Adverts are picked by title, not by position,
 * so the tests do not depend on the order of the list. After each change the server state is read
 * back through ask, to confirm what the screens report.
 */
package com.cyvotra.autodet;

import static com.cyvotra.autodet.AccountTest.signIn;
import static com.cyvotra.autodet.BrowseTest.open;
import static com.cyvotra.autodet.BrowseTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyvotra.autodet.descriptions.ServicesDescription;
import com.cyvotra.autodet.descriptions.SparesDescription;
import com.cyvotra.autodet.descriptions.TransportDescription;
import com.cyvotra.autodet.myadverts.MyAdverts;
import com.tornenor.intentchooser.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What a description offers, and the image chooser library's public call. */
public class AdvertActionsTest extends AppTestCase {

    /** Opens the description of the transport advert with that title from the Transport tab. */
    static TransportDescription describe(MainActivity main, String title) {
        navigate(main, R.id.nav_transport);
        // Waits for all three transport adverts to load, so that the title's index among them is
        // the row to click.
        waitFor(() -> MainActivity.transportListOfCategories.size() == 3);
        clickRow(main.findViewById(R.id.transport_list), titles(MainActivity.transportListOfCategories).indexOf(title));
        return open(TransportDescription.class);
    }

    static ListView comments(TransportDescription description) {
        // The feedback button opens CommentsActivity for this advert.
        description.findViewById(R.id.transport_feedback).performClick();
        CommentsActivity activity = open(CommentsActivity.class);
        ListView list = activity.findViewById(R.id.comments_list);
        // settle gives the comment request time to finish. An empty list looks the same before and
        // after loading, so there is nothing to wait for.
        settle();
        return list;
    }

    @Test
    public void favouriteIsAddedListedAndRemoved() throws Exception {
        MainActivity main = launch();
        // While signed out the favourite button is hidden.
        assertEquals(View.GONE, describe(main, "Lada Vesta 2022").findViewById(R.id.transport_favorite_fab).getVisibility());
        signIn(main, "seller@example.com", "secret1");
        View fab = describe(main, "Lada Vesta 2022").findViewById(R.id.transport_favorite_fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        waitFor(() -> "Добавлено в избранное".equals(ShadowToast.getTextOfLatestToast()));

        navigate(main, R.id.nav_profile);
        // The favourites entry of the profile opens MyAdverts, which fills the static
        // myTransportListOfCategories with the user's favourites.
        current(main).getView().findViewById(R.id.profile_favorites_layout).performClick();
        MyAdverts favourites = open(MyAdverts.class);
        waitFor(() -> MyAdverts.myTransportListOfCategories.size() == 1);
        assertEquals("Lada Vesta 2022", MyAdverts.myTransportListOfCategories.get(0).getName());
        ListView list = favourites.findViewById(R.id.my_transport_list);
        clickRow(list, 0);
        // A row click offers a single-choice dialog. Item 0 opens the description, where the
        // favourite button is hidden; item 1 removes the favourite.
        choose(0);
        assertEquals(View.GONE, open(TransportDescription.class).findViewById(R.id.transport_favorite_fab).getVisibility());
        clickRow(list, 0);
        choose(1);
        // The local list is emptied at once, before the toast arrives. The server's auto_advert
        // array is then checked to be empty as well.
        assertEquals(0, MyAdverts.myTransportListOfCategories.size());
        waitFor(() -> "Удалено из избранного".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ask("/api/get-user-choosen-list", new JSONObject().put("token", MainActivity.token))
                .getJSONObject("result").getJSONArray("auto_advert").length());
        // Another advert still shows the button to a signed-in user.
        assertEquals(View.VISIBLE, describe(main, "BMW X5 2015").findViewById(R.id.transport_favorite_fab).getVisibility());
    }

    @Test
    public void markChangesTheAverage() throws Exception {
        MainActivity main = launch();
        signIn(main, "seller@example.com", "secret1");
        TransportDescription description = describe(main, "BMW X5 2015");
        RatingBar bar = description.findViewById(R.id.transport_rating_bar);
        // A touch on the bar opens a mark dialog instead of rating in place. The dialog's first
        // child is the RatingBar the mark is taken from.
        bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setRating(4f);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Оценка успешно поставлена".equals(ShadowToast.getTextOfLatestToast()));
        // The server's average for advert id 2 must read 4.0 within 0.001 once the mark is stored.
        assertEquals(4.0, ask("/api/get-advert-mark", new JSONObject().put("advert_id", "2")).getJSONObject("result").getDouble("average"), 0.001);

        // The reopened description shows the new average, and the item cached in the main list has
        // been updated as well.
        RatingBar again = describe(main, "BMW X5 2015").findViewById(R.id.transport_rating_bar);
        waitFor(() -> again.getRating() == 4f);
        assertEquals(4f, MainActivity.transportListOfCategories.get(titles(MainActivity.transportListOfCategories).indexOf("BMW X5 2015")).getRating(), 0.001);
    }

    @Test
    public void commentsAreListedAndSent() throws Exception {
        MainActivity main = launch();
        ListView list = comments(describe(main, "Toyota Camry 2018"));
        // The Camry advert has two stored comments. The date shows day, Russian month name and
        // year, matching the ru default locale set before each test.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View first = row(list, 0);
        assertEquals("Иван Петров", ((TextView) first.findViewById(R.id.comment_user)).getText().toString());
        assertEquals("Торг возможен при осмотре.", ((TextView) first.findViewById(R.id.comment_text)).getText().toString());
        assertEquals("01 марта 2024", ((TextView) first.findViewById(R.id.comment_date)).getText().toString());

        // another advert shows only its own comments
        ListView other = comments(describe(main, "Lada Vesta 2022"));
        // comments has already settled, so a count of zero can be read directly.
        assertEquals(0, other.getAdapter().getCount());

        // The list's context is the CommentsActivity itself, which gives access to the input and
        // the send button.
        CommentsActivity activity = (CommentsActivity) other.getContext();
        ((EditText) activity.findViewById(R.id.comment_input)).setText("Есть ли сервисная книжка?");
        activity.findViewById(R.id.comment_send_button).performClick();
        // While signed out, sending is refused with a toast and no request is made.
        assertEquals("Войдите, чтобы оставить отзыв", ShadowToast.getTextOfLatestToast());

        signIn(main, "seller@example.com", "secret1");
        activity = (CommentsActivity) comments(describe(main, "Lada Vesta 2022")).getContext();
        // Toasts are reset so that a null result proves an empty comment is ignored without any
        // message.
        ShadowToast.reset();
        activity.findViewById(R.id.comment_send_button).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.comment_input)).setText("Есть ли сервисная книжка?");
        activity.findViewById(R.id.comment_send_button).performClick();
        // Nothing on the screen shows that the post finished, so the test settles and then reopens
        // the comments to read them from the server.
        settle();
        ListView sent = comments(describe(main, "Lada Vesta 2022"));
        waitFor(() -> sent.getAdapter().getCount() == 1);
        assertEquals("Есть ли сервисная книжка?", ((TextView) row(sent, 0).findViewById(R.id.comment_text)).getText().toString());
    }

    @Test
    public void callDialsThePickedNumberOnlyWithPermission() {
        MainActivity main = launch();
        TransportDescription description = describe(main, "BMW X5 2015");
        description.findViewById(R.id.transport_call_fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The call button lists the advert's two numbers in a single-choice dialog.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        choose(1);
        // Without CALL_PHONE no started intent may be ACTION_CALL. The loop drains every queued
        // start to check them all.
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        description.findViewById(R.id.transport_call_fab).performClick();
        choose(1);
        Intent call = shadowOf(description).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // After the permission is granted, picking item 1 dials that number as a tel: Uri with a
        // leading plus.
        assertEquals("tel:+77017654321", call.getDataString());

        // the filled numbers after an empty first one
        TransportDescription lada = describe(main, "Lada Vesta 2022");
        lada.findViewById(R.id.transport_call_fab).performClick();
        choose(0);
        assertEquals("tel:+77019876543", shadowOf(lada).getNextStartedActivity().getDataString());
        // Services and spares take the same path: wait for the category list, open category 0,
        // then its only advert, and dial its first number.
        navigate(main, R.id.nav_services);
        waitFor(() -> MainActivity.serviceList.size() == 3);
        clickRow(main.findViewById(R.id.services_category_list), 0);
        waitFor(() -> MainActivity.servicesListOfCategories.size() == 1);
        clickRow(main.findViewById(R.id.services_list), 0);
        ServicesDescription service = open(ServicesDescription.class);
        service.findViewById(R.id.services_call_fab).performClick();
        choose(0);
        assertEquals("tel:+77017654321", shadowOf(service).getNextStartedActivity().getDataString());
        navigate(main, R.id.nav_spares);
        waitFor(() -> MainActivity.autoPartList.size() == 3);
        clickRow(main.findViewById(R.id.spares_category_list), 0);
        waitFor(() -> MainActivity.sparesListOfCategories.size() == 1);
        clickRow(main.findViewById(R.id.spares_list), 0);
        SparesDescription spare = open(SparesDescription.class);
        spare.findViewById(R.id.spares_call_fab).performClick();
        choose(0);
        assertEquals("tel:+77017654321", shadowOf(spare).getNextStartedActivity().getDataString());
    }

    @Test
    public void isPackageInstalledTellsInstalledFromUnknown() {
        // The app's own package is installed under Robolectric; the absent name covers the
        // negative answer.
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        assertTrue(Utils.isPackageInstalled(pm, "com.cyvotra.autodet"));
        assertFalse(Utils.isPackageInstalled(pm, "com.example.absent"));
    }
}
