/*
 * Robolectric tests of the seed seller's own adverts, run with native graphics so that picked
 * pictures are really decoded. The add dialog's choice 0, 1 or 2 opens the transport, services or
 * spares filter fragment as an add form. A test fills the form, submits it, and checks the result
 * through /api/search-advert, the public lists and the static lists of MyAdverts. Edit and delete
 * start from a row in MyAdverts and a dialog choice, and edit opens its form in a second
 * MainActivity built from the started intent.
 */
package com.cyvotra.autodet;

import static com.cyvotra.autodet.AccountTest.signIn;
import static com.cyvotra.autodet.BrowseTest.open;
import static com.cyvotra.autodet.BrowseTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cyvotra.autodet.adapters.ListItem;
import com.cyvotra.autodet.descriptions.ServicesDescription;
import com.cyvotra.autodet.descriptions.TransportDescription;
import com.cyvotra.autodet.filters.ServicesFilter;
import com.cyvotra.autodet.filters.SparesFilter;
import com.cyvotra.autodet.filters.TransportFilter;
import com.cyvotra.autodet.myadverts.MyAdverts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Supplier;

/** Adding, listing, editing and deleting one's own adverts. Pictures are decoded for real. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnAdvertsTest extends AppTestCase {

    /** Signs in as the seed seller and opens the add screen of the type picked in the dialog. */
    static View openAddScreen(MainActivity main, int type) {
        // Types 0, 1 and 2 open TransportFilter, ServicesFilter and SparesFilter, as the add tests
        // assert. The returned view is that of the fragment now shown, not of the profile.
        View profile = signIn(main, "seller@example.com", "secret1").getView();
        profile.findViewById(R.id.profile_add_ad_layout).performClick();
        choose(type);
        return current(main).getView();
    }

    JSONObject advert(int typeId, String title) throws Exception {
        // Returns the first advert of the type whose title matches exactly, or null when none
        // does; the add and delete tests rely on that null to show that nothing is stored.
        JSONArray adverts = ask("/api/search-advert", new JSONObject().put("advert_type_id", typeId)).getJSONArray("data");
        for (int i = 0; i < adverts.length(); i++) {
            if (adverts.getJSONObject(i).getString("advert_title").equals(title)) {
                return adverts.getJSONObject(i);
            }
        }
        return null;
    }

    /** Fills the spare-part add form for a Lada Vesta part with that title. */
    static void fillSparePart(View form, String title) {
        type(form, R.id.spares_city, "Алматы");
        // The category is picked from the field's suggestions rather than typed, and every other
        // field is typed.
        pick(form, R.id.spares_category, "Кузовные детали");
        type(form, R.id.spares_mark, "Lada");
        type(form, R.id.spares_model, "Vesta");
        type(form, R.id.spares_country, "Россия");
        type(form, R.id.spares_title, title);
        type(form, R.id.spares_price, "60000");
        type(form, R.id.spares_phone, "77020000002");
    }

    /** Waits until the stand-in holds the advert with a main image and that many extra images. */
    void waitForPictures(int typeId, String title, int extras) {
        // Checks for a main image and exactly that many add_image entries. JSON errors are
        // rethrown as AssertionError because a BooleanSupplier cannot throw checked exceptions.
        waitFor(() -> {
            try {
                JSONObject stored = advert(typeId, title);
                return stored != null && !stored.getString("image").equals("") && stored.getJSONArray("add_image").length() == extras;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static MyAdverts openMyAdverts(MainActivity main) {
        navigate(main, R.id.nav_profile);
        // The My adverts entry is on the profile screen, so a seller must already be signed in.
        current(main).getView().findViewById(R.id.profile_my_ads_layout).performClick();
        return open(MyAdverts.class);
    }

    /** Signs in, opens My adverts and picks "Изменить" on the advert with that title; the form opens in a new MainActivity. */
    static MainActivity openEdit(MainActivity main, int listId, Supplier<List<ListItem>> rows, String title) {
        signIn(main, "seller@example.com", "secret1");
        MyAdverts mine = openMyAdverts(main);
        // `rows` is read again on each poll and after the wait because the static list in
        // MyAdverts is filled asynchronously. The title's index in it gives the row to click, and
        // dialog choice 1 is edit.
        waitFor(() -> titles(rows.get()).contains(title));
        clickRow(mine.findViewById(listId), titles(rows.get()).indexOf(title));
        choose(1);
        // The edit form opens in a new MainActivity, so callers must use the returned activity and
        // not the one they passed in.
        return Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
    }

    @Test
    public void addTransportAdvertWithPictures() throws Exception {
        MainActivity main = launch();
        View form = openAddScreen(main, 0);
        assertTrue(current(main) instanceof TransportFilter);
        assertEquals("Добавить", ((TextView) form.findViewById(R.id.transport_filter_find)).getText().toString());
        // As an add form, the transport filter's button reads "Добавить" and its price range is
        // hidden.
        assertEquals(View.GONE, form.findViewById(R.id.transport_from_to_layout).getVisibility());

        // The pickers and values arrays are parallel: values[i] is typed into pickers[i].
        int[] pickers = {R.id.transport_filter_city, R.id.transport_filter_transport_type, R.id.transport_filter_mark,
                R.id.transport_filter_model, R.id.transport_filter_carcase_type, R.id.transport_filter_color,
                R.id.transport_filter_transmission, R.id.transport_filter_helm, R.id.transport_filter_gear,
                R.id.transport_filter_fuel, R.id.transport_filter_condition, R.id.transport_filter_capacity};
        String[] values = {"Шымкент", "Легковой", "Toyota", "Corolla", "Хэтчбек", "Красный", "Вариатор", "Правый",
                "Передний", "Газ", "Новый", "1.6"};
        for (int i = 0; i < pickers.length; i++) {
            type(form, pickers[i], values[i]);
        }
        type(form, R.id.transport_filter_title, "Toyota Corolla 2020");
        type(form, R.id.transport_filter_phone, "77020000000");
        form.findViewById(R.id.transport_filter_find).performClick();
        assertEquals("Заполните обязательные поля!", ShadowToast.getTextOfLatestToast());
        settle();
        // Without price and year the submission is refused. `settle` lets any request that might
        // have been sent finish, so the null lookup shows that nothing was stored.
        assertEquals(null, advert(1, "Toyota Corolla 2020"));

        type(form, R.id.transport_filter_price, "7000000");
        type(form, R.id.transport_filter_year, "2020");
        form.findViewById(R.id.transport_filter_add_images).performClick();
        Intent chooser = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The picker is started through a chooser whose wrapped intent allows several pictures.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData picked = ClipData.newRawUri("", AccountTest.picture(main));
        // Two items of the same picture are returned through ClipData, the form used for multiple
        // selection.
        picked.addItem(new ClipData.Item(AccountTest.picture(main)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, result);
        form.findViewById(R.id.transport_filter_find).performClick();
        waitFor(() -> current(main) instanceof Services);

        // The two pictures must end up as a main image plus two extras, and the pager below shows
        // 3 pages.
        waitForPictures(1, "Toyota Corolla 2020", 2);
        JSONObject stored = advert(1, "Toyota Corolla 2020");
        assertEquals("Corolla", stored.getString("model_name"));
        assertEquals("Правый", stored.getString("rul_name"));
        assertEquals("2020", stored.getString("year"));
        assertEquals("1.6", stored.getString("car_volume_name"));

        navigate(main, R.id.nav_transport);
        waitFor(() -> MainActivity.transportListOfCategories.size() == 4);
        // The new advert makes four transport rows and comes first in the list.
        assertEquals("Toyota Corolla 2020", MainActivity.transportListOfCategories.get(0).getName());
        clickRow(main.findViewById(R.id.transport_list), 0);
        TransportDescription description = open(TransportDescription.class);
        assertEquals(3, ((ViewPager) description.findViewById(R.id.transport_pager)).getAdapter().getCount());
        assertEquals("1.6", BrowseTest.text(description, R.id.desc_engine_text));

        MyAdverts mine = openMyAdverts(main);
        // MyAdverts now lists 4 transport adverts, and the screen stays open instead of finishing.
        waitFor(() -> MyAdverts.myTransportListOfCategories.size() == 4);
        assertTrue(titles(MyAdverts.myTransportListOfCategories).contains("Toyota Corolla 2020"));
        assertFalse(mine.isFinishing());
    }

    @Test
    public void addServiceAdvertListsUnderItsCategory() throws Exception {
        MainActivity main = launch();
        View form = openAddScreen(main, 1);
        assertTrue(current(main) instanceof ServicesFilter);
        type(form, R.id.services_city, "Шымкент");
        pick(form, R.id.services_category, "Автомойка");
        type(form, R.id.services_title, "Мойка кузова");
        type(form, R.id.services_price, "2000");
        type(form, R.id.services_phone, "77020000001");
        type(form, R.id.services_address, "ул. Тауке хана, 5");
        form.findViewById(R.id.services_find).performClick();
        waitFor(() -> current(main) instanceof Services);
        // Автомойка is row 2 of the service categories, and the new advert must be its only
        // advert.
        clickRow(main.findViewById(R.id.services_category_list), 2);
        waitFor(() -> MainActivity.servicesListOfCategories.size() == 1);
        assertEquals("Мойка кузова", MainActivity.servicesListOfCategories.get(0).getName());
        assertEquals("ул. Тауке хана, 5", advert(2, "Мойка кузова").getString("address"));

        openMyAdverts(main);
        waitFor(() -> MyAdverts.myServicesListOfCategories.size() == 3);
        assertTrue(titles(MyAdverts.myServicesListOfCategories).contains("Мойка кузова"));
    }

    @Test
    public void addSparePartAdvertListsUnderItsCategory() throws Exception {
        MainActivity main = launch();
        View form = openAddScreen(main, 2);
        assertTrue(current(main) instanceof SparesFilter);
        fillSparePart(form, "Бампер Vesta");
        form.findViewById(R.id.spares_find).performClick();
        waitFor(() -> current(main) instanceof Services);
        navigate(main, R.id.nav_spares);
        // Кузовные детали is row 2 of the spare categories. The stored advert keeps the typed
        // country.
        clickRow(main.findViewById(R.id.spares_category_list), 2);
        waitFor(() -> MainActivity.sparesListOfCategories.size() == 1);
        assertEquals("Бампер Vesta", MainActivity.sparesListOfCategories.get(0).getName());
        assertEquals("Россия", advert(3, "Бампер Vesta").getString("country_name"));

        openMyAdverts(main);
        waitFor(() -> MyAdverts.mySparesListOfCategories.size() == 3);
        assertTrue(titles(MyAdverts.mySparesListOfCategories).contains("Бампер Vesta"));
    }

    @Test
    public void advertAddedAsTheAppIsLeftKeepsItsPicture() throws Exception {
        // The controller is kept so the test can take the activity through pause, stop and destroy
        // right after submitting.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        View form = openAddScreen(main, 2);
        fillSparePart(form, "Фара Vesta");
        form.findViewById(R.id.spares_add_images).performClick();
        // A single picture is returned with setData instead of ClipData.
        Intent result = new Intent().setData(AccountTest.picture(main));
        shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        form.findViewById(R.id.spares_find).performClick();
        app.pause().stop().destroy();
        // The advert and its picture must still arrive after the activity is destroyed, and
        // `waitForPictures` expects one extra image.
        waitForPictures(3, "Фара Vesta", 1);
    }

    @Test
    public void myAdvertsListsOwnAdvertsInThreeTabsOnce() {
        MainActivity main = launch();
        signIn(main, "seller@example.com", "secret1");
        MyAdverts mine = openMyAdverts(main);
        // The seed seller has 3 transport, 2 services and 2 spares adverts. Dialog choice 0 on a
        // service row opens its description and sets isMyServices to 1.
        waitFor(() -> MyAdverts.myTransportListOfCategories.size() == 3 && MyAdverts.mySparesListOfCategories.size() == 2);
        assertEquals(2, MyAdverts.myServicesListOfCategories.size());
        clickRow(mine.findViewById(R.id.my_services_list), 1);
        choose(0);
        ServicesDescription description = open(ServicesDescription.class);
        assertEquals(1, MainActivity.isMyServices);
        assertEquals("Ремонт двигателя и ходовой", BrowseTest.text(description, R.id.services_desc_name_text));

        openMyAdverts(main);
        waitFor(() -> MyAdverts.myTransportListOfCategories.size() == 3);
        settle();
        // Reopening My adverts and settling must leave 3 transport rows in both static lists
        // rather than doubling them.
        assertEquals(3, MyAdverts.myTransportListOfCategories.size());
        assertEquals(3, MyAdverts.myTransportList.size());
    }

    @Test
    public void editOpensThePrefilledFormAndChangesTheAdvert() throws Exception {
        // The lambda reads the static list lazily because it is refilled after sign-in.
        MainActivity again = openEdit(launch(), R.id.my_transport_list, () -> MyAdverts.myTransportListOfCategories, "BMW X5 2015");
        assertTrue(current(again) instanceof TransportFilter);
        View form = current(again).getView();
        assertEquals("BMW X5 2015", ((TextView) form.findViewById(R.id.transport_filter_title)).getText().toString());
        assertEquals("X5", ((TextView) form.findViewById(R.id.transport_filter_model)).getText().toString());
        assertEquals("Астана", ((TextView) form.findViewById(R.id.transport_filter_city)).getText().toString());
        type(form, R.id.transport_filter_price, "13500000");
        form.findViewById(R.id.transport_filter_find).performClick();
        waitFor(() -> current(again) instanceof Services);
        JSONObject changed = advert(1, "BMW X5 2015");
        assertEquals("13500000", changed.getString("price"));
        assertEquals(2, changed.getInt("advert_id"));
        assertEquals(0, MyAdverts.isChange);
        // The edit keeps advert_id 2 and the transport total at 3, so it changes the advert in
        // place instead of adding one, and it resets isChange to 0.
        assertEquals(3, ask("/api/search-advert", new JSONObject().put("advert_type_id", 1)).getJSONArray("data").length());
    }

    @Test
    public void editOfAServiceOffersTheCategoriesWithoutTheTab() throws Exception {
        MainActivity again = openEdit(launch(), R.id.my_services_list, () -> MyAdverts.myServicesListOfCategories, "Шиномонтаж и балансировка");
        View form = current(again).getView();
        // Typing "Авто" first makes the category field offer suggestions, and Автомойка is then
        // picked from them. The stored service_name must change to it.
        type(form, R.id.services_category, "Авто");
        pick(form, R.id.services_category, "Автомойка");
        form.findViewById(R.id.services_find).performClick();
        waitFor(() -> current(again) instanceof Services);
        assertEquals("Автомойка", advert(2, "Шиномонтаж и балансировка").getString("service_name"));
    }

    @Test
    public void deleteRemovesTheRowAndTheAdvert() throws Exception {
        MainActivity main = launch();
        signIn(main, "seller@example.com", "secret1");
        MyAdverts mine = openMyAdverts(main);
        waitFor(() -> MyAdverts.mySparesListOfCategories.size() == 2);
        int row = titles(MyAdverts.mySparesListOfCategories).indexOf("Двигатель 2AR-FE для Camry");
        // Dialog choice 2 deletes. The row leaves the static list at once, before the server
        // confirms with a toast, and afterwards the lookup finds no such advert.
        clickRow(mine.findViewById(R.id.my_spares_list), row);
        choose(2);
        List<String> left = titles(MyAdverts.mySparesListOfCategories);
        assertEquals(1, left.size());
        assertFalse(left.contains("Двигатель 2AR-FE для Camry"));
        waitFor(() -> "Удалено из объявлений".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, advert(3, "Двигатель 2AR-FE для Camry"));
    }
}
