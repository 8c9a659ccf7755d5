/*
 * Stand-in for the Google Maps API: a map renderer that is not had here. It keeps what the app
 * gives it and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    /**
     * The real BitmapDescriptor exposes no such public field.
     */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
