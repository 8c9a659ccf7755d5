/*
 * Screen tests for the promotions pages, run against the stub server, nearly all with a stored
 * login. They cover the list activity in its default, nearby and favourite modes and its empty and
 * logged-out paths. They also cover the favourite toggle backed by the content provider, and the
 * map activity's markers, info windows and location updates. The list and page helpers pump the
 * main looper until loading ends or a pager page has a view, so the assertions read the settled
 * screen. Without a stored token both activities hand off to NoLoginActivity instead.
 */
package com.lanbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanbetra.gr.R;
import com.lanbetra.server.ApiServer;
import com.lanbetra.synerise.activity.NoLoginActivity;
import com.lanbetra.synerise.activity.PromotionListActivity;
import com.lanbetra.synerise.activity.PromotionMap;
import com.lanbetra.synerise.database.DataBaseContentProvider;
import com.lanbetra.synerise.database.FavouritesDatabase;
import com.lanbetra.synerise.user.data.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PromotionsTest extends HostTest {

    private static PromotionListActivity list(String type) {
        // The promotionsType extra selects the mode, and null gives the default list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromotionListActivity.class).putExtra("promotionsType", type);
        PromotionListActivity activity = Robolectric.buildActivity(PromotionListActivity.class, intent).setup().get();
        // The progress bar hides once loading ends, whether it succeeded or failed, as the offline
        // case below shows.
        waitFor(() -> !visible(activity, R.id.progressBar));
        return activity;
    }

    private static View page(PromotionListActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.promotion_list);
        pager.setCurrentItem(position);
        // Setting the current item makes the pager build that page; the wait lasts until the
        // fragment for that position has a view.
        waitFor(() -> ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView() != null);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewestPromotionsAsPages() throws Exception {
        storeLogin("anna.nowak@example.com", "haslo123");
        PromotionListActivity activity = list(null);
        ViewPager pager = activity.findViewById(R.id.promotion_list);
        // The stub server returns three promotions, and each gets one page.
        assertEquals(3, pager.getAdapter().getCount());
        View first = page(activity, 0);
        assertEquals("Bon na botki", text(first, R.id.promotion_title));
        assertEquals("50 zł", text(first, R.id.promotion_value));
        assertEquals("BOTKI50", text(first, R.id.prom_discount_code));
        assertTrue(text(first, R.id.time_to_end).startsWith("Do końca: "));
        View second = page(activity, 1);
        assertEquals("Wiosenna wyprzedaż", text(second, R.id.promotion_title));
        assertEquals("25%", text(second, R.id.promotion_value));
        // A promotion without a discount code leaves the code field empty.
        assertEquals("", text(page(activity, 2), R.id.prom_discount_code));
    }

    @Test
    public void nearbyModeOrdersByNearestLocation() throws Exception {
        storeLogin("anna.nowak@example.com", "haslo123");
        // ShopsTest.fix supplies a location fix near the given point, so nearby mode puts the
        // promotion with the closest location first.
        ShopsTest.fix(52.40, 16.93);
        PromotionListActivity activity = list("newrby");
        assertEquals("Pielęgnacja gratis", text(page(activity, 0), R.id.promotion_title));
        assertEquals("Wiosenna wyprzedaż", text(page(activity, 1), R.id.promotion_title));
    }

    @Test
    public void emptyModesShowTheirEmptyViewAndButtonsSwitchModes() throws Exception {
        storeLogin("anna.nowak@example.com", "haslo123");
        // No favourites are stored, so favourite mode shows its empty view with the favourite
        // image.
        PromotionListActivity favourites = list("favorite");
        assertTrue(visible(favourites, R.id.emptyPromotions));
        assertEquals(R.drawable.favourite_clear,
                Shadows.shadowOf(((ImageView) favourites.findViewById(R.id.emptyPromotionsImage)).getDrawable()).getCreatedFromResId());

        // With the server stopped, nearby mode fails to load and shows the empty view instead of
        // the pager.
        ApiServer.stop();
        PromotionListActivity offline = list("newrby");
        assertTrue(visible(offline, R.id.emptyPromotions));
        assertFalse(visible(offline, R.id.promotion_list));

        // A mode button restarts the list with the new type and finishes the current screen.
        click(offline, R.id.buttonFavoritePromotions);
        Intent next = Shadows.shadowOf(offline).getNextStartedActivity();
        assertEquals("favorite", next.getStringExtra("promotionsType"));
        assertTrue(offline.isFinishing());
        click(favourites, R.id.buttonMapPromotions);
        assertEquals(PromotionMap.class.getName(), started(favourites));
    }

    @Test
    public void loggedOutListGoesToNoLogin() {
        PromotionListActivity activity = Robolectric.buildActivity(PromotionListActivity.class).setup().get();
        assertEquals(NoLoginActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());

        // The blank token that log out leaves, as read back from the preferences file.
        new UserPreferences(RuntimeEnvironment.getApplication()).addUserPreferences(UserPreferences.USER_LOGIN_TOKEN, new String(""));
        // The token is built with new String, so it is not the same object as the empty literal;
        // only a check on its contents treats it as blank. Both the list and the map count a blank
        // token as logged out.
        assertEquals(NoLoginActivity.class.getName(), started(Robolectric.buildActivity(PromotionListActivity.class).setup().get()));
        assertEquals(NoLoginActivity.class.getName(), started(Robolectric.buildActivity(PromotionMap.class).setup().get()));
    }

    @Test
    public void descriptionAnimationEndsWithTheScreen() throws Exception {
        storeLogin("anna.nowak@example.com", "haslo123");
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread are collected instead of ending the run, so a crash
        // after destroy can be asserted on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<PromotionListActivity> controller = Robolectric.buildActivity(PromotionListActivity.class).setup();
            waitFor(() -> !visible(controller.get(), R.id.progressBar));
            // The click on the title starts work that can outlast the click, and the screen is
            // then torn down in lifecycle order.
            page(controller.get(), 0).findViewById(R.id.promotion_title).performClick();
            controller.pause().stop().destroy();
            // This real-time wait gives any work still running from the click the chance to crash.
            Thread.sleep(300);
            assertEquals(List.of(), crashes);
        } finally {
            // The previous handler is restored so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * The app's provider, keeping every cursor that it hands out.
     */
    public static class CursorsProvider extends DataBaseContentProvider {
        /**
         * Holds every cursor returned, so a test can check afterwards that each one was closed.
         */
        final List<Cursor> cursors = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void favouriteIsStoredListedAndRemoved() throws Exception {
        CursorsProvider provider = new CursorsProvider();
        // attachInfo sets up the provider with the application context. Registering it under the
        // app's authority then sends the app's queries here, so their cursors are recorded.
        provider.attachInfo(RuntimeEnvironment.getApplication(), null);
        ShadowContentResolver.registerProviderInternal("com.lanbetra.gr.provider", provider);
        storeLogin("anna.nowak@example.com", "haslo123");
        View page = page(list(null), 1);
        // The second page's promotion has id 1, the id that isFav checks.
        page.findViewById(R.id.add_to_fav).performClick();
        FavouritesDatabase favourites = new FavouritesDatabase(RuntimeEnvironment.getApplication());
        assertTrue(favourites.isFav(1));

        PromotionListActivity favouriteMode = list("favorite");
        ViewPager pager = favouriteMode.findViewById(R.id.promotion_list);
        assertEquals(1, pager.getAdapter().getCount());
        View stored = page(favouriteMode, 0);
        assertEquals("Wiosenna wyprzedaż", text(stored, R.id.promotion_title));
        // Every cursor handed out while adding, checking and listing favourites must be closed by
        // now.
        assertTrue(provider.cursors.stream().allMatch(Cursor::isClosed));

        // The same button on a stored favourite removes it.
        stored.findViewById(R.id.add_to_fav).performClick();
        assertFalse(favourites.isFav(1));
    }

    @Test
    public void mapShowsAMarkerPerLocationAndOpensThePromotion() throws Exception {
        storeLogin("anna.nowak@example.com", "haslo123");
        PromotionMap all = Robolectric.buildActivity(PromotionMap.class).setup().get();
        GoogleMap allMap = ((SupportMapFragment) all.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // The test treats the info window click listener being set as the sign that the map has
        // finished loading.
        waitFor(() -> allMap.getOnInfoWindowClickListener() != null);
        // Without a chosen promotion, the map shows five markers.
        assertEquals(5, allMap.getMarkers().size());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromotionMap.class).putExtra("promotionId", 1);
        PromotionMap one = Robolectric.buildActivity(PromotionMap.class, intent).setup().get();
        GoogleMap map = ((SupportMapFragment) one.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        waitFor(() -> map.getOnInfoWindowClickListener() != null);
        // With promotionId 1 the map shows only two markers, and the second of them belongs to
        // that promotion.
        assertEquals(2, map.getMarkers().size());
        Marker marker = map.getMarkers().get(1);
        // The info window shows the promotion's title in the place_name view.
        View window = map.getInfoWindowAdapter().getInfoWindow(marker);
        assertEquals("Wiosenna wyprzedaż", ((TextView) window.findViewById(R.id.place_name)).getText().toString());

        // Clicking the window opens the list at promotion 1, which sits on page index 1.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        Intent selected = Shadows.shadowOf(one).getNextStartedActivity();
        assertEquals(PromotionListActivity.class.getName(), selected.getComponent().getClassName());
        assertEquals(1, selected.getIntExtra("promotionId", 0));
        PromotionListActivity list = Robolectric.buildActivity(PromotionListActivity.class, selected).setup().get();
        waitFor(() -> !visible(list, R.id.progressBar));
        assertEquals(1, ((ViewPager) list.findViewById(R.id.promotion_list)).getCurrentItem());
    }

    private static GoogleMap loadedMap(PromotionMap activity) {
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        waitFor(() -> map.getOnInfoWindowClickListener() != null);
        return map;
    }

    @Test
    public void mapMarksItsOwnPositionOnceAndStopsListening() throws Exception {
        storeLogin("anna.nowak@example.com", "haslo123");
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        ActivityController<PromotionMap> left = Robolectric.buildActivity(PromotionMap.class).setup();
        loadedMap(left.get());
        left.pause().stop().destroy();
        // Destroying the map screen must leave no location listener registered.
        assertTrue(Shadows.shadowOf(manager).getLocationUpdateListeners().isEmpty());

        GoogleMap map = loadedMap(Robolectric.buildActivity(PromotionMap.class).setup().get());
        // Two fixes are sent, each followed by two seconds of looper time. Six markers means one
        // own-position marker beyond the five shown without a chosen promotion, so the second fix
        // adds none.
        for (int second = 0; second < 2; second++) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(52.2297);
            here.setLongitude(21.0122);
            here.setTime(System.currentTimeMillis());
            here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Shadows.shadowOf(manager).simulateLocation(here);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(6, map.getMarkers().size());
    }
}
