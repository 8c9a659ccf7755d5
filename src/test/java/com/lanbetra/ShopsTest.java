/*
 * Exercises the shop list and shop map screens under Robolectric, faking each GPS fix through the
 * shadowed LocationManager. shops builds ObjectLocationActivity and returns its list once it is
 * shown, and row reads one row by having the adapter render a fresh view. The tests check distance
 * order and paging, the map screen opened for a tapped shop, the stored list once ApiServer stops,
 * the dialog shown with GPS off, and the map screen's texts, call and listener cleanup.
 */
package com.lanbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.lanbetra.gr.R;
import com.lanbetra.server.ApiServer;
import com.lanbetra.synerise.DataFunction.ObjectLocationFunction;
import com.lanbetra.synerise.activity.ObjectLocationActivity;
import com.lanbetra.synerise.activity.ObjectLocationMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShopsTest extends HostTest {

    /**
     * The device's position, as the host's location service reports it.
     */
    public static void fix(double lat, double lng) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Enabled so the screen does not take the GPS-off path that gpsOffAsksToTurnItOn checks.
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static String row(ListView list, int position, int id) {
        // Passing no recycled view builds a fresh row, so rows past the visible ones can be read
        // too.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ListView shops() {
        ObjectLocationActivity activity = Robolectric.buildActivity(ObjectLocationActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void listsNearestShopsFirstAndOpensOne() {
        fix(52.2297, 21.0122);
        ListView list = shops();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Salon Warszawa Centrum", row(list, 0, R.id.textName));
        assertEquals("ul. Marszałkowska 104", row(list, 0, R.id.textAddress));
        assertEquals("221234567", row(list, 0, R.id.textPhoneNumber));
        // Under a kilometre the distance is expected in metres (447 M), while Mokotów below is
        // expected in kilometres (5 KM).
        assertEquals("447 M", row(list, 0, R.id.textDistance));
        assertEquals("Salon Warszawa Mokotów", row(list, 1, R.id.textName));
        assertEquals("5 KM", row(list, 1, R.id.textDistance));

        // The last row is selected again on every poll until the adapter grows from 5 to 6, so
        // reaching the end of the list is what brings in the next shop.
        waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getAdapter().getCount() == 6;
        });
        assertEquals("Salon Wrocław", row(list, 5, R.id.textName));
        assertEquals("301 KM", row(list, 5, R.id.textDistance));

        list.performItemClick(null, 0, 0);
        Intent map = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ObjectLocationMapActivity.class.getName(), map.getComponent().getClassName());
        // 101 is the first row's shop; the map test below opens 102, which is the second row.
        assertEquals(101, map.getIntExtra("location_id", 0));
    }

    @Test
    public void offlineListsStoredShopsByDistance() {
        fix(52.2297, 21.0122);
        shops();
        ApiServer.stop();
        fix(50.06, 19.94);
        // With ApiServer stopped, only shops from the earlier load can be listed; the new fix puts
        // Kraków Rynek first and Mokotów second.
        ListView list = shops();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Salon Kraków Rynek", row(list, 0, R.id.textName));
        assertEquals("Salon Warszawa Mokotów", row(list, 1, R.id.textName));

        // The loader, asked directly while offline, is expected to end with isMoreData false, and
        // the wait ends only once it does.
        ObjectLocationFunction function = new ObjectLocationFunction(RuntimeEnvironment.getApplication());
        function.getLocations("");
        waitFor(() -> !function.isMoreData());
    }

    @Test
    public void gpsOffAsksToTurnItOn() {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(ObjectLocationActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_turn_on_gps),
                Shadows.shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void showsShopOnMapAndCallsIt() {
        fix(52.2297, 21.0122);
        // Shops are loaded with the server up before the map screen is opened for shop 102.
        shops();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObjectLocationMapActivity.class).putExtra("location_id", 102);
        ObjectLocationMapActivity activity = Robolectric.buildActivity(ObjectLocationMapActivity.class, intent).setup().get();
        assertEquals("Salon Warszawa Mokotów", ((TextView) activity.findViewById(R.id.textName)).getText().toString());
        assertEquals("5 KM", ((TextView) activity.findViewById(R.id.header_text)).getText().toString());
        String hours = ((TextView) activity.findViewById(R.id.textOpenHours)).getText().toString();
        // Sunday's missing opening and closing times are expected as the word null.
        assertEquals("Godziny otwarcia: Pn-Pt: 09:00 - 21:00, Sobota: 09:00 - 21:00, Niedziela: null - null", hours);
        MapFragment map = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
        assertEquals(1, map.getMap().getMarkers().size());
        assertEquals(52.18, map.getMap().getMarkers().get(0).getPosition().latitude, 0.0001);

        click(activity, R.id.textPhoneNumber1);
        Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
        // ACTION_CALL places the call directly, unlike ACTION_DIAL.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:227654321", call.getDataString());

        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With the last fix cleared, a second map screen runs from setup to destroy; afterwards no
        // location update listener may remain with the LocationManager.
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Robolectric.buildActivity(ObjectLocationMapActivity.class, intent).setup().pause().stop().destroy();
        assertTrue(Shadows.shadowOf(manager).getLocationUpdateListeners().isEmpty());

        ObjectLocationMapActivity none = Robolectric.buildActivity(ObjectLocationMapActivity.class).setup().get();
        // Without a location_id extra the screen must already be finishing after setup.
        assertTrue(none.isFinishing());
        assertNotNull(none);
    }
}
