/*
 * Robolectric tests walking the product catalogue from the home screen through category submenus,
 * a category's collection list, the paged product details, shop availability, favourites and the
 * barcode scanner. Helpers chain the screens: submenu starts a category, follow builds the
 * activity that the previous one launched, collection opens category 3 and then its subcategory
 * view 5, and favourite opens the first product there and marks it. Data arrives asynchronously
 * from the test API server, so each step waits for a loader to disappear or views to appear before
 * asserting. Favourites are kept in ProductsModels and are read across activities in the same
 * test.
 */
package com.lanbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanbetra.gr.CodeScanActivity;
import com.lanbetra.gr.Fragments.ItemCollectionFragment;
import com.lanbetra.gr.R;
import com.lanbetra.gr.ginoclub.StartGinoClubActivities;
import com.lanbetra.gr.magento.SubmenuMagentoActivity;
import com.lanbetra.gr.products.AvailableActivity;
import com.lanbetra.gr.products.CollectionActivity;
import com.lanbetra.gr.products.CollectionDetailsActivity;
import com.lanbetra.gr.products.FavProducts;
import com.lanbetra.gr.products.MainViewActivity;
import com.lanbetra.gr.products.models.ProductsModels;
import com.lanbetra.synerise.activity.ObjectLocationActivity;
import com.lanbetra.synerise.activity.ObjectLocationMapActivity;
import com.lanbetra.synerise.activity.PromotionListActivity;
import com.lanbetra.server.ApiServer;
import com.lanbetra.synerise.widgets.CustomScrollView;
import com.lanbetra.synerise.widgets.UrlImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CatalogTest extends HostTest {

    /**
     * Every child of the container must be a TextView, otherwise the cast throws; an empty
     * container gives an empty list.
     */
    private static List<String> texts(LinearLayout container) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static SubmenuMagentoActivity submenu(int category) {
        // The category id goes in as the "category" extra, the same one MainViewActivity sends in
        // homeOpensEveryEntry.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmenuMagentoActivity.class).putExtra("category", category);
        SubmenuMagentoActivity activity = Robolectric.buildActivity(SubmenuMagentoActivity.class, intent).setup().get();
        // The submenu fills its subcategory views only after loading, so callers find them by id
        // only once the loader is hidden.
        waitFor(() -> !visible(activity, R.id.loader));
        return activity;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Only the most recently queued start is checked, and the new activity is built from that
        // exact intent so its extras carry over.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static CollectionActivity collection() {
        SubmenuMagentoActivity submenu = submenu(3);
        // Subcategory views use category ids as view ids, so view 5 is a subcategory of category
        // 3, as in categoriesShowTheirTreeAndOpenACollection where view 6 sends category_id 6.
        submenu.findViewById(5).performClick();
        CollectionActivity collection = follow(submenu, CollectionActivity.class);
        LinearLayout container = collection.findViewById(R.id.container);
        // Category 5 holds two products in the test data, so two rows mean the list has finished
        // filling.
        waitFor(() -> container.getChildCount() == 2);
        return collection;
    }

    private static ItemCollectionFragment page(CollectionDetailsActivity details, int section) {
        List<ItemCollectionFragment> found = new ArrayList<ItemCollectionFragment>();
        // The lambda cannot assign a local, so the match is passed out through the one-element
        // list; waiting is needed because the pager creates its fragments after setup.
        waitFor(() -> {
            for (Fragment fragment : details.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ItemCollectionFragment && ((ItemCollectionFragment) fragment).section == section) {
                    found.add((ItemCollectionFragment) fragment);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /**
     * The first product of Czółenka marked as a favourite on its details page.
     */
    private static CollectionDetailsActivity favourite() {
        CollectionActivity collection = collection();
        // Product rows use their position as view id, so id 0 is the first product.
        collection.findViewById(R.id.container).findViewById(0).performClick();
        CollectionDetailsActivity details = follow(collection, CollectionDetailsActivity.class);
        // The toggle sits on the fragment of page 0, whose view exists only once the pager has
        // created it.
        page(details, 0).getView().findViewById(R.id.add_to_fav).performClick();
        return details;
    }

    @Test
    public void homeOpensEveryEntry() {
        MainViewActivity home = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        // Pairs of home button id and the category extra that button must send: women 3, men 19,
        // accessories 44.
        int[] categories = {R.id.category_women, 3, R.id.category_men, 19, R.id.category_accessories, 44};
        for (int i = 0; i < categories.length; i += 2) {
            click(home, categories[i]);
            Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
            assertEquals(SubmenuMagentoActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(categories[i + 1], intent.getIntExtra("category", 0));
        }
        // Pairs of home button id and the activity class that button must start.
        Object[] entries = {R.id.fav_products, FavProducts.class, R.id.scanner, CodeScanActivity.class, R.id.shops,
                ObjectLocationActivity.class, R.id.club, StartGinoClubActivities.class, R.id.promotions, PromotionListActivity.class};
        for (int i = 0; i < entries.length; i += 2) {
            click(home, (Integer) entries[i]);
            assertEquals(((Class<?>) entries[i + 1]).getName(), started(home));
        }
    }

    @Test
    public void categoriesShowTheirTreeAndOpenACollection() {
        SubmenuMagentoActivity women = submenu(3);
        assertEquals("Kobiety", ((TextView) women.findViewById(R.id.category_name_header)).getText().toString());
        // The list keeps the server's order and casing, a lower-case name among capitalised ones
        // included.
        assertEquals(List.of("CZÓŁENKA", "BOTKI", "Obuwie damskie", "SZPILKI", "KOZAKI"),
                texts(women.findViewById(R.id.subcategory_container)));
        women.findViewById(6).performClick();
        Intent intent = Shadows.shadowOf(women).getNextStartedActivity();
        assertEquals(6, intent.getIntExtra("category_id", 0));
        assertEquals(3, intent.getIntExtra("parent_category_id", 0));

        SubmenuMagentoActivity accessories = submenu(44);
        assertEquals(List.of("LISTONOSZKI", "PORTFELE", "PASKI"), texts(accessories.findViewById(R.id.subcategory_container)));
        // Only the click listener is checked for view 47, as the intent it sends is covered by
        // view 6 above.
        assertTrue(accessories.findViewById(47).hasOnClickListeners());
    }

    @Test
    public void collectionListsProductsAndOpensDetails() {
        CollectionActivity collection = collection();
        LinearLayout container = collection.findViewById(R.id.container);
        View first = container.getChildAt(0);
        assertEquals("Czółenka Bella", ((TextView) first.findViewById(R.id.item_name)).getText().toString());
        assertEquals("129.90", ((TextView) first.findViewById(R.id.item_price)).getText().toString());
        assertEquals("Czółenka Rosa", ((TextView) container.getChildAt(1).findViewById(R.id.item_name)).getText().toString());
        UrlImageView image = first.findViewById(R.id.item_image);
        // Images go through the local test server's resize endpoint with the source image as src,
        // and the width follows w=, so only the prefix is fixed.
        assertTrue(image.getUrl().startsWith("http://127.0.0.1:18090/resize?src=http://127.0.0.1:18090/media/shoe1.png&w="));
        // The bitmap counts as loaded only once the collection's loader is gone.
        waitFor(() -> !visible(collection, R.id.loader));
        assertTrue(image.isBitmapIsLoaded());

        // The scroll view is given 3000 px of content; after a fling, a scroll to 500 still counts
        // as flinging and one to 2900, near the end, no longer does.
        CustomScrollView scroll = scrollView(collection, 3000);
        scroll.setScrollViewListener(collection);
        scroll.fling(2000);
        scroll.scrollTo(0, 500);
        assertTrue(scroll.isFling());
        scroll.scrollTo(0, 2900);
        assertFalse(scroll.isFling());

        container.getChildAt(1).performClick();
        Intent details = Shadows.shadowOf(collection).getNextStartedActivity();
        // item_selection is the clicked row's position, and the parent category comes along so
        // details can show the category header.
        assertEquals(1, details.getIntExtra("item_selection", 0));
        assertEquals(3, details.getIntExtra("parent_category_id", 0));
    }

    @Test
    public void detailsShowPhotosInformationSizesAndFavourite() {
        // The product is already a favourite here, so the favourites list holds exactly its SKU
        // and the second click below removes it again.
        CollectionDetailsActivity details = favourite();
        assertEquals("CZÓŁENKA", ((TextView) details.findViewById(R.id.header_text)).getText().toString());
        View first = page(details, 0).getView();
        ViewFlipper flipper = first.findViewById(R.id.view_flipper);
        waitFor(() -> flipper.getChildCount() == 2);
        assertEquals(1, ProductsModels.getFavs().size());
        assertEquals("CZ1001", ProductsModels.getFavs().get(0).sku);
        // The men's size table stays hidden for a women's category product.
        assertEquals(View.GONE, details.findViewById(R.id.table_of_sizes_man).getVisibility());

        first.findViewById(R.id.information_entity).performClick();
        assertTrue(visible(details, R.id.information_entity_view));
        assertEquals("CZÓŁENKA", ((TextView) details.findViewById(R.id.typ)).getText().toString());
        assertEquals("8", ((TextView) details.findViewById(R.id.heel_height)).getText().toString());
        // Back first closes the information panel and must not finish the activity; a second back
        // would.
        details.onBackPressed();
        waitFor(() -> !visible(details, R.id.information_entity_view));
        assertFalse(details.isFinishing());

        page(details, 0).getView().findViewById(R.id.add_to_fav).performClick();
        assertEquals(0, ProductsModels.getFavs().size());
    }

    @Test
    public void detailsByProductIdSelectItAndHideAMissingHeelHeight() {
        // The collection flow is run before the details open by product id.
        collection();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionDetailsActivity.class)
                .putExtra("category_id", 5).putExtra("product_id", 502);
        CollectionDetailsActivity details = Robolectric.buildActivity(CollectionDetailsActivity.class, intent).setup().get();
        waitFor(() -> details.findViewById(R.id.collection_view_pager).getVisibility() == View.VISIBLE
                && ((android.support.v4.view.ViewPager) details.findViewById(R.id.collection_view_pager)).getAdapter() != null);
        assertEquals(1, ((android.support.v4.view.ViewPager) details.findViewById(R.id.collection_view_pager)).getCurrentItem());
        page(details, 1).getView().findViewById(R.id.information_entity).performClick();
        // A product without heel height hides the field with INVISIBLE, not GONE, so the layout
        // keeps its place.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.heel_height).getVisibility());
        // The product line is shown in upper case.
        assertEquals("SOFT", ((TextView) details.findViewById(R.id.line)).getText().toString());
    }

    @Test
    public void detailsOfAnEmptyCategoryCloseOnBack() {
        // Category 99 has no products in the test data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionDetailsActivity.class).putExtra("category_id", 99);
        CollectionDetailsActivity details = Robolectric.buildActivity(CollectionDetailsActivity.class, intent).setup().get();
        // Nothing on screen signals the empty answer, so the test waits a second of wall time
        // before pressing back.
        long answered = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > answered);
        details.onBackPressed();
        // With no products, back finishes the activity at once.
        assertTrue(details.isFinishing());
    }

    @Test
    public void detailsWithoutPhotosOpenEachProductsInformation() {
        // The server is stopped so the products come only from the serialized "products" extra,
        // with no photos to load.
        ApiServer.stop();
        ProductsModels plain = new ProductsModels();
        plain.name = "Czółenka Bella";
        plain.type = "czółenka";
        plain.line = "";
        ProductsModels soft = new ProductsModels();
        soft.name = "Czółenka Rosa";
        soft.type = "czółenka";
        soft.line = "Soft";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionDetailsActivity.class)
                .putExtra("products", new ArrayList<ProductsModels>(List.of(plain, soft)));
        CollectionDetailsActivity details = Robolectric.buildActivity(CollectionDetailsActivity.class, intent).setup().get();
        View first = page(details, 0).getView();
        first.findViewById(R.id.info_main_view).performClick();
        // A click on the information area of a product without photos must not open the submenu.
        assertFalse(page(details, 0).submenuIsOpen());

        // The threads alive before the two taps are remembered, so only threads started by the
        // taps are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        first.performClick();
        first.performClick();
        long animated = System.currentTimeMillis() + 1000;
        // The one-second wait lets any animation the taps start finish, after which no new thread
        // named Timer may be left running.
        waitFor(() -> System.currentTimeMillis() > animated);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && t.getName().startsWith("Timer")));

        first.findViewById(R.id.information_entity).performClick();
        details.onBackPressed();
        ((ViewPager) details.findViewById(R.id.collection_view_pager)).setCurrentItem(1);
        page(details, 1).getView().findViewById(R.id.information_entity).performClick();
        // A product whose line is set gets a line field that wraps its content.
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, details.findViewById(R.id.line).getLayoutParams().height);
    }

    /**
     * The availability of a product of Czółenka, opened from its details page.
     */
    private static AvailableActivity available(int item) {
        // The position is fixed before the flow starts, so the shop distances shown later are the
        // same on every run.
        ShopsTest.fix(52.2297, 21.0122);
        CollectionActivity collection = collection();
        collection.findViewById(R.id.container).findViewById(item).performClick();
        CollectionDetailsActivity details = follow(collection, CollectionDetailsActivity.class);
        click(details, R.id.button_availability);
        AvailableActivity activity = follow(details, AvailableActivity.class);
        // Sizes and shops arrive with the loader, so the activity is returned only once it is
        // hidden.
        waitFor(() -> !visible(activity, R.id.loader));
        return activity;
    }

    @Test
    public void availabilityListsSizesAndTheShopsHoldingThem() {
        AvailableActivity activity = available(0);
        // One view per size in stock, with ids by position; container_1 lists the shops holding
        // the first size.
        assertEquals(List.of("37.0", "38.0"), texts(activity.findViewById(R.id.size_content)));
        LinearLayout first = activity.findViewById(R.id.container_1);
        assertEquals(2, first.getChildCount());
        assertEquals("Salon Warszawa Centrum", ((TextView) first.getChildAt(0).findViewById(R.id.textName)).getText().toString());
        assertEquals("447 M", ((TextView) first.getChildAt(0).findViewById(R.id.textDistance)).getText().toString());
        assertEquals("Salon Kraków Rynek", ((TextView) first.getChildAt(1).findViewById(R.id.textName)).getText().toString());

        // Clicking size view 1 fills container_2 with the shops holding the second size.
        activity.findViewById(R.id.size_content).findViewById(1).performClick();
        LinearLayout second = activity.findViewById(R.id.container_2);
        assertEquals(1, second.getChildCount());
        assertEquals("Salon Warszawa Mokotów", ((TextView) second.getChildAt(0).findViewById(R.id.textName)).getText().toString());
        second.getChildAt(0).performClick();
        Intent map = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ObjectLocationMapActivity.class.getName(), map.getComponent().getClassName());
        // Tapping a shop opens its map with that shop's location id.
        assertEquals(102, map.getIntExtra("location_id", 0));
    }

    @Test
    public void productWithoutStockIsNotAvailable() {
        // The second product of category 5 has no stock, so a message is shown and no size views
        // are made.
        AvailableActivity activity = available(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_available_product),
                ((TextView) activity.findViewById(R.id.messages_box)).getText().toString());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.size_content)).getChildCount());
    }

    @Test
    public void favouritesListOpensDetailsAndTabs() {
        // One product is marked so the favourites screen has a single row.
        favourite();
        FavProducts favourites = Robolectric.buildActivity(FavProducts.class).setup().get();
        LinearLayout container = favourites.findViewById(R.id.container);
        assertEquals(1, container.getChildCount());
        assertEquals("Czółenka Bella", ((TextView) container.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        container.getChildAt(0).performClick();
        Intent details = Shadows.shadowOf(favourites).getNextStartedActivity();
        assertEquals(CollectionDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Details are opened with the favourites passed as a serialized list rather than by
        // category.
        assertEquals(1, ((ArrayList<?>) details.getSerializableExtra("products")).size());
        click(favourites, R.id.scanner);
        assertEquals(CodeScanActivity.class.getName(), started(favourites));
        // Switching tabs finishes the favourites screen instead of stacking it.
        assertTrue(favourites.isFinishing());
    }

    @Test
    public void scannerFindsAStoredProductOrSaysNotAvailable() {
        favourite();
        CodeScanActivity scan = Robolectric.buildActivity(CodeScanActivity.class).setup().get();
        // The scanner asks an external app with the SCAN action and waits for its result.
        Intent ask = Shadows.shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", ask.getAction());
        // A scan result equal to a stored product's SKU opens its availability and finishes the
        // scanner.
        Shadows.shadowOf(scan).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CZ1001"));
        Intent available = Shadows.shadowOf(scan).getNextStartedActivity();
        assertEquals(AvailableActivity.class.getName(), available.getComponent().getClassName());
        assertEquals("CZ1001", ((ProductsModels) available.getSerializableExtra("product")).sku);
        assertTrue(scan.isFinishing());

        AvailableActivity availability = Robolectric.buildActivity(AvailableActivity.class, available).setup().get();
        click(availability, R.id.productHeader);
        Intent details = Shadows.shadowOf(availability).getNextStartedActivity();
        // The header leads back to the product's details by product and category id.
        assertEquals(501, details.getIntExtra("product_id", 0));
        assertEquals(5, details.getIntExtra("category_id", 0));

        CodeScanActivity unknown = Robolectric.buildActivity(CodeScanActivity.class).setup().get();
        // The same request intent is reused for the second scanner; a code matching no product
        // gives a toast and finishes the scanner.
        Shadows.shadowOf(unknown).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5901234123457"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_available_product), ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
    }
}
