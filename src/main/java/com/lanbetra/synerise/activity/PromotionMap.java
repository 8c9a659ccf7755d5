/*
 * Shows promotion locations as map markers, loaded through PromotionFunction either as a general
 * list or, with a "promotionId" extra, as the details of one promotion. On success each
 * promotion's locations are flattened into one list, and each marker is titled with its index in
 * that list. The info window and click handlers parse the title back to find the location and,
 * through a SparseArray keyed by promotion id, its promotion. The user's own position is added as
 * a marker titled "-1", from a cached fix or the first live update. Tapping a promotion's info
 * window or pressing back leads to PromotionListActivity, and onResume applies the same login
 * check as the list.
 */
package com.lanbetra.synerise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanbetra.synerise.DataFunction.DataFunctionListener;
import com.lanbetra.synerise.DataFunction.PromotionFunction;
import com.lanbetra.synerise.DataFunction.models.LocationModel;
import com.lanbetra.synerise.DataFunction.models.PromotionModel;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.user.data.UserPreferences;

import java.util.ArrayList;
import java.util.Iterator;

public class PromotionMap extends FragmentActivity implements LocationListener, View.OnClickListener {

    private GoogleMap map;
    /**
     * The locations index equals the marker title, and promotions are keyed by promotion id. Both
     * stay null until the first successful load and are rebuilt on each success.
     */
    ArrayList<LocationModel> locations;
    SparseArray<PromotionModel> promotions;
    PromotionFunction promotionFunction;
    Typeface gothamBlack;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(PromotionMap.this, PromotionListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_view);
        gothamBlack = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Black.otf");

        // wczytujemy mapke z layoutu
        map = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();

        // Titles are parsed as ints. "-1" is the own-position marker with fixed text, and any
        // other value indexes locations and then looks up that location's promotion by id. For
        // example, title "2" gives locations[2], whose promotion id selects the name shown.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                View v = PromotionMap.this.getLayoutInflater().inflate(R.layout.window_info, null);
                int id = Integer.parseInt(marker.getTitle());
                if (id == -1) {
                    ((TextView) v.findViewById(R.id.place_name)).setText("Tutaj jesteś");
                } else {
                    int promoId = locations.get(id).getPromotionId();
                    ((TextView) v.findViewById(R.id.place_name)).setText(promotions.get(promoId).getName());
                }

