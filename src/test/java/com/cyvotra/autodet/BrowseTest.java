/*
 * Robolectric tests that drive MainActivity through its transport, services and spares tabs, check
 * the lists, search filters and description screens, and hold static helpers that OwnAdvertsTest
 * also uses. Loads are asynchronous, so a test waits on the static lists in MainActivity (such as
 * transportListOfCategories or serviceList) before it clicks rows. A row click starts a
 * description activity, which `open` rebuilds from that intent. The test then compares its text
 * views and pager image addresses with the seed adverts and with the file names that
 * /api/search-advert reports. Images are uploaded before `launch`, so that the first list fetch
 * already includes them.
 */
package com.cyvotra.autodet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.cyvotra.autodet.adapters.ListItem;
import com.cyvotra.autodet.adapters.ListItemAdapter;
import com.cyvotra.autodet.descriptions.ServicesDescription;
import com.cyvotra.autodet.descriptions.SparesDescription;
import com.cyvotra.autodet.descriptions.TransportDescription;
import com.cyvotra.autodet.filters.ServicesFilter;
import com.cyvotra.autodet.filters.SparesFilter;
import com.cyvotra.autodet.filters.TransportFilter;
import com.cyvotra.autodet.utils.Requests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Browsing the three tabs, their descriptions and their searches. */
public class BrowseTest extends AppTestCase {

