/*
 * Stand-in for the Google Maps API: a map renderer that is not had here. It keeps what the app
 * gives it and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /**
     * Does nothing here; the Maps API hides the marker's open info window.
     */
    public void hideInfoWindow() {
    }
}
