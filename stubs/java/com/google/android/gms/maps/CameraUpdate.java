/*
 * Stand-in for the Google Maps API: a map renderer that is not had here. It keeps what the app
 * gives it and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /**
     * The Maps API's CameraUpdate exposes no target or zoom.
     */
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