    /**
     * Casts whatever view has this id to TextView, so a non-text view makes the test fail with a
     * ClassCastException rather than a plain assertion.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the app's next started intent and checks that it targets the expected class, so a
     * wrong screen fails here. It then builds that activity with the same intent so the extras
     * reach it, and `setup()` takes it through create, start and resume.
     */
    static <T extends Activity> T open(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Keeps list order, so `indexOf` on the result gives the row position that `clickRow` needs.
     */
    static List<String> titles(List<ListItem> items) {
        List<String> titles = new ArrayList<>();
        for (ListItem item : items) {
            titles.add(item.getName());
        }
        return titles;
    }

    /** The image address each page of a description's pager shows. */
    static List<String> pages(android.support.v7.app.AppCompatActivity activity, int pagerId) {
        // Each position is selected without smooth scrolling, and the main looper is idled so that
        // the ViewPager's fragment transaction has committed before the fragments are searched.
        ViewPager pager = activity.findViewById(pagerId);
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                // The fragment manager may also hold fragments that are not pager pages, so only
                // fragments whose "position" argument equals i are read. Pages kept from earlier
                // positions are skipped because their position differs.
                if (page.getArguments() != null && page.getArguments().getInt("position") == i) {
                    urls.add(((NetworkImageView) page.getView().findViewById(R.id.swipe_image_item)).getImageURL());
                }
            }
        }
        return urls;
    }

    /** The file names the stand-in stored for an advert: its main image, then its extra images. */
    List<String> images(int typeId, int advertId) throws Exception {
        // Reads every advert of one type through /api/search-advert and keeps only the matching
        // advert_id. An id that is not found gives an empty list, and the callers' `get(0)` then
        // throws.
        JSONArray adverts = ask("/api/search-advert", new JSONObject().put("advert_type_id", typeId)).getJSONArray("data");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adverts.length(); i++) {
            JSONObject advert = adverts.getJSONObject(i);
            if (advert.getInt("advert_id") == advertId) {
                names.add(advert.getString("image"));
                // Extra images are appended in the order the add_image array holds them, after the
                // main image, which is the order the pager is expected to show.
                for (int j = 0; j < advert.getJSONArray("add_image").length(); j++) {
                    names.add(advert.getJSONArray("add_image").getJSONObject(j).getString("image"));
                }
            }
        }
        return names;
    }

    @Test
    public void transportAdvertShowsEveryField() throws Exception {
        // Gives advert 2 one main image (form field "image") and one extra image ("image[0]").
        // Both are uploaded before launch, so the list fetch sees them.
        String token = sellerToken();
        upload("/api/add-advert-image/" + token + "/2", "image");
        upload("/api/add-advert-add-image/" + token + "/2", "image[0]");
        MainActivity main = launch();
        ListView list = main.findViewById(R.id.transport_list);
        // The transport list fills asynchronously, and row 1 is advert 2 only once all three seed
        // adverts are in.
        waitFor(() -> list.getAdapter().getCount() == 3);
        clickRow(list, 1);
        TransportDescription description = open(TransportDescription.class);
        assertEquals("BMW X5 2015", text(description, R.id.desc_name_text));
        assertEquals("Полный привод, кожаный салон.", text(description, R.id.desc_description_text));
        assertEquals("Астана", text(description, R.id.desc_city_text));
        assertEquals("77011234567", text(description, R.id.desc_phone_text));
        assertEquals("77017654321", text(description, R.id.desc_phone2_text));
        // The third phone is asserted empty, so a missing number must leave the field blank rather
        // than hide it or fill it with text.
        assertEquals("", text(description, R.id.desc_phone3_text));
        assertEquals("14000000", text(description, R.id.desc_price_text));
        // The date is shown as a two-digit day, a Russian month name in the genitive and the year.
        assertEquals("02 марта 2024", text(description, R.id.desc_date_text));
        assertEquals("BMW", text(description, R.id.desc_mark_text));
        assertEquals("X5", text(description, R.id.desc_model_text));
        assertEquals("2015", text(description, R.id.desc_year_text));
        assertEquals("Полный", text(description, R.id.desc_gear_text));
        assertEquals("Дизель", text(description, R.id.desc_oil_text));
        assertEquals("Б/у", text(description, R.id.desc_condition_text));
        assertEquals("Левый", text(description, R.id.desc_helm_text));
        assertEquals("Автомат", text(description, R.id.desc_kpp_text));
        assertEquals("Чёрный", text(description, R.id.desc_color_text));
        assertEquals("150000", text(description, R.id.desc_mileage_text));
        assertEquals("3.0", text(description, R.id.desc_engine_text));
        assertEquals("Внедорожник", text(description, R.id.desc_carcase_text));
        assertEquals(0.0f, ((RatingBar) description.findViewById(R.id.transport_rating_bar)).getRating(), 0.001);
        List<String> images = images(1, 2);
        // The expected addresses join a fixed storage_photo prefix with the stored file names. For
        // advert 2 that is index 0 (the main image) and then index 1 (the extra image), so the
        // pager must have exactly these two pages in this order.
        assertEquals(Arrays.asList("http://photos.example/storage_photo/" + images.get(0), "http://photos.example/storage_photo/" + images.get(1)),
                pages(description, R.id.transport_pager));

        // without a photo: one page, the placeholder
        description.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        // Choosing the home item must start MainActivity again. `nextStarted` consumes that
        // intent, so the following `open` reads the next description intent.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        clickRow(list, 0);
        TransportDescription other = open(TransportDescription.class);
        // Row 0 has no uploaded image, so its pager has a single page.
        assertEquals(1, ((ViewPager) other.findViewById(R.id.transport_pager)).getAdapter().getCount());
    }

    @Test
    public void transportSearchListsOnlyMatches() {
        MainActivity main = launch();
        waitFor(() -> MainActivity.transportListOfCategories.size() == 3);
        main.findViewById(R.id.transport_filter_button).performClick();
        Fragment filter = current(main);
        assertTrue(filter instanceof TransportFilter);
        View form = filter.getView();

        form.findViewById(R.id.transport_filter_find).performClick();
        // Find with an empty city is refused with a toast before any search is made.
        assertEquals("Заполните поле города!", ShadowToast.getTextOfLatestToast());

        type(form, R.id.transport_filter_city, "Астана");
        type(form, R.id.transport_filter_mark, "BMW");
        type(form, R.id.transport_filter_from, "10000000");
        form.findViewById(R.id.transport_filter_find).performClick();
        // A search first swaps the filter fragment for the Transport list fragment and then fills
        // the static list, so the test waits for each step separately.
        waitFor(() -> current(main) instanceof Transport);
        waitFor(() -> MainActivity.transportListOfCategories.size() == 1);
        assertEquals("BMW X5 2015", MainActivity.transportListOfCategories.get(0).getName());

        // a price range nothing falls in lists nothing
        main.findViewById(R.id.transport_filter_button).performClick();
        // The earlier form belonged to a filter fragment that has since been replaced, so the view
        // is read again from the newly shown fragment.
        form = current(main).getView();
        type(form, R.id.transport_filter_city, "Астана");
        type(form, R.id.transport_filter_to, "100");
        form.findViewById(R.id.transport_filter_find).performClick();
        waitFor(() -> current(main) instanceof Transport);
        // Waiting for the fragment alone does not show that the search answered. `settle` lets the
        // pending request finish, so the size of 0 is the search's result and not an earlier
        // state.
        settle();
        assertEquals(0, MainActivity.transportListOfCategories.size());
    }

    /** Picks a row of an AutoCompleteTextView's drop-down, as a tap on it does. */
    static void pick(View form, int id, int position) {
        // Calls the field's item-click listener directly, as a tap on the drop-down would. The
        // throwaway ListView carries the field's own adapter so the listener reads the same rows,
        // the row view is passed as null, and the position doubles as the id.
        android.widget.AutoCompleteTextView field = form.findViewById(id);
        ListView dropDown = new ListView(form.getContext());
        dropDown.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(dropDown, null, position, position);
    }

    @Test
    public void transportFilterNarrowsModelAndVolumeByMake() {
        MainActivity main = launch();
        main.findViewById(R.id.transport_filter_button).performClick();
        View form = current(main).getView();
        // Row 0 of the make suggestions is Toyota. Picking it must both fill the field and narrow
        // the model adapter to two entries.
        pick(form, R.id.transport_filter_mark, 0);
        assertEquals("Toyota", ((TextView) form.findViewById(R.id.transport_filter_mark)).getText().toString());
        android.widget.AutoCompleteTextView model = form.findViewById(R.id.transport_filter_model);
        assertEquals(2, model.getAdapter().getCount());
        pick(form, R.id.transport_filter_model, 0);
        assertEquals("Camry", model.getText().toString());
        android.widget.AutoCompleteTextView volume = form.findViewById(R.id.transport_filter_capacity);
        assertEquals(2, volume.getAdapter().getCount());
        // Picking Camry leaves two volume suggestions, and row 1 of them is "2.5".
        pick(form, R.id.transport_filter_capacity, 1);
        assertEquals("2.5", volume.getText().toString());
    }

    @Test
    public void servicesCategoryListsItsAdverts() throws Exception {
        // Advert 5 gets only an extra image and no main image.
        upload("/api/add-advert-add-image/" + sellerToken() + "/5", "image[0]");
        MainActivity main = launch();
        navigate(main, R.id.nav_services);
        ListView categories = main.findViewById(R.id.services_category_list);
        waitFor(() -> MainActivity.serviceList.size() == 3);
        // The category list is complete only when serviceList holds all three categories. Row 0 is
        // "Автосервис" and row 1 has a single advert.
        assertEquals("Автосервис", ((TextView) row(categories, 0).findViewById(R.id.category_item_name)).getText().toString());
        clickRow(categories, 1);
        waitFor(() -> MainActivity.servicesListOfCategories.size() == 1);
        assertEquals("Шиномонтаж и балансировка", MainActivity.servicesListOfCategories.get(0).getName());

        clickRow(main.findViewById(R.id.services_list), 0);
        ServicesDescription description = open(ServicesDescription.class);
        assertEquals("Шиномонтаж и балансировка", text(description, R.id.services_desc_name_text));
        assertEquals("Сезонная замена шин.", text(description, R.id.services_desc_description_text));
        assertEquals("пр. Республики, 25", text(description, R.id.services_desc_address_text));
        assertEquals("Шиномонтаж", text(description, R.id.services_desc_category_text));
        assertEquals("Астана", text(description, R.id.services_desc_city_text));
        assertEquals("77011234567", text(description, R.id.services_desc_phone_text));
        assertEquals("3000", text(description, R.id.services_desc_price_text));
        assertEquals("05 марта 2024", text(description, R.id.services_desc_date_text));
        // an extra image with no main image is shown, not the no-photo page
        assertEquals(Arrays.asList("http://images.example/storage_photo/" + images(2, 5).get(1)), pages(description, R.id.services_pager));

        // the categories are fetched once and then reused
        navigate(main, R.id.nav_transport);
        navigate(main, R.id.nav_services);
        settle();
        // After leaving the tab and coming back, serviceList still holds 3 categories rather than
        // 6, so returning does not append a second copy, and the filter bar stays visible.
        assertEquals(3, MainActivity.serviceList.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.services_filter_layout).getVisibility());
    }

    @Test
    public void servicesSearchByCityCategoryHoursAndPrice() {
        MainActivity main = launch();
        navigate(main, R.id.nav_services);
        waitFor(() -> MainActivity.serviceList.size() == 3);
        main.findViewById(R.id.services_filter_button).performClick();
        assertTrue(current(main) instanceof ServicesFilter);
        View form = current(main).getView();
        type(form, R.id.services_city, "Алматы");
        type(form, R.id.services_category, "Автосервис");
        // Each time field opens a TimePickerDialog. The test sets the time on the latest dialog
        // and presses its positive button to write the value back into the field.
        form.findViewById(R.id.services_graph_from).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 0);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.services_graph_to).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(17, 30);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // The chosen 17:30 must appear at the end of the field's text as hours and minutes joined
        // by a hyphen.
        assertTrue(((TextView) form.findViewById(R.id.services_graph_to)).getText().toString().endsWith(" 17-30"));
        type(form, R.id.services_from, "1000");
        type(form, R.id.services_to, "6000");
        form.findViewById(R.id.services_find).performClick();
        waitFor(() -> current(main) instanceof Services);
        // Almaty, Автосервис and a price of 1000 to 6000 must leave only one advert, and the
        // results list must be shown.
        waitFor(() -> MainActivity.servicesListOfCategories.size() == 1);
        assertEquals("Ремонт двигателя и ходовой", MainActivity.servicesListOfCategories.get(0).getName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.services_list).getVisibility());
    }

    @Test
    public void sparesCategoryListsItsAdverts() {
        MainActivity main = launch();
        navigate(main, R.id.nav_spares);
        ListView categories = main.findViewById(R.id.spares_category_list);
        waitFor(() -> MainActivity.autoPartList.size() == 3);
        // Row 1 of the spares categories holds one advert, which opens as the shock-absorber
        // description below.
        clickRow(categories, 1);
        waitFor(() -> MainActivity.sparesListOfCategories.size() == 1);
        clickRow(main.findViewById(R.id.spares_list), 0);
        SparesDescription description = open(SparesDescription.class);
        assertEquals("Амортизаторы передние BMW X5", text(description, R.id.ss_desc_name_text));
        assertEquals("Оригинал, комплект.", text(description, R.id.ss_desc_description_text));
        assertEquals("Астана", text(description, R.id.ss_desc_city_text));
        assertEquals("120000", text(description, R.id.ss_desc_price_text));
        assertEquals("BMW", text(description, R.id.ss_desc_mark_text));
        assertEquals("X5", text(description, R.id.ss_desc_model_text));
        assertEquals("Германия", text(description, R.id.ss_desc_country_text));
        assertEquals("07 марта 2024", text(description, R.id.ss_desc_date_text));
    }

    @Test
    public void sparesDescriptionShowsItsOwnImagesAfterASecondCategory() throws Exception {
        String token = sellerToken();
        // Adverts 6 and 7 both get a main image and an extra image, so a pager still showing the
        // first category's advert would show other file names.
        for (int advert = 6; advert <= 7; advert++) {
            upload("/api/add-advert-image/" + token + "/" + advert, "image");
            upload("/api/add-advert-add-image/" + token + "/" + advert, "image[0]");
        }
        MainActivity main = launch();
        navigate(main, R.id.nav_spares);
        waitFor(() -> MainActivity.autoPartList.size() == 3);
        // The first listing comes from category row 0. The second comes from the filter's Подвеска
        // category in the same visit, and its one row is advert 7.
        clickRow(main.findViewById(R.id.spares_category_list), 0);
        waitFor(() -> MainActivity.sparesListOfCategories.size() == 1);
        // a second category in the same visit, through the filter
        main.findViewById(R.id.spares_filter_button).performClick();
        View form = current(main).getView();
        type(form, R.id.spares_city, "Астана");
        type(form, R.id.spares_category, "Подвеска");
        form.findViewById(R.id.spares_find).performClick();
        waitFor(() -> current(main) instanceof Spares);
        waitFor(() -> MainActivity.sparesListOfCategories.size() == 1);
        clickRow(main.findViewById(R.id.spares_list), 0);
        SparesDescription description = open(SparesDescription.class);
        assertEquals("Амортизаторы передние BMW X5", text(description, R.id.ss_desc_name_text));
        List<String> images = images(3, 7);
        // The pager must show advert 7's own main image and extra image in that order, not the
        // images of the earlier listing.
        assertEquals(Arrays.asList("http://photos.example/storage_photo/" + images.get(0), "http://photos.example/storage_photo/" + images.get(1)),
                pages(description, R.id.pager));
    }

    @Test
    public void sparesSearchByCityMakeCountryAndPrice() {
        MainActivity main = launch();
        navigate(main, R.id.nav_spares);
        waitFor(() -> MainActivity.autoPartList.size() == 3);
        main.findViewById(R.id.spares_filter_button).performClick();
        assertTrue(current(main) instanceof SparesFilter);
        View form = current(main).getView();
        type(form, R.id.spares_city, "Алматы");
        type(form, R.id.spares_mark, "Toyota");
        type(form, R.id.spares_model, "Camry");
        type(form, R.id.spares_country, "Япония");
        type(form, R.id.spares_category, "Двигатель");
        // Every filter field is filled, and a 400000 to 500000 range with Toyota Camry from Япония
        // leaves only the engine advert.
        type(form, R.id.spares_from, "400000");
        type(form, R.id.spares_to, "500000");
        form.findViewById(R.id.spares_find).performClick();
        waitFor(() -> current(main) instanceof Spares);
        waitFor(() -> MainActivity.sparesListOfCategories.size() == 1);
        assertEquals("Двигатель 2AR-FE для Camry", MainActivity.sparesListOfCategories.get(0).getName());
    }

    /** Searches from the open filter form in Алматы and goes to Profile before the answer comes. */
    static void searchAndLeave(MainActivity main, int cityId, int findId, java.util.function.BooleanSupplier answered) {
        // The search request is still pending when the profile tab opens. The `answered` condition
        // shows that the static list was filled anyway, and the profile tab shows Login because
        // nobody is signed in.
        type(current(main).getView(), cityId, "Алматы");
        current(main).getView().findViewById(findId).performClick();
        navigate(main, R.id.nav_profile);
        waitFor(answered);
        assertTrue(current(main) instanceof Login);
    }

    @Test
    public void searchLeftBeforeItsAnswerIsListedOnReturn() {
        MainActivity main = launch();
        main.findViewById(R.id.transport_filter_button).performClick();
        // The transport search for Almaty with no other field filled answers with exactly one
        // advert.
        searchAndLeave(main, R.id.transport_filter_city, R.id.transport_filter_find, () -> MainActivity.transportListOfCategories.size() == 1);
        navigate(main, R.id.nav_transport);
        settle();
        // On return, the transport tab lists that one advert and not the full seed list.
        assertEquals("Toyota Camry 2018", MainActivity.transportListOfCategories.get(0).getName());
        assertEquals(1, MainActivity.transportListOfCategories.size());

        navigate(main, R.id.nav_services);
        waitFor(() -> MainActivity.serviceList.size() == 3);
        main.findViewById(R.id.services_filter_button).performClick();
        searchAndLeave(main, R.id.services_city, R.id.services_find, () -> MainActivity.servicesListOfCategories.size() == 1);
        navigate(main, R.id.nav_services);
        // For services and spares the result of the abandoned search is shown on return. The
        // category list is GONE because the results list takes its place.
        assertEquals(View.GONE, main.findViewById(R.id.services_category_list).getVisibility());

        navigate(main, R.id.nav_spares);
        waitFor(() -> MainActivity.autoPartList.size() == 3);
        main.findViewById(R.id.spares_filter_button).performClick();
        searchAndLeave(main, R.id.spares_city, R.id.spares_find, () -> MainActivity.sparesListOfCategories.size() == 1);
        navigate(main, R.id.nav_spares);
        assertEquals(View.GONE, main.findViewById(R.id.spares_category_list).getVisibility());
    }

    @Test
    public void getListsFillsTheListOrSaysItFailed() {
        MainActivity main = launch();
        ArrayList<HashMap<String, String>> adverts = new ArrayList<>();
        List<ListItem> items = new ArrayList<>();
        // A bare adapter, progress bar and button are made here, so that `getLists` can be checked
        // on its own without any fragment.
        ListItemAdapter adapter = new ListItemAdapter(main, R.layout.list_item, items, null);
        ProgressBar bar = new ProgressBar(main);
        Button button = new Button(main);
        // Type "3" is the spares type. The button is hidden at once, before the answer, and made
        // visible again only when the two adverts have arrived and the bar is gone.
        new Requests().getLists("3", adverts, adapter, items, main, bar, button);
        assertEquals(View.GONE, button.getVisibility());
        waitFor(() -> items.size() == 2);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(titles(items).contains("Амортизаторы передние BMW X5"));
        // Each advert map stores its advert_type_id as the same string the call was given.
        assertEquals("3", adverts.get(0).get("advert_type_id"));

        // A type that is not a number makes the request fail. The failure path must show a toast
        // and still hide the progress bar.
        new Requests().getLists("spares", adverts, adapter, items, main, bar, button);
        waitFor(() -> "Не удалось загрузить список".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, bar.getVisibility());
    }
}