                ((TextView) v.findViewById(R.id.place_name)).setTypeface(gothamBlack);
                return v;
            }


            @Override
            public View getInfoContents(Marker marker) {
                View v = PromotionMap.this.getLayoutInflater().inflate(R.layout.window_info, null);

                int id = Integer.parseInt(marker.getTitle());
                if (id == -1) {
                    ((TextView) v.findViewById(R.id.place_name)).setText("Tutaj jesteś");
                } else {
                    ((TextView) v.findViewById(R.id.place_name)).setText(locations.get(id).getName());
                }
                return v;
            }
        });

        // pobieramy id promocji które chcemy przedstawić
        int promotionId = getIntent().getIntExtra("promotionId", -1);

        promotionFunction = new PromotionFunction(this);
        promotionFunction.setDataFunctionListener(dataFunctionListener);
        // -1 is the default meaning no id. Any value from 0 upward switches to the
        // promotion-details endpoint with promotion_id as a parameter.
        if(promotionId>-1){
            promotionFunction.setUrl(getString(R.string.api_url) + getString(R.string.get_promotion_details));
            promotionFunction.addParam("promotion_id", promotionId+"");
        }

        promotionFunction.loadData();

        setTypefaces();
    }

    private DataFunctionListener dataFunctionListener = new DataFunctionListener() {

        // Promotions are visited in list order and each one's locations in getAllLocations order,
        // and that order fixes every marker's index.
        @Override
        public void successLoadData() {

            //Inicjalizacja list lokalizacji jak i promocji
            locations = new ArrayList<LocationModel>();
            promotions = new SparseArray<PromotionModel>();

            // uzupelniamy listę lokalizacji i promocji
            Iterator<PromotionModel> iteratorPromotion = promotionFunction.getPromotionList().iterator();
            while (iteratorPromotion.hasNext()) {
                PromotionModel promotionModel = iteratorPromotion.next();
                promotions.put(promotionModel.getId(), promotionModel);
                Log.i("Promotion Item", promotionModel.toString());
                //dodajemy locations to locations list
                Iterator<LocationModel> iterator = promotionModel.getAllLocations().iterator();
                while (iterator.hasNext()) {
                    locations.add(iterator.next());
                }
            }

            //załadowujemy locations na mapie
            Iterator<LocationModel> iterator = locations.iterator();
            // Worked example: promotion A with two locations and B with one give locations [A0,
            // A1, B0], titled "0", "1" and "2".
            int counter = 0;
            while (iterator.hasNext()) {
                MarkerOptions marker = new MarkerOptions();
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.unactive_map_icon));
                marker.title(String.valueOf(counter++));
                LocationModel locationModel = iterator.next();
                marker.position(new LatLng(locationModel.getLat(), locationModel.getLng()));
                map.addMarker(marker);
            }
            // ustawiamy aktualna lokalizacje
            getCurrentLocation();

            // listener do custom infowindow
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    marker.hideInfoWindow();
                    int id = Integer.parseInt(marker.getTitle());
                    if(id > -1) {
                        Intent intent = new Intent(getApplicationContext(), PromotionListActivity.class);
                        intent.putExtra("promotionId", locations.get(id).getPromotionId());
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public void errorLoadData(String error) {
            // Failures are only logged, and the map stays without promotion markers.
            Log.d("Error data", error);
        }

        @Override
        public void noConnection() {
            // A missing connection is only logged, and no own-position lookup is made.
            Log.d("Error Connection", "brak połączenia");
        }
    };

    private void setTypefaces() {
        ((TextView) findViewById(R.id.textTitle)).setTypeface(gothamBlack);
    }

    /**
     * Adds the "-1" marker and centres the camera on the fix at zoom level 12. A null location is
     * ignored.
     */
    protected void setMyLocation(Location loc) {
        if (loc != null) {
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();

            map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                    .title("-1").icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_active)));

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12));
        }
    }

    private void getCurrentLocation() {
        LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria crit = new Criteria();
        // Only enabled providers are considered here; with none enabled there is no cached fix.
        String provider = locManager.getBestProvider(crit, true);
        // When no enabled provider exists, getLastKnownLocation is skipped and the null result
        // leads to the update requests below.
        Location loc = provider == null ? null : locManager.getLastKnownLocation(provider);
        if (loc != null) {
            setMyLocation(loc);
        } else {
            // With no cached fix, both GPS and network are asked for updates every 1000 ms with no
            // minimum distance. The first fix reaches onLocationChanged, adds the marker and ends
            // the updates.
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc != null) {
            // Define the criteria how to select the location provider -> use
            // default
            Criteria crit = new Criteria();
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Replaces the fix's provider label with the current best enabled provider. After the
            // first non-null fix, removeUpdates stops both the GPS and network requests, so only
            // one own marker is added.
            loc.setProvider(lm.getBestProvider(crit, true));
            setMyLocation(loc);
            lm.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!checkLogin()) {
            Intent i = new Intent(this, NoLoginActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Returns true only when a non-empty login token is stored. A missing token reads as "" and
     * yields false.
     */
    protected boolean checkLogin() {
        UserPreferences preferences = new UserPreferences(this);
        String loginName = preferences.getUserString(UserPreferences.USER_LOGIN_TOKEN, "");
        if (!loginName.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends updates still waiting for a first fix.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onClick(View view) {
        // Only the options button is handled here, and other clicks are ignored.
        int i = view.getId();
        if (i == R.id.buttonOptions) {
            Intent intent = new Intent(PromotionMap.this, SettingsActivity.class);
            startActivity(intent);
        }
    }
}
