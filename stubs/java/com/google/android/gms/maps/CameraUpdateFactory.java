/*
 * Stand-in for the Google Maps API: a map renderer that is not had here. It keeps what the app
 * gives it and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Works with no map set up; the Maps API throws until maps are initialized.
        return new CameraUpdate(latLng, zoom);
    }
}
